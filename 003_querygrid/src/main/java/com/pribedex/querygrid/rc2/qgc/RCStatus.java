/*
 * Outcomes of a conversion call; overflow means resume with another buffer.
 */
package com.pribedex.querygrid.rc2.qgc;

public enum RCStatus {
    RC_SUCCESS, RC_ERROR, RC_OVERFLOW,

    RC_TRUNC_ERR,

    RC_LOB
}
