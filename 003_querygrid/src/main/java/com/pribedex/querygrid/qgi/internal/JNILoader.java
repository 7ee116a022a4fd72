package com.pribedex.querygrid.qgi.internal;

/**
 * Loads the native shared memory channel library once per process. The system property
 * qg.jni.library names the library file; without it the library qgshm is looked up on
 * java.library.path. A missing library fails the caller at once.
 */
public final class JNILoader {
    public static final String LIBRARY_PROPERTY = "qg.jni.library";
    public static final String LIBRARY_NAME = "qgshm";

    private static boolean loaded = false;

    private JNILoader() {
    }

    public static synchronized void loadJNI() {
        if (loaded) {
            return;
        }
        String path = System.getProperty(LIBRARY_PROPERTY);
        if (path != null && !path.isEmpty()) {
            System.load(path);
        } else {
            System.loadLibrary(LIBRARY_NAME);
        }
        loaded = true;
    }
}
