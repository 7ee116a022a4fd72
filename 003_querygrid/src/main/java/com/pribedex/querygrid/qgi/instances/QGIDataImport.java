package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataMsg;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgList;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionImpExpMapperInfo;
import com.pribedex.querygrid.qgi.common.ImportDataHandle;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.context.ShmChannelHandler;
import com.pribedex.querygrid.qgi.interfaces.QGIBase;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCStatus;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Implementation of interface {@link QGIBase}.
 *
 * For data import operation, the data in the shared memory is filled in the buffer {@link ImportDataHandle}.
 */
public class QGIDataImport extends QGIDataTransfer implements QGIBase {

    protected ShmData readBufPtr;
    protected ByteBuffer dataBufPtr;

    public QGIDataImport(QGRowConverter rowConverter) {
        super(rowConverter);
    }

    /**
     * For data import operation only. This function sends the import request to the mapper.
     * @param context
     * @param queryInfo
     * @param nodeID
     * @throws Exception
     */
    @Override
    public void beginDataTransfer(ChannelContext context, QueryInfo queryInfo, String nodeID, String mapper) throws Exception {
        try {
            Objects.requireNonNull(queryInfo, "queryInfo is null");

            ShmData writeBufPtr = context.getWriteBufPtrNonNull();
            UDSSectionImpExpMapperInfo mapperInfo = new UDSSectionImpExpMapperInfo(
                    nodeID,
                    mapper == null ? context.getInternalClientName() : mapper,
                    queryInfo.getQueryId(),
                    queryInfo.getHostId(),
                    queryInfo.getSessionId(),
                    queryInfo.getRequestId(),
                    queryInfo.getTransactionId()
            );
            context.buildImportReq(writeBufPtr, mapperInfo);
            context.commitWrite();
        } catch (Exception e) {
            context.logWarn("failed to process data import request", e);
            try {
                context.setError(ContextErrors.dataImportRequest.getErrorCode(), e.getMessage(), e);
            } catch (Throwable ignored) {
                // the original exception is rethrown below
            }
            throw e;
        }
    }

    /**
     * Reads up to the designated number of rows into a new data handle and returns it.
     *
     * If no message is ready within the timeout, a timeout data handle is returned. When EOF has been
     * received, an EOF data handle is returned; when an error message has been received, a data handle
     * carrying the exception is returned.
     *
     * @param context - the context associated with the current file
     * @param fillStatsOnly: calculate transfer stats without loading data to buffer?
     * @param timeoutMS - amount of time to wait if the data is not ready
     * @param numCols - number of columns in the imported data table
     * @param maxBatchRows - maximum number of rows to be read
     *
     * @return constructed data handle
     */
    public ImportDataHandle readRows(ChannelContext context, boolean fillStatsOnly, int timeoutMS, int numCols, int maxBatchRows) throws Exception {
        try {
            if (timeoutMS <= 0) {
                throw new QGIException(ContextErrors.importData.getErrorCode(), "Invalid timeout value " + timeoutMS);
            }

            ShmChannelHandler shmChannelHandler = context.getShmChannelHandler();
            int curBatchTotalRows = 0;
            int curBatchTotalBytes = 0;
            // Zero or a negative number means no row limit.
            if(maxBatchRows <= 0) maxBatchRows = Integer.MAX_VALUE;

            // A new array for each stored row, because addRow keeps the array passed to it.
            Object[] targetRow = new Object[numCols];
            ImportDataHandle dataHandle = new ImportDataHandle(0, 0);

            //NOTE: dataBufPtr.remaining() is the number of bytes not converted yet
            while (true) {
                // A new message is read only after the current buffer has been fully converted, so
                // rows split across buffers continue in the converter.
                if (this.dataBufPtr == null || !this.dataBufPtr.hasRemaining()) {
                    readBufPtr = shmChannelHandler.getReadBufPtr(timeoutMS);
                    if(readBufPtr == null)
                    {
                        // Rows already completed in this batch are handed back instead of a timeout.
                        if(curBatchTotalRows > 0) {
                            dataHandle.setTotalBytes(curBatchTotalBytes);
                            dataHandle.setTotalRows(curBatchTotalRows);
                            return dataHandle;
                        }
                        this.dataTransferStats.incrementWaitCount();
                        return ImportDataHandle.HitTimeoutDataHandle();
                    }

                    if (UDSMsgData.discoverType(readBufPtr) == UDSMsgList.QGC_DATA_MSG) {
                        UDSMsgDataMsg dataMsg = new UDSMsgDataMsg(readBufPtr);
                        // Stats-only mode adds up message totals and frees each buffer without
                        // converting; it returns at the first message with no continuation flag.
                        if(fillStatsOnly) {
                            this.dataTransferStats.updateTransferStats(dataMsg);
                            curBatchTotalRows += dataMsg.getTotalRows();
                            curBatchTotalBytes += dataMsg.getTotalDataBytes();
                            shmChannelHandler.releaseReadBuffer();

                            if(dataMsg.getContinuationFlag() == false) {
                                dataHandle.setTotalBytes(curBatchTotalBytes);
                                dataHandle.setTotalRows(curBatchTotalRows);
                                return dataHandle;
                            }
                            continue;
                        }
                        else {
                            this.dataBufPtr = dataMsg.getDataBufPtr();
                        }
                    }
                }

                // any other message ends the data stream
                if (UDSMsgData.discoverType(readBufPtr) != UDSMsgList.QGC_DATA_MSG) {
                    break;
                }

                int bufRemainBytes = this.dataBufPtr.remaining();

                RCStatus status = this.rowConverter.ConvertBinaryToJava(this.dataBufPtr, targetRow);
                // Counts the bytes this conversion used, e.g. 500 remaining before and 380 after
                // adds 120.
                curBatchTotalBytes += bufRemainBytes - this.dataBufPtr.remaining();

                if (status == RCStatus.RC_SUCCESS) {
                    dataHandle.addRow(targetRow);
                    curBatchTotalRows++;

                    targetRow = new Object[numCols];
                }

                //the buffer is used up; an unfinished row continues in the next buffer
                if (!this.dataBufPtr.hasRemaining()) {
                    UDSMsgDataMsg dataMsg = new UDSMsgDataMsg(readBufPtr);

                    this.dataTransferStats.updateTransferStats(dataMsg);
                    shmChannelHandler.releaseReadBuffer();
                    // A batch ends at a buffer boundary only if the last row finished; after an
                    // overflow the loop reads the next buffer to complete the row.
                    if(status == RCStatus.RC_SUCCESS) {
                        dataHandle = ImportDataHandle.FinalRowImportDataHandle(dataHandle);
                        dataHandle.setTotalBytes(curBatchTotalBytes);
                        dataHandle.setTotalRows(curBatchTotalRows);

                        return dataHandle;
                    }
                }

                // The limit is checked after each row, so a batch never goes past maxBatchRows.
                if(curBatchTotalRows >= maxBatchRows) {
                    dataHandle.setTotalBytes(curBatchTotalBytes);
                    dataHandle.setTotalRows(curBatchTotalRows);

                    return dataHandle;
                }
            }

            try {
                // Once the data stream has ended, the message is expected to be EOF.
                checkMessageType(context, readBufPtr, UDSMsgList.QGC_EOF_REQ, "unable to acquire EOF request");
            }
            catch(RuntimeException eofex) {
                context.logWarn("Acquired error message {}", eofex);
                // Returned instead of thrown, so the caller gets the error on the handle; the read
                // buffer is not released on this path.
                return ImportDataHandle.ReceivedException(eofex);
            }

            shmChannelHandler.releaseReadBuffer();

            // The current counts are cleared only after a proper EOF.
            this.dataTransferStats.clearCurrentCount();
            return ImportDataHandle.ReceivedEOFDataHandle();
        } catch (Exception e) {
            context.logWarn("failed to read data from shared memory", e);
            try {
                context.setError(ContextErrors.readBufferedRows.getErrorCode(), e.getMessage(), e);
            } catch (Throwable ignored) {
                // the original exception is rethrown below
            }
            throw e;
        }
    }

    @Override
    public void endDataTransfer(ChannelContext context) throws Exception {
        try {
            ShmData writeBufPtr = context.getWriteBufPtrNonNull();
            // Sends the reply to the peer's EOF request.
            context.buildEofResp(writeBufPtr, 0);
            context.getShmChannelHandler().commitWriteBuffer();
        } catch (Throwable t) {
            context.logWarn("failed to read data from shared memory", t);
            try {
                context.setError(ContextErrors.endOfFileResponse.getErrorCode(), t.getMessage(), t);
            } catch (Throwable ignored) {
                // the original exception is rethrown below
            }
            throw t;
        }
    }
}
