package com.pribedex.querygrid.rc2.internal;

/**
 * Fixed-length bit vector over a byte array, bit 0 being the high bit of byte 0.
 */
public class BitArray {

    private int length;
    private byte[] bytes;

    public BitArray() {

    }

    /**
     * Byte count is (len - 1) / 8 + 1, so 10 bits take 2 bytes; len 0 still allocates 1 byte.
     */
    public BitArray(final int len) throws IllegalArgumentException {
        length = len;
        bytes = new byte[(length - 1) / 8 + 1];
    }

    /**
     * Wraps the given array without copying, so bit writes go straight into the caller's bytes.
     */
    public BitArray(final int len, final byte[] bvals) {
        length = len;
        bytes = bvals;
    }

    public void setBuffer(final int len, final byte[] bvals) {
        length = len;
        bytes = bvals;
    }

    // Get the index'th bit, where 0 is the MSB in byte 0.
    public boolean get(final int index) {
        // Checks against the logical length, not the array size, so padding bits in the last byte
        // can't be reached.
        if ((index < 0) || (index >= length)) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
        }
        int b = bytes[subscript(index)] & 0xFF;
        return (b & position(index)) != 0;
    }

    // Return the array subscript (byte subscript) corresponding to an index
    private static int subscript(final int i) {
        return i / 8;
    }

    // Return the byte position within a byte corresponding to an index
    private static int position(final int i) {
        // Example: index 10 is in byte 1 with mask 0x80 >> 2 = 0x20.
        return 0x80 >> (i % 8);
    }

    // Set the index'th bit
    public void set(final int index, final boolean val) {
        if ((index < 0) || (index >= length)) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
        }
        int i = subscript(index);
        int p = position(index);
        if (val) {
            bytes[i] |= p;
        } else {
            bytes[i] &= (~p);
        }
    }

    /**
     * Returns the live backing array, so later set or reset calls change what the caller holds.
     */
    public byte[] toByteArray() {
        return bytes;
    }

    public static int bitsToByteCount(final int bitlen) {
        // bitCount
        // 1 -> byteCount == 1
        // 8 -> byteCount == 1
        // 9 -> byteCount == 2
        // 16 -> byteCount == 2
        return (bitlen - 1) / Byte.SIZE + 1;
    }

    /**
     * Clears every byte, padding included, so the array can be reused per row.
     */
    public void reset() {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
    }
}
