/*
 * Extends DataHandle with the outcome of one import read. The outcome is a normal handle carrying
 * data, one marked as the final row, or a signal handle for a timeout, end of input or a caught
 * runtime exception. Signal handles are built only through the static factories, which pick
 * private constructors. Timeout and EOF handles make isValid false, so rowSize and isFinalRow
 * throw QGILogicError on them. An exception handle keeps both flags false, so it stays valid;
 * callers check wasException to tell it apart.
 */
package com.pribedex.querygrid.qgi.common;

public class ImportDataHandle extends DataHandle {
    private final boolean finalRow;
    private final boolean hitTimeout;
    private final boolean receivedEOF;
    /**
     * Null unless the handle was built by ReceivedException; wasException tests exactly this.
     */
    private RuntimeException e = null;

    public ImportDataHandle(int totalRows, int totalBytes) {
        super(totalRows, totalBytes);
        finalRow = false;
        hitTimeout = false;
        receivedEOF = false;
    }

    public ImportDataHandle() {
        finalRow = false;
        hitTimeout = false;
        receivedEOF = false;
    }

    private ImportDataHandle(boolean hitTimeout, boolean receivedEOF) {
        finalRow = false;
        this.hitTimeout = hitTimeout;
        this.receivedEOF = receivedEOF;
    }

    private ImportDataHandle(RuntimeException e) {
        finalRow = false;
        hitTimeout = false;
        receivedEOF = false;
        this.e = e;
    }

    /**
     * Copies the other handle through the DataHandle copy constructor and carries over its timeout
     * and EOF flags, replacing only finalRow.
     */
    private ImportDataHandle(ImportDataHandle otherImportDataHandle, boolean finalRow) {
        super(otherImportDataHandle);
        this.hitTimeout = otherImportDataHandle.hitTimeout;
        this.receivedEOF = otherImportDataHandle.receivedEOF;
        this.finalRow = finalRow;
    }

    public static ImportDataHandle FinalRowImportDataHandle(ImportDataHandle otherImportDataHandle) {
        return new ImportDataHandle(otherImportDataHandle, true);
    }

    public static ImportDataHandle HitTimeoutDataHandle() {
        return new ImportDataHandle(true, false);
    }

    public static ImportDataHandle ReceivedEOFDataHandle() {
        return new ImportDataHandle(false, true);
    }

    public static ImportDataHandle ReceivedException(final RuntimeException e) {
        return new ImportDataHandle(e);
    }

    public int rowSize() throws QGILogicError {
        if (!isValid()) {
            throw new QGILogicError("Can't retrieve row size as timeout or eof was hit");
        }

        // Width of the head element of dataObjects, read without removing it; an empty handle
        // reports 0.
        return dataObjects.isEmpty() ? 0 : dataObjects.peek().length;
    }

    public boolean isFinalRow() throws QGILogicError {
        if (!isValid()) {
            throw new QGILogicError("Can't be final row as timeout or eof was hit");
        }

        return finalRow;
    }

    public boolean hitTimeout() {
        return hitTimeout;
    }

    public boolean receivedEOF() {
        return receivedEOF;
    }

    @Override
    protected boolean isValid() {
        return !hitTimeout() && !receivedEOF();
    }

    @Override
    protected String notValidMessage() {
        return "Invalid ImportDataHandle: Timeout was hit or EOF was received";
    }

    public boolean wasException() {
        return (e != null);
    }

    public RuntimeException getException() {
        return e;
    }
}
