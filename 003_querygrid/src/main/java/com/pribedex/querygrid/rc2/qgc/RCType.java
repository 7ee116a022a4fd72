package com.pribedex.querygrid.rc2.qgc;

/**
 * UNINITIALIZE is the default; the converter constructor rejects it.
 */
public enum RCType {
    UNINITIALIZE, JAVA_TO_BINARY, // convert java objects to buffers for IO
    BINARY_TO_JAVA, // convert buffers for IO to java objects
}
