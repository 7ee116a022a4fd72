/*
 * Pairs each driver error with a fixed numeric code and a human-readable message, read back
 * through two getters. The codes run without gaps from 21000 to 21020, and each constant's name
 * carries its own code. Every message ends in a space, so any text joined onto it after
 * concatenation stays separated from the sentence.
 */
package com.pribedex.querygrid.qgc.driver;

/**
 * Possible error codes and messages that may occur.
 *
 */
enum DriverErrors {

    /**
     * The first argument must match the number in the constant's name, because callers see only
     * getCode and never the name; a new entry should continue at 21021.
     */
    DR_EC_21000(21000, "Received invalid Message Type. "),

    DR_EC_21001(21001, "Internal Error. "),

    DR_EC_21002(21002, "Error occurred while cleaning up shared memory. "),

    DR_EC_21003(21003, "Unable to load config class. "),

    DR_EC_21004(21004, "Error occurred while processing Target Host Info. "),

    DR_EC_21005(21005, "Error occurred while processing Target Node Info. "),

    DR_EC_21006(21006, "Error occurred while processing the Validate Connection Request. "),

    DR_EC_21007(21007, "Error occurred while processing the Import Metadata Query. "),

    DR_EC_21008(21008, "Error occurred while processing the Export Metadata Query. "),

    DR_EC_21009(21009, "Error occurred while processing the Explain Query. "),

    DR_EC_21010(21010, "Error occurred while processing the Explain Query. "),

    DR_EC_21011(21011, "Error occurred while processing the Statistics Request. "),

    DR_EC_21012(21012, "Error occurred while processing Schema Discovery Metadata Query. "),

    DR_EC_21013(21013, "Error occurred while processing the Data execution of an Import Query. "),

    DR_EC_21014(21014, "Error occurred while processing the Data execution of an Export Query. "),

    DR_EC_21015(21015, "Error occurred while processing the Data execution of a Schema Discovery Query. "),

    DR_EC_21016(21016, "Error occurred while processing the Foreign Function Query. "),

    DR_EC_21017(21017, "Error occurred while processing the Metadata Query. "),

    DR_EC_21018(21018, "Error occurred while processing the Data Execution Query. "),

    DR_EC_21019(21019, "Buffer overflow: response size exceeds link buffer size. "),

    DR_EC_21020(21020, "Error occurred while processing the Install Connector Request. ");

    /**
     * Constructor.
     *
     * @param code    error code
     * @param message error message
     */
    private DriverErrors(int code, String message) {
        // Enum constructors are implicitly private, so these values are fixed once per constant
        // when the enum is initialized.
        this.code = code;
        this.message = message;
    }

    /**
     * Error code.
     */
    private int code;

    /**
     * Error message.
     */
    private String message;

    /**
     * Returns the number given to this constant's constructor, for example 21019 for the
     * buffer-overflow entry.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the message text exactly as declared, including its trailing space.
     */
    public String getMessage() {
        return message;
    }
}
