/*
 * Bundles a built QGIChannelConfig with a request flow and that flow's extra inputs (user info,
 * query info, row converter, column count) for creating a QGIContext. The nested
 * QGIContextConfigBuilder wraps one QGIChannelConfigBuilder. Each public build* method first has
 * the channel builder produce a channel config for its case, then passes it with a fixed or given
 * flow to a private helper that decides which extra inputs to keep. The constructor checks the
 * channel config and flow for null and, for initialize-session flows, that link name and version
 * are set. Since one channel builder serves every call, add* values and earlier build* values
 * carry over between builds.
 */
package com.pribedex.querygrid.qgi.context;

import com.pribedex.querygrid.qgi.common.QGILogicError;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;

import java.util.Map;
import java.util.Objects;

/**
 * A wrapper around data needed to create a QGIContext
 */
public class QGIContextConfig {
    private QGIChannelConfig qgiChannelConfig;
    private QGIContext.RequestFlow requestFlow;

    private final UserInfo userInfo;
    private final QueryInfo queryInfo;

    // SchemaDataExec & DataImport & DataExport specific fields
    private final QGRowConverter rowConverter;

    // specific to DataImport
    private final int columnSize;

    /**
     * Accepts null userInfo, queryInfo and rowConverter and a columnSize of 0, which is what the
     * builder helpers pass for flows that don't use them; only the channel config and flow must be
     * non-null.
     */
    protected QGIContextConfig(QGIChannelConfig qgiChannelConfig,
                               QGIContext.RequestFlow requestFlow,
                               QGRowConverter rowConverter,
                               UserInfo userInfo,
                               QueryInfo queryInfo,
                               int columnSize) {
        this.qgiChannelConfig = Objects.requireNonNull(qgiChannelConfig, "QGI config can't be null");
        this.requestFlow = Objects.requireNonNull(requestFlow, "Request flow can't be null");
        // Use requestFlow to verify the presence/absence of linkName and linkVersion in qgiChannelConfig
        if (QGIContext.RequestFlow.isInitializeSessionRequest(requestFlow)) {
            // Applies only to flows that isInitializeSessionRequest accepts. For example,
            // buildMetadataConfig with a null linkName ends here in NullPointerException "link
            // name not in config map".
            Objects.requireNonNull(this.qgiChannelConfig.getLinkName(), "link name not in config map");
            Objects.requireNonNull(this.qgiChannelConfig.getLinkVersion(), "link version not in config map");
        }

        this.userInfo = userInfo;
        this.queryInfo = queryInfo;
        this.rowConverter = rowConverter;
        this.columnSize = columnSize;
    }

    QGIChannelConfig getQgiChannelConfig() {
        return qgiChannelConfig;
    }

    QGIContext.RequestFlow getRequestFlow() {
        return requestFlow;
    }

    UserInfo getUserInfo() {
        return userInfo;
    }

    QueryInfo getQueryInfo() {
        return queryInfo;
    }

    QGRowConverter getRowConverter() {
        return rowConverter;
    }

    int getColumnSize() {
        return columnSize;
    }

    /**
     * Remote data transfer builds fill this single string; other builds leave it null unless an
     * earlier build on the same builder set it.
     */
    String getTargetNodes() {
        return qgiChannelConfig.getRemoteInitiatorNodes();
    }

    /**
     * Filled by the data-exec, schema data-exec and foreign-query builds, which pass a node array.
     */
    String[] getTargetNodesList() {
        return qgiChannelConfig.getInitiatorNodes();
    }

    String getLinkName() {
        return qgiChannelConfig.getLinkName();
    }

    String getLinkVersion() {
        return qgiChannelConfig.getLinkVersion();
    }

    String getUserName() {
        return qgiChannelConfig.getUserName();
    }

    String getUserQuery() {
        return qgiChannelConfig.getUserQuery();
    }

    String getNodeId() {
        return qgiChannelConfig.getNodeId();
    }

    String getMapperId() {
        return qgiChannelConfig.getMapperId();
    }

    /**
     * Passes on the channel config's log level text, e.g. "NONE" when no level was given.
     */
    String getDebugLevel() {
        return qgiChannelConfig.getEnableLogging();
    }

    public static class QGIContextConfigBuilder {
        /**
         * One channel builder reused for the life of this object; the config map is read only
         * once, when this builder is created.
         */
        private QGIChannelConfig.QGIChannelConfigBuilder configBuilder;

        /**
         * Fails at once with NullPointerException or RuntimeException if the map lacks a path or
         * an integer value, because the channel builder parses the map here.
         */
        public QGIContextConfigBuilder(Map<String, String> config, String connectorName, QGIChannelConfigParameters.LogLevel logLevel) {
            this.configBuilder = new QGIChannelConfig.QGIChannelConfigBuilder(config, connectorName, logLevel);
        }

        /**
         * Get an InitializeSession config.
         */
        private QGIContextConfig getInitializeSessionConfig(QGIChannelConfig qgiChannelConfig,
                                                            QGIContext.RequestFlow requestFlow,
                                                            UserInfo userInfo,
                                                            QueryInfo queryInfo) {
            // Rejects any flow that isInitializeSessionRequest does not accept, throwing
            // QGILogicError.
            if (!QGIContext.RequestFlow.isInitializeSessionRequest(requestFlow)) {
                throw new QGILogicError("Trying to build InitializeSessionConfig with invalid RequestFlow type '" + requestFlow + "'.");
            }
            return new QGIContextConfig(qgiChannelConfig, requestFlow, null, userInfo, queryInfo, 0);
        }

        /**
         * Get a DataExecution request config.
         */
        private QGIContextConfig getDataExecConfig(QGIChannelConfig qgiChannelConfig,
                                                   QGIContext.RequestFlow requestFlow,
                                                   UserInfo userInfo) {
            // Throws for flows outside the non-schema data-exec group, and for FOREIGN_QUERY_REQ
            // even if that group includes it.
            if (!QGIContext.RequestFlow.isDataExecNonSchemaRequest(requestFlow) ||  requestFlow == QGIContext.RequestFlow.FOREIGN_QUERY_REQ) {
                throw new QGILogicError("Trying to build DataExecConfig with invalid RequestFlow type '" + requestFlow + "'.");
            }

            return new QGIContextConfig(qgiChannelConfig, requestFlow, null, userInfo, null, 0);
        }

        /**
         * Get a SchemaDataExec config.
         */
        private QGIContextConfig getSchemaDataExecConfig(QGIChannelConfig qgiChannelConfig,
                                                         QGIContext.RequestFlow requestFlow,
                                                         QGRowConverter rowConverter,
                                                         UserInfo userInfo) {
            // No flow check here; its only caller passes SCHEMA_DATA_EXEC.
            return new QGIContextConfig(qgiChannelConfig, requestFlow, rowConverter, userInfo, null, 0);
        }

        /**
         * Get a DataExport Config (for Remote and Initiator sides).
         */
        private QGIContextConfig getDataExportConfig(QGIChannelConfig qgiChannelConfig,
                                                     QGIContext.RequestFlow requestFlow,
                                                     QGRowConverter rowConverter,
                                                     QueryInfo queryInfo) {
            // Export keeps the row converter and query info, but no user info and a column size of
            // 0.
            return new QGIContextConfig(qgiChannelConfig, requestFlow, rowConverter, null, queryInfo, 0);
        }

        /**
         * Get a DataImport Config (for Remote and Initiator sides).
         */
        private QGIContextConfig getDataImportConfig(QGIChannelConfig qgiChannelConfig,
                                                     QGIContext.RequestFlow requestFlow,
                                                     QGRowConverter rowConverter,
                                                     QueryInfo queryInfo,
                                                     int columnSize) {
            // Like export plus columnSize; the two import builds are the only paths that can set a
            // non-zero column size.
            return new QGIContextConfig(qgiChannelConfig, requestFlow, rowConverter, null, queryInfo, columnSize);
        }

        public QGIContextConfig buildMetadataConfig(String linkName,
                                                    String linkVersion,
                                                    QGIContext.RequestFlow requestFlow,
                                                    UserInfo userInfo,
                                                    QueryInfo queryInfo) {
            // The channel config is built before the flow is checked, so linkName and linkVersion
            // are stored in the shared builder even when the flow is then rejected.
            return getInitializeSessionConfig(configBuilder.buildMetadataConfig(linkName, linkVersion),
                                              requestFlow,
                                              userInfo,
                                              queryInfo);
        }

        public QGIContextConfig buildDataExecConfig(String uuid, String sessionConfigInfo, String[] initiatorNodes, QGIContext.RequestFlow requestFlow, UserInfo userInfo) {
            return getDataExecConfig(configBuilder.buildDataExecConfig(uuid, sessionConfigInfo, initiatorNodes),
                                     requestFlow,
                                     userInfo);
        }

        /**
         * Uses the channel builder's data-exec build, so uuid, session info and the node array are
         * set as in buildDataExecConfig. Only the fixed flow and the row converter differ, and no
         * flow check runs.
         */
        public QGIContextConfig buildSchemaDataExecConfig(String uuid, String sessionConfigInfo, String[] initiatorNodes, QGRowConverter rowConverter, UserInfo userInfo) {
            return getSchemaDataExecConfig(configBuilder.buildDataExecConfig(uuid, sessionConfigInfo, initiatorNodes),
                                           QGIContext.RequestFlow.SCHEMA_DATA_EXEC,
                                           rowConverter,
                                           userInfo);
        }

        public QGIContextConfig buildForeignQueryReqConfig(String linkName,
                                                           String linkVersion,
                                                           String[] initiatorNodes,
                                                           UserInfo userInfo,
                                                           QueryInfo queryInfo) {
            // Goes through getInitializeSessionConfig, so it succeeds only if
            // isInitializeSessionRequest accepts FOREIGN_QUERY_REQ; link name and version are then
            // checked in the constructor.
            return getInitializeSessionConfig(configBuilder.buildForeignQueryReqConfig(linkName, linkVersion, initiatorNodes),
                                              QGIContext.RequestFlow.FOREIGN_QUERY_REQ,
                                              userInfo,
                                              queryInfo);
        }

        public QGIContextConfig buildRemoteDataImportConfig(String uuid,
                                                            String sessionConfigInfo,
                                                            String remoteInitiatorNodes,
                                                            QGRowConverter rowConverter,
                                                            QueryInfo queryInfo,
                                                            int columnSize) {
            // Remote imports and exports pass their nodes as one string, kept in
            // remoteInitiatorNodes; the initiator-side builds below take no nodes.
            return getDataImportConfig(configBuilder.buildRemoteDataTransferConfig(uuid, sessionConfigInfo, remoteInitiatorNodes),
                                       QGIContext.RequestFlow.REMOTE_DATA_IMPORT,
                                       rowConverter,
                                       queryInfo,
                                       columnSize);
        }

        public QGIContextConfig buildRemoteDataExportConfig(String uuid,
                                                            String sessionConfigInfo,
                                                            String remoteInitiatorNodes,
                                                            QGRowConverter rowConverter,
                                                            QueryInfo queryInfo) {
            return getDataExportConfig(configBuilder.buildRemoteDataTransferConfig(uuid, sessionConfigInfo, remoteInitiatorNodes),
                                       QGIContext.RequestFlow.REMOTE_DATA_EXPORT,
                                       rowConverter,
                                       queryInfo);
        }

        public QGIContextConfig buildInitDataImportConfig(String uuid,
                                                          String sessionConfigInfo,
                                                          QGRowConverter rowConverter,
                                                          QueryInfo queryInfo,
                                                          int columnSize) {
            // Leaves remoteInitiatorNodes untouched, so a value from an earlier remote build on
            // this builder is still present.
            return getDataImportConfig(configBuilder.buildInitDataTransferConfig(uuid, sessionConfigInfo),
                                       QGIContext.RequestFlow.INITIATOR_DATA_IMPORT,
                                       rowConverter,
                                       queryInfo,
                                       columnSize);
        }

        public QGIContextConfig buildInitDataExportConfig(String uuid,
                                                          String sessionConfigInfo,
                                                          QGRowConverter rowConverter,
                                                          QueryInfo queryInfo) {
            return getDataExportConfig(configBuilder.buildInitDataTransferConfig(uuid, sessionConfigInfo),
                                       QGIContext.RequestFlow.INITIATOR_DATA_EXPORT,
                                       rowConverter,
                                       queryInfo);
        }

        /**
         * Fixes the flow to EXPORT_DATA_EXEC with no user info, query info or converter, and skips
         * the helper checks that the other builds run.
         */
        public QGIContextConfig build(String uuid, String sessionConfigInfo) {
            return new QGIContextConfig(configBuilder.build(uuid, sessionConfigInfo),
                                        QGIContext.RequestFlow.EXPORT_DATA_EXEC,
                                        null, null, null, 0);
        }

        // Optional configurations
        public QGIContextConfigBuilder addNodeId(String nodeId) {
            // The channel builder's add* returns itself, so this assignment keeps the same object;
            // the value then applies to every later build from this builder.
            this.configBuilder = this.configBuilder.addNodeId(nodeId);
            return this;
        }

        public QGIContextConfigBuilder addMapperId(String mapperId) {
            this.configBuilder = this.configBuilder.addMapperId(mapperId);
            return this;
        }

        public QGIContextConfigBuilder addUserName(String userName) {
            this.configBuilder = this.configBuilder.addUserName(userName);
            return this;
        }

        public QGIContextConfigBuilder addUserQuery(String userQuery) {
            this.configBuilder = this.configBuilder.addUserQuery(userQuery);
            return this;
        }
    }
}
