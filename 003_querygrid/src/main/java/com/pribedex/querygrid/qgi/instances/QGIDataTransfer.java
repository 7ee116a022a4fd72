/*
 * Holds the row converter and the transfer statistics shared by the import and export transfer
 * classes, which convert rows through rowConverter, record per-buffer counts in dataTransferStats,
 * and print them to the channel context.
 */
package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.interfaces.QGIData;
import com.pribedex.querygrid.qgi.internal.DataTransferStats;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;

/**
 * This is an abstraction of data transfer.
 */
public abstract class QGIDataTransfer implements QGIData {
    protected QGRowConverter rowConverter;

    /**
     * Created per instance, so each transfer object keeps its own counts.
     */
    protected DataTransferStats dataTransferStats = new DataTransferStats();

    public QGIDataTransfer(QGRowConverter rowConverter)
    {
        this.rowConverter = rowConverter;
    }

    @Override
    public void printDataTransferStats(ChannelContext channelContext)
    {
        this.dataTransferStats.printDataTransferStats(channelContext);
    }
}
