package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.qgi.interfaces.QGINodeInfoRemote;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;

/**
 * QueryGrid interface
 * <p>
 * Implementation of interface {@link QGINodeInfoRemote}.
 *
 * Extends {@link QGIDataImport}
 *
 * This class is same as {@link QGIInitiatorDataImport}.
 * - both QGIRemoteDataImport and QGIInitiatorDataImport will
 * call {@link ChannelContext} developed UDS protocol
 */
public class QGIRemoteDataImport extends QGIDataImport implements QGINodeInfoRemote {
    public QGIRemoteDataImport(QGRowConverter rowConverter) {
        super(rowConverter);
    }
}
