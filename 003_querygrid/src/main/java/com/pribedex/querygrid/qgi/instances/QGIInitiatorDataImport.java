package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.qgi.interfaces.QGIHostInfo;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;

/**
 * QueryGrid interface implementation for the initiator table import request.
 */
public class QGIInitiatorDataImport extends QGIDataImport implements QGIHostInfo {

    public QGIInitiatorDataImport(QGRowConverter rowConverter) {
        super(rowConverter);
    }

}
