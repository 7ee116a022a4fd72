package com.pribedex.querygrid.qgi.context;

/**
 * Fixed error codes and default messages for channel operations, spread over the 31000 to 35000
 * range with one constant per request, response or channel step. Related steps share a block, such
 * as the data transfer codes from 31600 to 31630. Callers read a code through getErrorCode; for
 * example, ChannelContext uses userDefinedError's code when a write-buffer request returns an
 * unknown result.
 */
public enum ContextErrors {
    endOfFileResponse(31000, "EOF response message failure"),
    readBufferedRows(31100, "Read buffered rows failure"),
    writeBufferedRows(31200, "Write buffered rows failure"),
    asyncWriteRows(31300, "Async write rows failure"),
    targetHostInfoRequest(31400, "Target host request failure"),
    metadataRequest(31500, "Metadata request failure"),
    beginDataTransferRequest(31600, "Begin data transfer failed"),
    endDataTransferRequest(31610, "End data transfer failed"),
    importData(31620, "Import data failed"),
    exportData(31630, "Export data failed"),
    dataExportRequest(31700, "Data export request failure"),
    dataImportRequest(31800, "Data import request failure"),
    targetNodeInfoRequest(31900, "Target node request failure"),
    sessionInfoRequest(32000, "Session info failure"),
    endOfFileRequest(32100, "EOF request failure"),
    dataExecRequest(32200, "Data execution request failure"),
    dataExecResponse(32300, "Data execution response failure"),
    open(33000, "Open channel failure"),
    close(34000, "Close channel failure"),
    closed(35000, "Channel already closed"),
    userDefinedError(35000, "Error");

    /**
     * Set once by the constructor and exposed only through getters.
     */
    private int errorCode;
    private String errorMessage;

    ContextErrors(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
