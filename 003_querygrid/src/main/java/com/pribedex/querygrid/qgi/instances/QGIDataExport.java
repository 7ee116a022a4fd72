package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.sharedmemory.ShmHeartBeatException;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataMsg;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgList;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionImpExpMapperInfo;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.ExportDataHandle;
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
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of interface {@link QGIData}.
 *
 * For data export operation, the data in the buffer {@link ExportDataHandle} is filled in the shared memory.
 */
public class QGIDataExport extends QGIDataTransfer implements QGIBase {

    /**
     * Number of bytes free in the data buffer right after it was acquired; bytes written equal
     * this minus what remains, e.g. 65536 free at start and 1000 left gives 64536.
     */
    protected int initialBufferSize = 0;
    /**
     * Held across writeRows calls until committed; null means no buffer is held and the next call
     * must acquire one.
     */
    protected ShmData writeBufPtr;
    /**
     * Rows written into the buffer held in writeBufPtr; kept across writeRows calls until committed.
     */
    private int bufferRows = 0;
    /**
     * Row being converted; kept across writeRows calls so a row split over buffers can be resumed.
     */
    private Object[] sourceRow;

    /**
     * Running totals for the whole export, copied onto the handle at the end of each writeRows
     * call.
     */
    protected long totalBytes;
    protected long totalRows;
    protected ByteBuffer dataBuf;
    protected UDSMsgDataMsg dataMsg;

    /**
     * Null until the first buffer is acquired; it then persists across calls, so a row split over
     * buffers can be resumed later.
     */
    protected Constants.State state = null;

    public QGIDataExport(QGRowConverter rowConverter) {
        super(rowConverter);
    }


    /**
     * This function is for data export operation only. It sends the export request to the mapper.
     *
     * @param context
     * @param queryInfo
     * @param nodeID
     * @throws Exception
     */
    @Override
    public void beginDataTransfer(ChannelContext context, QueryInfo queryInfo, String nodeID, String mapper) throws Exception {
        try {
            Objects.requireNonNull(queryInfo, "queryInfo is null");

            // This local hides the field of the same name; the request goes to the context's own
            // write buffer, not to the data buffer.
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

            context.buildExportReq(writeBufPtr, mapperInfo);
            context.commitWrite();
        } catch (Exception e) {
            context.logWarn("failed to process data export request", e);
            // setError may throw too; that failure is swallowed so the caller still gets the
            // original exception.
            try {
                context.setError(ContextErrors.dataExportRequest.getErrorCode(), e.getMessage(), e);
            } catch (Throwable ignored) {
                // the original exception is rethrown below
            }
            throw e;
        }
    }

    /**
     * This function converts rows from Java format to binary format and write to the shared memory.
     * @param context
     * @param exportDataHandle buffer for records to export
     * @param asyncMode:
     *  if true: if failed to acquire write buffer, return false.
     *  if false: if failed to acquire write buffer, wait the buffer be free.
     * @param maxBatchRows: total number of rows to write. If less than or equal to zero,write all the rows.
     *
     * @throws Exception
     */
    public boolean writeRows(ChannelContext context, ExportDataHandle exportDataHandle, boolean asyncMode, int maxBatchRows) throws Exception {
        Objects.requireNonNull(exportDataHandle, "exportDataHandle is null");

        int currentBufferSize = 0;
        int maxBytes;
        int iRowInserted = 0;
        RCStatus status=null;
        // Zero or a negative number means no limit; the end-of-call commit below only runs in this
        // unlimited case.
        if(maxBatchRows <= 0) maxBatchRows = Integer.MAX_VALUE;

        try
        {
            acquireWriteBuf(asyncMode, context);
            // In async mode a null buffer means the acquire would block.
            if (asyncMode && writeBufPtr == null)
                return false;

            // a row that overflowed the previous buffer is always finished
            while((exportDataHandle.hasNext() && iRowInserted < maxBatchRows) || state == Constants.State.WRITE_ROW_CONT) {
                switch (state) {
                    case WRITE_BUF_START:
                        sourceRow = exportDataHandle.next();
                        // next() consumes the row before converting it, so on overflow it must be
                        // kept in sourceRow for WRITE_ROW_CONT.
                        status = this.rowConverter.ConvertJavaToBinary(this.dataBuf, sourceRow);

                        if (status == RCStatus.RC_SUCCESS) {
                            iRowInserted++;
                            bufferRows++;
                            ++totalRows;

                            state = Constants.State.WRITE_BUF_CONT;
                            break;
                        } else if (status == RCStatus.RC_OVERFLOW) {
                            //total bytes is the number of filled bytes
                            currentBufferSize = this.dataBuf.remaining();
                            // The whole buffer is counted as filled, including the part of the row
                            // that did fit.
                            maxBytes = this.initialBufferSize - currentBufferSize;
                            totalBytes += maxBytes;

                            // Marks that this buffer ends inside a row, so the reader knows the
                            // row carries on in the next message.
                            this.dataMsg.setContinuationFlag(true);
                            commitWriteBuf(maxBytes, bufferRows, context);

                            acquireWriteBuf(asyncMode, context);
                            state = Constants.State.WRITE_ROW_CONT;

                            if (asyncMode && writeBufPtr == null)
                                return false;
                        }
                        break;
                    case WRITE_ROW_CONT:
                        //continue the row that did not fit in the previous buffer
                        status = this.rowConverter.ConvertJavaToBinary(this.dataBuf, sourceRow);

                        if (status == RCStatus.RC_SUCCESS) {
                            iRowInserted++;
                            bufferRows++;
                            ++totalRows;

                            state = Constants.State.WRITE_BUF_CONT;
                        } else if(status == RCStatus.RC_OVERFLOW){
                            //total bytes is the number of filled bytes
                            currentBufferSize = this.dataBuf.remaining();
                            maxBytes = this.initialBufferSize - currentBufferSize;
                            totalBytes += maxBytes;

                            this.dataMsg.setContinuationFlag(true);
                            commitWriteBuf(maxBytes, bufferRows, context);

                            // The state stays WRITE_ROW_CONT because the row spans yet another
                            // buffer.
                            acquireWriteBuf(asyncMode, context);

                            if (asyncMode && writeBufPtr == null)
                                return false;
                        }
                        break;
                    case WRITE_BUF_CONT:
                        // peek() leaves the row in the handle; it is only consumed after it
                        // converts, so on overflow it is retried whole in a fresh buffer.
                        sourceRow = exportDataHandle.peek();

                        // Taken before conversion, so on overflow the partly written row's bytes
                        // are left out of the count.
                        currentBufferSize = this.dataBuf.remaining();

                        status = this.rowConverter.ConvertJavaToBinary(this.dataBuf, sourceRow);

                        if (status == RCStatus.RC_SUCCESS) {
                            iRowInserted++;
                            bufferRows++;
                            ++totalRows;

                            exportDataHandle.next();
                        } else if(status == RCStatus.RC_OVERFLOW) {
                            // The buffer is committed without continuation, holding only the rows
                            // that fit completely.
                            maxBytes = this.initialBufferSize - currentBufferSize;
                            totalBytes += maxBytes;

                            commitWriteBuf(maxBytes, bufferRows, context);
                            // Rows in the committed buffer are not counted again for the new one.
                            bufferRows = 0;

                            acquireWriteBuf(asyncMode, context);
                            state = Constants.State.WRITE_BUF_START;

                            if (asyncMode && writeBufPtr == null)
                                return false;
                        }
                        break;
                    default:
                        throw new QGIException("Invalid state");
                }
            }

            currentBufferSize = this.dataBuf.remaining();
            maxBytes = this.initialBufferSize - currentBufferSize;
            // Only with no batch limit is the partly filled buffer sent at the end; a limited
            // batch keeps the buffer open for the next call.
            if (maxBytes > 0 && maxBatchRows == Integer.MAX_VALUE) {
                totalBytes += maxBytes;

                commitWriteBuf(maxBytes, bufferRows, context);
                bufferRows = 0;

                // Both the converter and this object go back to the start state for the next
                // buffer.
                this.rowConverter.setState(Constants.State.WRITE_BUF_START);
                state = Constants.State.WRITE_BUF_START;
            }
        } catch (Exception e) {
            context.logWarn("failed to write data to shared memory", e);
            try {
                context.setError(ContextErrors.writeBufferedRows.getErrorCode(), e.getMessage(), e);
            } catch (Throwable ignored) {
                // the original exception is rethrown below
            }
            throw e;
        }

        // Totals are set only on success, because the catch block above rethrows.
        exportDataHandle.setTotalBytes(totalBytes);
        exportDataHandle.setTotalRows(totalRows);

        return true;
    }


    private void commitWriteBuf(int writeBytes, int writeRows, ChannelContext context)
    {
        // Shrinks the message to the bytes actually written before the stats are taken and it is
        // committed.
        this.dataMsg.resizeDataBuf(writeBytes);

        this.dataMsg.setTotalDataBytes(writeBytes);
        this.dataMsg.setTotalRows(writeRows);

        this.dataTransferStats.updateTransferStats(this.dataMsg);

        context.getShmChannelHandler().commitWriteBuffer();
        //release the currently written write buf, as it's been used up
        this.writeBufPtr = null;
        //the message refers to the committed buffer; clearing it helps catch a use
        //before the next acquireWriteBuf
        this.dataMsg = null;
    }

    private void acquireWriteBuf(boolean asyncMode, ChannelContext context)
    {
        // A buffer that is already held is reused, so calling this again before a commit does
        // nothing.
        if (this.writeBufPtr != null)
            return;

        ShmChannelHandler handler = context.getShmChannelHandler();
        if (!asyncMode) {
            this.writeBufPtr = context.getWriteBufPtrNonNull(this.dataTransferStats);
        } else {
            AtomicReference<ShmData> shmData = new AtomicReference<>();
            // 0: acquired, 1: would block, 2: error message obtained
            byte shmConnResult = context.getShmChannelHandler().tryAcquireWriteBufferWAcquireReadOnErr(shmData);
            if (shmConnResult == 0) {
                this.writeBufPtr = shmData.get();
            } else if (shmConnResult == 1) {
                this.dataTransferStats.incrementWaitCount();
                return;
            } else if (shmConnResult == 2) {
                // Error code 2: the channel returned an error or abort message instead of a write
                // buffer.
                context.handleErrorOrAbrtFromChannelWException(shmData.get(), "AcqWB");
				//normally not reached; the previous line throws
                throw new QGIException(context.getErrorCode(), context.getErrorMsg());
            }
        }

            // Runs when a buffer was acquired; it wraps the buffer in a data message with its
            // continuation flag off.
            this.dataMsg = new UDSMsgDataMsg(this.writeBufPtr, -1, 0, false, -1);
            this.dataBuf = this.writeBufPtr.getDataBuf();

            this.dataBuf = Objects.requireNonNull(this.dataBuf, "data buffer null");
            // Taken after the message is built over the buffer, so the message's header bytes are
            // not part of the count.
            this.initialBufferSize = this.dataBuf.remaining();
            if (this.state == null)
                this.state = Constants.State.WRITE_BUF_START;


    }

    //collect any remaining read ACKs before sending the EOF request
    public void commitExport(ChannelContext context, long totalBytes, long totalRows) throws Exception {
        ShmChannelHandler shmChannelHandler = context.getShmChannelHandler();

        context.logDebug("Trying to acquire " + shmChannelHandler.getUnacknowledgedCommitsCounter() + " read ACKs before committing export.");
        int timeoutTime = 0;
        while(shmChannelHandler.getUnacknowledgedCommitsCounter() > 0) {
            // A readable full buffer at this point is not an ACK; it is handled as an error or
            // abort, and it fails the export.
            if (shmChannelHandler.wouldAcquireReadBufferSucceed()) {
                ShmData readBuffer = context.getReadBufPtrNonNull(0);
                context.handleErrorOrAbrtFromChannelWException(readBuffer, "commitExport");
                context.logWarn("Still waiting on " + shmChannelHandler.getUnacknowledgedCommitsCounter() + " read ACKs");
                throw new QGIException(context.getErrorCode(), context.getErrorMsg());
            }

            Byte readResult = null;
            try {
                // Each wait lasts one link handshake timeout; the waits add up until they reach
                // the write timeout, and the sum starts over after every ACK received.
                readResult = shmChannelHandler.acquireReadAckBufferCodeOnlyTimed(context.getLinkHandshakeTimeout());
		        if(readResult == null || readResult != 0) {
                    timeoutTime += context.getLinkHandshakeTimeout();
                    if(timeoutTime >= context.getWriteTimeout()) {
                        context.logWarn("Still waiting on " + shmChannelHandler.getUnacknowledgedCommitsCounter() + " read ACKs");
                        throw new Exception("Hit write timeout (" + context.getWriteTimeout() + "ms) acquiring read ack");
                    }

                    continue;
                }
            } catch (ShmHeartBeatException ex) {
                if (shmChannelHandler.wouldAcquireReadBufferSucceed()) {
                    ShmData readBuffer = context.getReadBufPtrNonNull(0);
                    //will throw, here, if the read buffer is an error or abrt message.
                    context.handleErrorOrAbrtFromChannelWException(readBuffer, "commitExport");
                    context.logWarn("Still waiting on " + shmChannelHandler.getUnacknowledgedCommitsCounter() + " read ACKs");
                    throw new QGIException(context.getErrorCode(), context.getErrorMsg(), ex);
                 }

                // When the heartbeat fails and no message is waiting, the heartbeat exception is
                // rethrown as is.
                throw ex;  
            }

            shmChannelHandler.releaseReadAckBuffer();
            timeoutTime = 0;
        }

        context.logDebug("No more buffers to ACK");

        ShmData writeBufPtr = context.getWriteBufPtrNonNull();
        context.buildEofReq(writeBufPtr, totalBytes, totalRows);

        context.commitWrite();
    }

    /**
     * Waits for the response to the EOF request, checks its type and releases the read buffer.
     * @param context
     * @throws Exception
     */
    @Override
    public void endDataTransfer(ChannelContext context) throws Exception {
        try {
            ShmChannelHandler shmChannelHandler = context.getShmChannelHandler();

            // the response to EOF is just an ACK
            ShmData readBufPtr = context.getReadBufPtrNonNull(context.getReadTimeout());
            // Any reply other than the expected type fails with the given message.
            checkMessageType(context, readBufPtr, UDSMsgList.QGC_EOF_RESP, "unable to acquire end of response");

            shmChannelHandler.releaseReadBuffer();
        } catch (Exception e) {
            context.logWarn("failed to process end of request", e);
            try {
                context.setError(ContextErrors.endOfFileRequest.getErrorCode(), e.getMessage(), e);
            } catch (Throwable ignored) {
                // the original exception is rethrown below
            }
            throw e;
        }
    }
}
