/*
 * Loads classes child-first from an ordered list of jar paths and finds resources in one separate
 * jar. loadClass defines the package if it is new, returns a cached Class if there is one, and
 * otherwise scans the jars in order. Only when no jar defines the class does it fall back to the
 * parent. findClass always fails, so that fallback can only resolve classes the parent chain
 * finds.
 */
package com.pribedex.querygrid.qgc.spark;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class QGClassLoader extends ClassLoader {
    private String[] jarFiles;
    private String soJar;
    /**
     * Classes this loader has defined, keyed by binary name. Later requests for the same name
     * return the same Class object without reopening any jar.
     */
    private Hashtable<String, Class> classes = new Hashtable<String, Class>();

    public QGClassLoader(ClassLoader parent, String[] paths, String soJar) {
        super(parent);
        this.jarFiles = paths;
        this.soJar = soJar;
    }
    @Override
    public Class findClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

    @Override
    protected synchronized Class loadClass(String className,boolean resolve)throws ClassNotFoundException
    {
        String packageName = getPackageName(className);
        // The package is defined without manifest data the first time one of its classes is
        // requested, even when the class later comes from the parent.
        if(packageName != null && getPackage(packageName) == null) {
            definePackage(packageName, null, null, null, null, null, null, null);
        }
        try
        {
            Class result = classes.get(className);
            if (result != null)
                return result;

            for (String jarFile : jarFiles) {
                try (JarFile jar = new JarFile(jarFile)) {
                    JarEntry entry = jar.getJarEntry(className.replace(".", "/") + ".class");
                    // Any failure while opening the jar, finding or reading the entry, or defining
                    // the class is swallowed, and the scan moves to the next jar. The first jar
                    // that defines the class wins.
                    try (InputStream is = jar.getInputStream(entry);
                         ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                        int nextValue = is.read();
                        while (-1 != nextValue) {
                            byteStream.write(nextValue);
                            nextValue = is.read();
                        }
                        byte[] classByte = byteStream.toByteArray();
                        // A null protection domain gives the class the default domain.
                        result = defineClass(className, classByte, 0, classByte.length, null);
                        classes.put(className, result);
                    }
                } catch (Exception e) {
                    // Class not in this jar (or jar unreadable); try the next one.
                }
                if (result != null)
                    break;
            }
            result = classes.get(className);
            if (result == null)
                throw new ClassNotFoundException("Not found " + className);

            return result;
        }
        catch(ClassNotFoundException e)
        {
            // Reached when no listed jar yields the class, so the standard parent delegation is
            // tried.
            return super.loadClass(className,resolve);
        }
    }

    @Override
    protected URL findResource(String name) {
        URL url = null;
        try (JarFile jar = new JarFile(soJar)) {
            // A resource resolves to a jar URL inside soJar only when the entry exists there;
            // the URL is only built here, not opened.
            if (jar.getJarEntry(name) != null) {
                url = new URL("jar:file:" + soJar + "!/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * For a.b.C this returns a.b. A name with no dot, or whose only dot comes first, gives null,
     * and then no package is defined.
     */
    private String getPackageName(String className) {
        int i = className.lastIndexOf('.');
        if (i > 0) {
            return className.substring(0, i);
        }
        return null;
    }
}
