package com.pribedex.querygrid.qgc.hive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Hands out loaders from the hive-loader and fabric jars. One child-first class loader is kept per
 * cache key (connector path + fabric path), so classes from the same jars are defined once; the
 * version of this jar is read from its file name ("...loaderfactory-&lt;ver&gt;.jar").
 */
public class QGConstants {

  private QGConstants() {}

  /**
   * Shared by all callers; computeIfAbsent creates at most one loader per key.
   */
  private static Map<String, QGClassLoader> classLoaderCache = new ConcurrentHashMap<>();

  /**
   * Returns a new instance of className on every call. The cached loader keeps the jars and soJar of
   * the first call for a key. Its parent is the loader of this class, so QGHiveLoader, QGConstants
   * and QGExprNodeConstantDesc always resolve to this jar's copies.
   */
  public static QGHiveLoader getLoader(String className, String[] jars, String soJar, String cacheKey) throws Exception {
    // A loader lives for the rest of the process. Later calls with the same key get it unchanged,
    // even if they pass other jars or another soJar.
    QGClassLoader cl = classLoaderCache.computeIfAbsent(cacheKey,
        k -> new QGClassLoader(QGConstants.class.getClassLoader(), jars, soJar));
    // The cast holds only while QGHiveLoader resolves through the parent. A copy of it in the jars
    // would be defined here and the cast would throw ClassCastException.
    return (QGHiveLoader) cl.loadClass(className).getDeclaredConstructor().newInstance();
  }

  /**
   * Child-first loader: classes in the given jars are defined here before the parent is asked, and
   * each defined class is cached by name so it is defined only once.
   */
  private static class QGClassLoader extends ClassLoader {
    private String[] jarFiles;
    private String soJar;
    private Hashtable<String, Class<?>> classes = new Hashtable<>();

    QGClassLoader(ClassLoader parent, String[] paths, String soJar) {
      super(parent);
      this.jarFiles = paths;
      this.soJar = soJar;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      // Lookups go only through loadClass, so the parent-first path never finds anything here.
      throw new ClassNotFoundException(name);
    }

    @Override
    protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
      String packageName = getPackageName(className);
      // Defines the package before any class in it, so getPackage works for classes from the jars.
      if (packageName != null && getPackage(packageName) == null) {
        // definePackage throws IllegalArgumentException for a package already defined, hence the
        // getPackage check.
        definePackage(packageName, null, null, null, null, null, null, null);
      }
      Class<?> result = classes.get(className);
      if (result != null)
        return result;

      // Jars are searched in array order and the first jar holding the class wins.
      for (String jarFile : jarFiles) {
        // Each lookup that misses the cache opens every jar again in turn.
        try (JarFile jar = new JarFile(jarFile)) {
          JarEntry entry = jar.getJarEntry(className.replace(".", "/") + ".class");
          if (entry == null)
            continue;
          try (InputStream is = jar.getInputStream(entry);
               ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
            is.transferTo(byteStream);
            byte[] classByte = byteStream.toByteArray();
            // A null protection domain gives the class the default domain.
            result = defineClass(className, classByte, 0, classByte.length, null);
            classes.put(className, result);
            return result;
          }
        } catch (Exception e) {
          // Class not in this jar (or jar unreadable, or not a jar); try the next one.
        }
      }
      // Anything not found in the jars, including JDK, Hadoop and Hive classes, goes to the parent.
      return super.loadClass(className, resolve);
    }

    @Override
    protected URL findResource(String name) {
      URL url = null;
      // Single resources are looked up only in soJar, never in jarFiles. The result is null when
      // soJar lacks the entry or cannot be opened; the latter prints a stack trace.
      try (JarFile jar = new JarFile(soJar)) {
        // A resource resolves to a jar URL inside soJar, and only when soJar holds the entry.
        if (jar.getJarEntry(name) != null)
          url = new URL("jar:file:" + soJar + "!/" + name);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return url;
    }

    /**
     * Every copy of a resource in the jars; ServiceLoader reads these (slf4j finds logback this way).
     */
    @Override
    protected Enumeration<URL> findResources(String name) {
      List<URL> urls = new ArrayList<>();
      for (String jarFile : jarFiles) {
        try (JarFile jar = new JarFile(jarFile)) {
          if (jar.getJarEntry(name) != null)
            urls.add(new URL("jar:file:" + jarFile + "!/" + name));
        } catch (Exception e) {
          // Not a readable jar; skip it.
        }
      }
      return Collections.enumeration(urls);
    }

    private String getPackageName(String className) {
      int i = className.lastIndexOf('.');
      // "a.b.C" gives "a.b". A class without a dot has no package, so none is defined for it.
      return i > 0 ? className.substring(0, i) : null;
    }
  }
}
