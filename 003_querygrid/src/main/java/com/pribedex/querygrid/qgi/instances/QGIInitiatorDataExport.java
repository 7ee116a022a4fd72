package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.qgi.interfaces.QGIHostInfo;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;

/**
 * QueryGrid interface implementation for the initiator table export request.
 */
public class QGIInitiatorDataExport extends QGIDataExport implements QGIHostInfo {

    public QGIInitiatorDataExport(QGRowConverter rowConverter) {
        super(rowConverter);
    }

}
