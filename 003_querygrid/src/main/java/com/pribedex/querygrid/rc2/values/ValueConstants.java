package com.pribedex.querygrid.rc2.values;

import java.util.TimeZone;

/**
 * QGC Datatype Native Constants.
 */
class ValueConstants {

    private ValueConstants() {
        // Hide the constructor for a utility class.
    }

    /**
     * Also serves as "no partial transfer pending" for startByte, and as the write return that
     * means nothing fit in the buffer.
     */
    static final int OVERFLOW = 0;

    static final String UTF16 = "UTF-16LE";
    static final String UTF8 = "UTF-8";
    static final String LATIN = "ISO-8859-1";

    /**
     * Shared UTC zone, so date and time values do not depend on the JVM default zone.
     */
    static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
}
