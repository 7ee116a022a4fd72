package com.pribedex.querygrid.qgc.driver;

/**
 * Constants used within the driver.
 *
 */
class DriverConstants {

    /**
     * Default timeout milliseconds.
     */
    public static final int BUFFER_TIMEOUT = 5000;

    /**
     * Return code when everything is ok.
     */
    public static final int SUCCESS_CODE = 1;

    /**
     * Number of timer threads.
     */
    public static final int NUM_TIMER_THREAD = 1;

    /** Timer period in milliseconds */
    public static final int TIMER_PERIOD = 800;

    /** Maximum Query Text Size */
    public static final int MAX_QUERYTEXT_SIZE = 4 * 1024;

    /**
     * Property used to access custom properties names that may require override.
     */
    public static final String OVERRIDABLE_PROPERTY_NAMES = "overridablePropertyNames";


    /**
     * Default value of the continuation flag.
     */
    public static final boolean DEFAULT_CONTINUATION_FLAG = false;


    /**
     * Multiplier applied to the concurrency setting to get the maximum thread pool size.
     */
    public static final int CONCURRENCY_FACTOR = 5;
    /**
     * Logger filename for the driver
     */
    public static final String DRIVER_LOG_FILE = "driver";

    /**
     * The private constructor stops the class from being instantiated, since it only holds
     * constants.
     */
    private DriverConstants() {
    }
}
