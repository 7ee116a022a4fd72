package com.pribedex.querygrid.qgi.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Loads the native shared memory channel library once per class loader of these classes. The system
 * property qg.jni.library names the library file; without it the library qgshm is looked up on
 * java.library.path. A missing library fails the caller at once. The JVM binds a library file to one
 * class loader, so a further class loader (the child-first loaders of the Spark and Hive sides, one
 * per cache key and cache) loads a copy of the file.
 */
public final class JNILoader {
    public static final String LIBRARY_PROPERTY = "qg.jni.library";
    public static final String LIBRARY_NAME = "qgshm";

    /**
     * Guarded by the class lock of loadJNI. Being static, it is set once per class loader that
     * loads this class.
     */
    private static boolean loaded = false;

    private JNILoader() {
    }

    public static synchronized void loadJNI() {
        if (loaded) {
            return;
        }
        String path = System.getProperty(LIBRARY_PROPERTY);
        try {
            if (path != null && !path.isEmpty()) {
                System.load(path);
            } else {
                System.loadLibrary(LIBRARY_NAME);
            }
        } catch (UnsatisfiedLinkError e) {
            // Takes the library path out of the JVM's message for a library bound to another class
            // loader. Any other message comes back unchanged and is rethrown.
            String held = String.valueOf(e.getMessage()).replaceFirst("^Native Library (.*) already loaded in another classloader$", "$1");
            if (held.equals(e.getMessage())) {
                throw e;
            }
            try {
                // The temporary copy has a new path, which this class loader may bind to.
                Path copy = Files.createTempFile(LIBRARY_NAME, ".so");
                copy.toFile().deleteOnExit();
                Files.copy(Paths.get(held), copy, StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.toString());
            } catch (IOException io) {
                // If the copy fails, the original link error is rethrown.
                throw e;
            }
        }
        loaded = true;
    }
}
