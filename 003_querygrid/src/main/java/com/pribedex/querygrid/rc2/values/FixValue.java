package com.pribedex.querygrid.rc2.values;

/*
 *	FixValue is base class for values that should have same value length. Length of these values are same in every row
 */
public abstract class FixValue extends Value {
    /**
     * -1 means unset; BinaryFixValue refuses to read or write until it is set.
     */
    protected int fixLength = -1;

    public void setFixLength( int l ) {
        fixLength = l;
    }

    public int getFixLength() { return fixLength; }
}
