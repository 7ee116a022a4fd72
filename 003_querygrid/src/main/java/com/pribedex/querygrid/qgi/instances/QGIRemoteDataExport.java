package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.qgi.interfaces.QGINodeInfoRemote;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;

/**
 * QueryGrid interface
 * <p>
 * Implementation of interface {@link QGINodeInfoRemote}.
 *
 * Extends {@link QGIDataExport}
 *
 * This class is same as {@link QGIInitiatorDataExport}.
 * - both QGIRemoteDataExport and QGIInitiatorDataExport will
 * call {@link ChannelContext} developed UDS protocol
 */
public class QGIRemoteDataExport extends QGIDataExport implements QGINodeInfoRemote {
    public QGIRemoteDataExport(QGRowConverter rowConverter) {
        super(rowConverter);
    }
}
