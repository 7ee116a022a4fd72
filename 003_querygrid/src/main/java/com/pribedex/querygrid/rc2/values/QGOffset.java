package com.pribedex.querygrid.rc2.values;

/**
 * Representation of an offset into a file.
 */
public abstract class QGOffset
{
    /** Offset into the file, includes padding */
    private long rawOffset;
    
    public QGOffset(long rawOffset)
    {
        super();
        
        this.rawOffset = rawOffset;
    }

    /**
     * Get the raw offset (not modified).
     * @return raw offset
     */
    public long getRawOffset()
    {
        return rawOffset;
    }
}
