/*
 * A java.sql.Date whose instant is fixed at construction; each overridden setter throws
 * IllegalArgumentException instead of changing it.
 */
package com.pribedex.querygrid.rc2.internal;

import java.sql.Date;

public class ImmutableDate extends Date {

    public ImmutableDate(long milliSeconds) {
        super(milliSeconds);
    }

    /**
     * Blocking setTime closes the direct route to changing the stored milliseconds.
     */
    @Override
    public void setTime(long time) {
        throw new IllegalArgumentException();
    }

    @Override
    public void setYear(int year) {
        throw new IllegalArgumentException();
    }

    @Override
    public void setMonth(int month) {
        throw new IllegalArgumentException();
    }

    @Override
    public void setDate(int date) {
        throw new IllegalArgumentException();
    }
}
