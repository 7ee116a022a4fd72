package com.pribedex.querygrid.qgi.common;

/**
 * QueryGrid conditions to have compatibility between GlobalConditions in QG and defined Conditions in com.pribedex.qgi.common or other connectors.
 */
public enum Conditions {

    /**
     * Each value equals its ordinal. fromInt depends on that, so new entries must be appended in
     * order.
     */
    Eq(0),
    Ne(1),
    Gt(2),
    Le(3),
    Lt(4),
    And(5),
    Or(6),
    Not(7),
    Between(8),
    In(9),
    NotIn(10),
    Ge(11),
    Like(12),
    Overlaps(13),
    IsNULL(14),
    CurrTime(15),
    CurrTimestamp(16),
    CurrUser(17),
    Case(18),
    Cast(19),
    WidthBucket(20),
    Abs(21),
    Mod(22),
    Extract(23),
    Ln(24),
    Log(25),
    Octet_Length(26),
    Position(27),
    Sqrt(28),
    Concat(29),
    Lower(30),
    Upper(31),
    Substring(32),
    Trim(33),
    AO_Plus(34),
    AO_Minus(35),
    AO_Mult(36),
    AO_Div(37),
    All(38);

    private int value;

    Conditions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // looks the condition up by its ordinal position
    public static Conditions fromInt(int x) {
        Conditions[] conditions = values();
        return conditions[x];
    }
}
