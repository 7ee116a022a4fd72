package com.pribedex.querygrid.qgi.internal;

import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataMsg;
import com.pribedex.querygrid.qgi.context.ChannelContext;

/**
 * Counts the rows, bytes and messages of one data transfer, and the times a writer or reader had
 * to wait for a buffer. The current counts cover the part since the last EOF; the totals cover
 * the whole transfer.
 */
public class DataTransferStats {
    private long totalRows;
    private long totalBytes;
    private long totalMessages;
    private long currentRows;
    private long currentBytes;
    private long currentMessages;
    private long waitCount;

    public void incrementWaitCount() {
        waitCount++;
    }

    public void updateTransferStats(UDSMsgDataMsg dataMsg) {
        // The int counts of one message are added into long sums, so the totals can exceed the int
        // range.
        int rows = dataMsg.getTotalRows();
        int bytes = dataMsg.getTotalDataBytes();
        totalRows += rows;
        totalBytes += bytes;
        totalMessages++;
        currentRows += rows;
        currentBytes += bytes;
        currentMessages++;
    }

    /**
     * Only the current counts are reset; the totals and the wait count keep covering the whole
     * transfer.
     */
    public void clearCurrentCount() {
        currentRows = 0;
        currentBytes = 0;
        currentMessages = 0;
    }

    public void printDataTransferStats(ChannelContext channelContext) {
        channelContext.logInfo("data transfer stats: rows {}, bytes {}, messages {}, waits {}; since last EOF: rows {}, bytes {}, messages {}",
                totalRows, totalBytes, totalMessages, waitCount, currentRows, currentBytes, currentMessages);
    }
}
