/*
 * Holds the byte codes that tag command messages, as constants on a class that cannot be
 * instantiated. Codes run from 0 to 28 with no gaps, and 0 marks an invalid message. Most of the
 * remaining names pair a request code with a response code.
 */
package com.pribedex.querygrid.qgi.messages;

public class QGCM {

    /**
     * The private constructor keeps this a pure holder of constants.
     */
    private QGCM() {
    }

    // command message types
    public static final byte QG_MSG_INVALID = 0;

    /**
     * Each code from 1 upward is distinct, so a receiver can switch on the byte; a new code must
     * not reuse a value already taken.
     */
    public static final byte QG_META_IMP_REQ = 1;
    public static final byte QG_META_EXP_REQ = 2;
    public static final byte QG_META_RES = 3;
    public static final byte QG_VAL_CONN_REQ = 4;
    public static final byte QG_VAL_CONN_RES = 5;
    public static final byte QG_EXPLAIN_EXP_REQ = 6;
    public static final byte QG_EXPLAIN_IMP_REQ = 7;
    public static final byte QG_EXPLAIN_RES = 8;
    public static final byte QG_EXECQ_IMP_REQ = 9;
    public static final byte QG_EXECQ_IMP_RES = 10;
    public static final byte QG_EXECQ_EXP_REQ = 11;
    public static final byte QG_EXECQ_EXP_RES = 12;
    public static final byte QG_HELP_META_REQ = 13;
    public static final byte QG_HELP_EXEC_REQ = 14;
    public static final byte QG_HELP_EXEC_RES = 15;
    public static final byte QG_EXEC_QUERY_REQ = 16;
    public static final byte QG_EXEC_QUERY_RES = 17;
    public static final byte QG_META_IMP_WITH_EXP_REQ = 18;
    public static final byte QG_EXEC_IMP_WITH_EXP_REQ = 19;
    public static final byte QG_EXEC_EXP_WITH_CT_REQ = 20;
    public static final byte QG_EXPLAIN_IMP_WITH_EXP_REQ = 21;
    public static final byte QG_STATIC_STATS_REQ = 22;
    public static final byte QG_CT_DYNAMIC_STATS_REQ = 23;
    public static final byte QG_STATS_RES = 24;

    /**
     * These four codes continue the sequence directly after the statistics response at 24.
     */
    public static final byte QG_META_FFE_REQ = 25;
    public static final byte QG_EXEC_FFE_REQ = 26;
    public static final byte QG_EXPLAIN_FFE_REQ = 27;
    public static final byte QG_EXECQ_FFE_RES = 28;
}
