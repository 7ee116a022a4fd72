/*
 * Static helpers that turn failures into text: a full stack trace string, a compact code, uuid and
 * message string, and a readable name for a message type byte. getError also logs a warning and
 * hands back a QGIException for the caller to throw. The private constructor stops the class being
 * instantiated.
 */
package com.pribedex.querygrid.qgi.context;

import com.pribedex.querygrid.commons.udsmessages.UDSMsgList;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorResolver {
    private ErrorResolver() {
    }

    /**
     * Captures exactly what printStackTrace would print, including causes, as one string.
     */
    public static String getStackTraceString(Throwable throwable) {
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Null parts are skipped but the parentheses always appear. Example: code 31500, uuid u1 and
     * message m give "31500(u1)m", and all nulls give "()".
     */
    public static String buildErrorMessage(String uuid, String errorMessage, Integer errorCode) {
        StringBuilder errorBuilder = new StringBuilder();
        if (errorCode != null) {
            errorBuilder.append(errorCode.intValue());
        }
        errorBuilder.append('(');
        if (uuid != null) {
            errorBuilder.append(uuid);
        }
        errorBuilder.append(')');
        if (errorMessage != null) {
            errorBuilder.append(errorMessage);
        }
        return errorBuilder.toString();
    }

    /**
     * Scans the enum in declaration order and uses the first constant whose value equals the byte,
     * giving the constant's name with the number in parentheses. An unmatched byte gives
     * "undefined(n)".
     */
    public static String getUDSMessageType(byte messageType) {
        for (UDSMsgList.UDSMsgListEnum value : UDSMsgList.UDSMsgListEnum.values()) {
            if (value.getValue() == messageType) {
                return new StringBuilder(value.name()).append("(").append(messageType).append(")")
                    .toString();
            }
        }
        return "undefined(" + messageType + ")";
    }

    /**
     * Returns the exception rather than throwing it, so call sites write "throw
     * ErrorResolver.getError(...)" after the warning has been logged.
     */
    public static RuntimeException getError(String message, LogResolver log) {
        log.warn(message);
        return new QGIException(message);
    }
}
