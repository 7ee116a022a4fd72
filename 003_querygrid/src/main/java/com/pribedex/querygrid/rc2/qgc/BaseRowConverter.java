/*
 * Base for converters between Java row objects and a binary buffer form. It holds the source and
 * target column definitions, a truncation flag and a column count taken from the source side.
 * Subclasses supply the type-mapping check and both conversion directions.
 */
package com.pribedex.querygrid.rc2.qgc;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public abstract class BaseRowConverter {

    // Used for metadata operations
    protected Column[] sourceMeta = null;
    protected Column[] targetMeta = null;

    protected boolean truncatable = true;

    protected int columnCount = 0;

    /**
     * Also resets columnCount from the new array, so a null argument throws NullPointerException
     * here.
     */
    public void setSourceColumnDefiniton(Column[] columns) {
        this.sourceMeta = columns;
        this.columnCount = sourceMeta.length;
    }

    /**
     * Unlike the source setter, this leaves columnCount unchanged.
     */
    public void setTargetColumnDefiniton(Column[] columns) {
        this.targetMeta = columns;
    }

    public BaseRowConverter(Column[] srcColumn, Column[] tgtColumn) {
        this.sourceMeta = srcColumn;
        this.targetMeta = tgtColumn;

        // A null source leaves columnCount at its initial zero.
        if (srcColumn != null) {
            this.columnCount = srcColumn.length;

        }

    }

    public abstract boolean checkTypeMapping();

    public void setTruncatable(boolean isTruncatable) {
        truncatable = isTruncatable;
    }

    public boolean getTruncatable() {
        return truncatable;
    }

    public abstract RCStatus ConvertJavaToBinary(ByteBuffer inputbuf, Object[] obj);

    /**
     * Returns the shared count only when both definitions are set and equally long; otherwise it
     * throws QGIException.
     */
    public int getColumnSize() throws QGIException {

        if ((sourceMeta == null) || (targetMeta == null)) {
            throw new QGIException("Source or target column not set");
        }

        if (sourceMeta.length != targetMeta.length) {
            throw new QGIException("Source and target column sizes don't match");
        } else {
            return sourceMeta.length;
        }

    }

    public abstract RCStatus ConvertBinaryToJava(ByteBuffer bb, Object[] outobj) throws SQLException;
}
