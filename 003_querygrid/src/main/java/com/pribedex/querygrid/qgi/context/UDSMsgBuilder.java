/*
 * Stateless factory that turns a shared-memory buffer and message fields into one of the UDS
 * message objects, with each method making a single constructor call. Every builder except
 * buildDataExecResp, buildSessionInfoResp and buildMetadataResp takes a write buffer, and those
 * three wrap a read buffer instead. Because no fields are held, one instance can be reused for
 * every message.
 */
package com.pribedex.querygrid.qgi.context;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgCommit;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgEofReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgEofResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgError;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgExportReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgImportReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSessionInfoReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSessionInfoResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgTargetNodesInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionCredentials;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionDataExecReqQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionImpExpMapperInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionMetadataReqQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfoReq;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetNodesInfo;

public class UDSMsgBuilder {

    /**
     * Tags the host section with the session uuid, the same uuid that buildTargetNodesInfo,
     * buildCommit and buildErrorMsg take.
     */
    public UDSMsgTargetHostInfo buildTargetHostInfo(ShmData writeBuf, String uuid, UDSSectionTargetHostInfo targetHostInfo) {
        return new UDSMsgTargetHostInfo(writeBuf, uuid, targetHostInfo);
    }

    public UDSMsgTargetNodesInfo buildTargetNodesInfo(ShmData writeBuf, String uuid, UDSSectionTargetNodesInfo udsSectionTargetNodesInfo) {
        return new UDSMsgTargetNodesInfo(writeBuf, uuid, udsSectionTargetNodesInfo);
    }

    /**
     * The import/export type code and credentials come before the query section, and
     * totalSectionLength is forwarded as given rather than computed here.
     */
    public UDSMsgDataExecReq buildDataExecReq(ShmData writeBuf, byte importExportTypeCode, UDSSectionCredentials credentials, int totalSectionLength, UDSSectionDataExecReqQueryInfo udsSectionDataExecReqQueryInfo) {
        return new UDSMsgDataExecReq(writeBuf, importExportTypeCode, credentials, totalSectionLength, udsSectionDataExecReqQueryInfo);
    }

    /**
     * Wraps a buffer already read from the channel rather than one being filled.
     */
    public UDSMsgDataExecResp buildDataExecResp(ShmData readBuf) {
        return new UDSMsgDataExecResp(readBuf);
    }

    public UDSMsgCommit buildCommit(ShmData writeBuf, String uuid) {
        return new UDSMsgCommit(writeBuf, uuid);
    }

    /**
     * Export and import requests carry the same mapper section type, and only the message class
     * differs.
     */
    public UDSMsgExportReq buildExportReq(ShmData writeBuf, UDSSectionImpExpMapperInfo udsSectionImpExpMapperInfo) {
        return new UDSMsgExportReq(writeBuf, udsSectionImpExpMapperInfo);
    }

    public UDSMsgImportReq buildImportReq(ShmData writeBuf, UDSSectionImpExpMapperInfo udsSectionImpExpMapperInfo) {
        return new UDSMsgImportReq(writeBuf, udsSectionImpExpMapperInfo);
    }

    /**
     * Byte and row totals are longs, so counts past Integer.MAX_VALUE pass through unchanged.
     */
    public UDSMsgEofReq buildEofReq(ShmData writeBuf, long bytes, long rows) {
        return new UDSMsgEofReq(writeBuf, bytes, rows);
    }

    /**
     * Unlike the other response builders, this takes a write buffer, so the EOF reply with its
     * errorCode is written here rather than read.
     */
    public UDSMsgEofResp buildEofResp(ShmData writeBuf, int errorCode) {
        return new UDSMsgEofResp(writeBuf, errorCode);
    }

    public UDSMsgSessionInfoReq buildSessionInfoReq(ShmData writeBuf, UDSSectionSessionInfoReq udsSectionSessionInfoReq) {
        return new UDSMsgSessionInfoReq(writeBuf, udsSectionSessionInfoReq);
    }

    public UDSMsgSessionInfoResp buildSessionInfoResp(ShmData readBuf) {
        return new UDSMsgSessionInfoResp(readBuf);
    }

    /**
     * Mirrors buildDataExecReq, but the length argument is named totalMsgLength and the section
     * holds metadata query info.
     */
    public UDSMsgMetadataReq buildMetadataReq(ShmData writeBuf, byte importExportTypeCode, UDSSectionCredentials credentials, int totalMsgLength, UDSSectionMetadataReqQueryInfo udsSectionMetadataReqQueryInfo) {
        return new UDSMsgMetadataReq(writeBuf, importExportTypeCode, credentials, totalMsgLength, udsSectionMetadataReqQueryInfo);
    }

    public UDSMsgMetadataResp buildMetadataResp(ShmData readBuf) {
        return new UDSMsgMetadataResp(readBuf);
    }

    /**
     * Carries the stacktrace string alongside the code and message, and nothing here checks any of
     * them for null.
     */
    public UDSMsgError buildErrorMsg(ShmData writeBuf, String uuid, int errorCode, String errorMessage, String stacktrace) {
        return new UDSMsgError(writeBuf, uuid, errorCode, errorMessage, stacktrace);
    }

}
