/*
 * Stands in for ChannelContext without real channel buffers. The constructor builds an
 * EXPORT_DATA_EXEC context config from the mock channel parameters, then fixes a UUID and a
 * session config string. Buffer access returns null and commitWrite does nothing, so nothing is
 * exchanged over a channel. Each build method ignores the buffer it is given and writes into a
 * fresh ShmDataDirect(1024) instead. Most messages go through the inherited udsMsgBuilder, while
 * the data-exec, session-info and metadata responses are constructed directly from empty or fixed
 * sections rather than read from a buffer.
 */
package com.pribedex.querygrid.qgi.context;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.sharedmemory.ShmDataDirect;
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
import com.pribedex.querygrid.commons.udsmessages.UDSSectionDataExecRespQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionImpExpMapperInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionMetadataReqQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionMetadataRespQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionQueryStats;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfoReq;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfoResp;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetNodesInfo;

public class MockChannelContext extends ChannelContext {

    /**
     * A semicolon-separated list that the constructor hands to setSessionConfigInfo and that
     * buildSessionInfoResp returns again, so both paths report the same value.
     */
    private String configInfo = "01030507-090b-0d0f-1113-1517191b1d10;01030507-090b-0d0f-1113-1517191b1d11;01030507-090b-0d0f-1113-1517191b1d12;01030507-090b-0d0f-1113-1517191b1d13;01030507-090b-0d0f-1113-1517191b1d14;01030507-090b-0d0f-1113-1517191b1d15;01030507-090b-0d0f-1113-1517191b1d16;01030507-090b-0d0f-1113-1517191b1d16";

    /**
     * The fixed request flow passed into QGIContextConfig; every instance of this mock is built
     * for this flow.
     */
    private static final QGIContext.RequestFlow rf = QGIContext.RequestFlow.EXPORT_DATA_EXEC;

    public MockChannelContext(ShmChannelHandler shmChannelHandler) {
        // Builds the channel config from the mock parameter map, the connector name and the
        // default log level, passing nulls to build. It uses nulls and 0 for the remaining
        // QGIContextConfig arguments and hands a new UDSMsgBuilder to the superclass.
        super((new QGIContextConfig(
                new QGIChannelConfig.QGIChannelConfigBuilder(MockQGIChannelConfigParameters.getParameters(), MockQGIChannelConfigParameters.getConnectorName(), QGIChannelConfigParameters.defaultLogLevel)
                        .build(null, null),
                rf, null, null, null, 0)), shmChannelHandler, new UDSMsgBuilder());

        // Set after the superclass constructor; the build overrides read this UUID back through
        // getUuid.
        setUuid("01030507-090b-0d0f-1113-1517191b1d1g");
        setSessionConfigInfo(configInfo);
    }

    @Override
    public ShmData getWriteBufPtrNonNull() {
        // Callers get no write buffer; the build overrides below do not need one because each
        // allocates its own.
        return null;
    }

    @Override
    public ShmData getReadBufPtrNonNull(int timeout) {
        return null;
    }

    /**
     * No data is written to a channel, so committing has no effect.
     */
    @Override
    public void commitWrite() {
    }

    @Override
    public UDSMsgTargetHostInfo buildTargetHostInfo(ShmData writeBufPtr, String uuid, UDSSectionTargetHostInfo targetHostInfo) {
        // The uuid parameter is ignored in favour of getUuid(), so the message carries this
        // context's UUID. buildTargetNodesInfo, buildCommit and buildErrorMsg behave the same way.
        return udsMsgBuilder.buildTargetHostInfo(new ShmDataDirect(1024), getUuid(), targetHostInfo);
    }

    @Override
    public UDSMsgTargetNodesInfo buildTargetNodesInfo(ShmData writeBufPtr, String uuid, UDSSectionTargetNodesInfo targetNodesInfo) {
        return udsMsgBuilder.buildTargetNodesInfo(new ShmDataDirect(1024), getUuid(), targetNodesInfo);
    }

    @Override
    public UDSMsgDataExecReq buildDataExecReq(final ShmData writeBufPtr,
                                              final byte transferMode,
                                              final UDSSectionCredentials sectionCredentials,
                                              final int dataBufSize,
                                              final UDSSectionDataExecReqQueryInfo queryInfo) {
        // Null credentials are replaced by an empty UDSSectionCredentials, so the builder always
        // receives a section object; buildMetadataReq does the same.
        return udsMsgBuilder.buildDataExecReq(new ShmDataDirect(1024), transferMode, (sectionCredentials == null ? new UDSSectionCredentials() : sectionCredentials), dataBufSize, queryInfo);
    }

    @Override public UDSMsgDataExecResp buildDataExecResp(ShmData readBufPtr) {
        // The read buffer is ignored. The response is assembled from a fixed 256 and
        // default-constructed session, query-info and statistics sections, so callers see an empty
        // response rather than parsed data.
        return new UDSMsgDataExecResp(new ShmDataDirect(1024), 256,
                new UDSSectionSessionInfo(),
                new UDSSectionDataExecRespQueryInfo(),
                new UDSSectionQueryStats());
                           }

    @Override
    public UDSMsgCommit buildCommit(ShmData writeBufPtr, String uuid) {
        return udsMsgBuilder.buildCommit(new ShmDataDirect(1024), getUuid());
    }

    @Override
    public UDSMsgExportReq buildExportReq(ShmData writeBufPtr, UDSSectionImpExpMapperInfo mapperInfo) {
        return udsMsgBuilder.buildExportReq(new ShmDataDirect(1024), mapperInfo);
    }

    @Override
    public UDSMsgImportReq buildImportReq(ShmData writeBufPtr, UDSSectionImpExpMapperInfo mapperInfo) {
        return udsMsgBuilder.buildImportReq(new ShmDataDirect(1024), mapperInfo);
    }

    @Override
    public UDSMsgEofReq buildEofReq(ShmData writeBufPtr, long totalBytes, long totalRows) {
        return udsMsgBuilder.buildEofReq(new ShmDataDirect(1024), totalBytes, totalRows);
    }

    @Override
    public UDSMsgEofResp buildEofResp(ShmData writeBufPtr, int code) {
        return udsMsgBuilder.buildEofResp(new ShmDataDirect(1024), code);
    }

    @Override
    public UDSMsgSessionInfoReq buildSessionInfoReq(ShmData writeBufPtr, UDSSectionSessionInfoReq sessionInfo) {
        return udsMsgBuilder.buildSessionInfoReq(new ShmDataDirect(1024), sessionInfo);
    }

    @Override
    public UDSMsgSessionInfoResp buildSessionInfoResp(ShmData readBufPtr){
        // Returns the context's UUID, null as the first section argument, and the configInfo
        // string the constructor installed, so a caller reading this response gets back the value
        // already set by setSessionConfigInfo.
        return new UDSMsgSessionInfoResp(new ShmDataDirect(1024), getUuid(),
                new UDSSectionSessionInfoResp(
                        null,
                        configInfo));
    }

    @Override
    public UDSMsgMetadataReq buildMetadataReq(final ShmData writeBufPtr,
                                              final byte diagnosticFlag,
                                              final UDSSectionCredentials credentials,
                                              final int payloadSize,
                                              final UDSSectionMetadataReqQueryInfo queryInfo) {
        return udsMsgBuilder.buildMetadataReq(new ShmDataDirect(1024), diagnosticFlag, (credentials == null ? new UDSSectionCredentials() : credentials), payloadSize, queryInfo);
    }

    @Override
    public UDSMsgMetadataResp buildMetadataResp(ShmData readBufPtr) {
        // Like buildDataExecResp, returns an empty metadata response built from default sections
        // instead of reading readBufPtr.
        return new UDSMsgMetadataResp(new ShmDataDirect(1024), 256,
                new UDSSectionSessionInfo(),
                new UDSSectionMetadataRespQueryInfo(),
                new UDSSectionQueryStats());
    }

    @Override
    public UDSMsgError buildErrorMsg(ShmData writeBufPtr, String uuid, int errorCode, String errorMessage, String stackTrace) {
        return udsMsgBuilder.buildErrorMsg(new ShmDataDirect(1024), getUuid(), errorCode, errorMessage, stackTrace);
    }
}
