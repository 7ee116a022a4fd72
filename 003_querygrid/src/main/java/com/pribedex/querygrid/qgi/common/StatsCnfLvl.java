/*
 * Confidence levels ranked 0 to 3; toString gives the number as text, so HighConf prints "3".
 */
package com.pribedex.querygrid.qgi.common;

public enum StatsCnfLvl {
    HighConf(3), IndexJoin(2), LowConf(1), ZeroConf(0);
    private int level;

    private StatsCnfLvl(int value) {
        this.level = value;
    }

    public int getValue() {
        return level;
    }
    
    public String toString() {
        return String.valueOf(level);
    }

}
