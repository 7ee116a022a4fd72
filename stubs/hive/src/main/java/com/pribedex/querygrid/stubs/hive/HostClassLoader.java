/*
 * Stands in for the application class loader of a Hive host on Java 17: Hive's SessionState and
 * Tez local mode cast the system and context class loaders to URLClassLoader, which Java 9+ no
 * longer is. Set with -Djava.system.class.loader; it serves the whole java.class.path itself, with
 * the platform loader as parent, so every Hive class and the replacement classes in this module
 * share one loader.
 */
package com.pribedex.querygrid.stubs.hive;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class HostClassLoader extends URLClassLoader {
  static {
    ClassLoader.registerAsParallelCapable();
  }

  public HostClassLoader(ClassLoader parent) {
    // Skips the built-in application loader passed in, so class-path classes are defined by this
    // loader.
    super(classPath(), parent.getParent());
  }

  private static URL[] classPath() {
    List<URL> urls = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (entry.isEmpty())
        continue;
      try {
        urls.add(new File(entry).toURI().toURL());
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(entry, e);
      }
    }
    return urls.toArray(new URL[0]);
  }
}
