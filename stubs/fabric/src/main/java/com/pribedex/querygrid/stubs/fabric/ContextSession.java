/*
 * Stand-in code: what the fabric (the node daemon, not in this code) does with one initiator context channel.
 * It answers SessionInfoReq itself (uuid, configuration string and debug flag of the link) and answers the
 * preamble (TargetHostInfo, TargetNodesInfo) with Success, keeping it (with the error of the uuid's data exec
 * if that has failed: a data-transfer channel that comes late). On MetadataReq or DataExecReq it opens
 * a channel to the driver, sends it the kept preamble (TargetHostInfo with configId filled in), drops the
 * driver's Success replies, forwards the request, and from then on relays both ways (Commit, Error, Abort to
 * the driver; responses back), answering the driver's ConfigReq from the link's configuration. On ImportReq
 * or ExportReq the channel becomes a data-transfer channel of the uuid's data flow (DataFlows): a producer's
 * DataMsgs go to the flow and its EofReq is answered here; a consumer's EofResp is dropped. An Error or Abort on
 * a data exec (either way) or from a data-transfer channel fails the flow. The fabric never closes a context
 * channel first: on failure it sends one Error and waits for the context to close.
 */
package com.pribedex.querygrid.stubs.fabric;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannel;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelServerClientSocket;
import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.sharedmemory.ShmRuntimeException;
import com.pribedex.querygrid.commons.udsmessages.FabricSectionAccess;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgConfigReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgConfigResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgEofResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgList;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSessionInfoReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSessionInfoResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSuccess;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgTargetNodesInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfoResp;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetNodesInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

final class ContextSession implements Runnable {
    static final int POLL_MS = 1000;
    /** Longest wait for the driver's answer to a preamble message (it may ask for its configuration first). */
    static final int DRIVER_PREAMBLE_TIMEOUT_MS = 120000;

    private static final Logger LOG = LoggerFactory.getLogger(ContextSession.class);

    private final Fabric fabric;
    final Link client;
    volatile String uuid;
    private UDSSectionTargetHostInfo hostInfo;
    private String nodesUuid;
    private UDSSectionTargetNodesInfo nodesInfo;
    private volatile Link driver;
    private volatile boolean errorSent;
    /** A channel that sent a DataExecReq. */
    private boolean dataExec;
    /** Data-transfer channels: the uuid's flow, the side, and a producer's run of buffers not yet complete. */
    volatile DataFlows.Flow flow;
    volatile boolean producer;
    DataFlows.Run run = new DataFlows.Run();

    ContextSession(Fabric fabric, Link client) {
        this.fabric = fabric;
        this.client = client;
    }

    @Override
    public void run() {
        try {
            while (!stopping()) {
                ShmData rb;
                try {
                    rb = client.read(POLL_MS);
                } catch (ShmRuntimeException e) {
                    break; // the context closed its channel
                }
                if (rb == null) {
                    continue;
                }
                try {
                    handle(rb);
                } catch (Exception e) {
                    LOG.warn("context {}: {}", uuid, e.toString());
                    client.release();
                    fail(e.toString());
                }
            }
        } finally {
            Link d = driver;
            if (d != null) {
                d.stop();
            }
            if (flow != null) {
                fabric.flows.end(this, true);
            }
            fabric.unregister(client);
        }
    }

    boolean stopping() {
        return fabric.stopping() || client.stopRequested();
    }

    private void handle(ShmData rb) throws Exception {
        byte type = UDSMsgData.discoverType(rb);
        switch (type) {
            case UDSMsgList.QGC_SESSION_REQ:
                openSession(rb);
                break;
            case UDSMsgList.QGC_TARGET_HOSTINFO_MSG: {
                UDSMsgTargetHostInfo msg = new UDSMsgTargetHostInfo(rb);
                uuid = msg.getUUID();
                hostInfo = msg.getTargetHost();
                client.release();
                accept();
                break;
            }
            case UDSMsgList.QGC_TARGET_NODESINFO_MSG: {
                UDSMsgTargetNodesInfo msg = new UDSMsgTargetNodesInfo(rb);
                nodesUuid = msg.getUUID();
                nodesInfo = msg.getTargetNodes();
                if (uuid == null) {
                    uuid = nodesUuid;
                }
                client.release();
                accept();
                break;
            }
            case UDSMsgList.QGC_META_REQ:
            case UDSMsgList.QGC_DATAEXEC_REQ:
                dataExec = type == UDSMsgList.QGC_DATAEXEC_REQ;
                try {
                    openDriver(rb);
                } finally {
                    client.release();
                }
                break;
            case UDSMsgList.QGC_IMPORT_REQ:
            case UDSMsgList.QGC_EXPORT_REQ:
                client.release();
                if (uuid == null) {
                    fail("data transfer request before TargetHostInfo or TargetNodesInfo");
                } else {
                    fabric.flows.join(this, type == UDSMsgList.QGC_EXPORT_REQ);
                }
                break;
            case UDSMsgList.QGC_DATA_MSG:
                try {
                    if (flow != null && producer) {
                        fabric.flows.data(this, rb);
                    }
                } finally {
                    client.release();
                }
                break;
            case UDSMsgList.QGC_EOF_REQ:
                client.release();
                if (flow != null && producer) {
                    fabric.flows.end(this, false);
                    client.send(wb -> new UDSMsgEofResp(wb, 0));
                }
                break;
            case UDSMsgList.QGC_EOF_RESP:
                client.release(); // a consumer's answer to the end of data
                break;
            default: {
                // Commit, Error, Abort: to the driver of this request; an Error or Abort of a data exec or of a
                // data-transfer channel fails the data flow, the Commit of an export closes it
                if ((dataExec || flow != null) && (type == UDSMsgList.QGC_ERROR_MSG || type == UDSMsgList.QGC_ABORT_MSG)) {
                    fabric.flows.fail(uuid, Link.copy(rb), this);
                }
                Link d = driver;
                if (d != null && !d.isClosed()) {
                    d.forward(rb);
                } else if (flow == null) {
                    LOG.info("context {}: message type {} dropped", uuid, type);
                }
                if (type == UDSMsgList.QGC_COMMIT_MSG && dataExec) {
                    fabric.flows.close(uuid);
                }
                client.release();
            }
        }
    }

    /** Answers a preamble message: Success, or the error of the uuid's failed data exec (a late data channel). */
    private void accept() {
        Consumer<ShmData> failure = fabric.flows.failure(uuid);
        errorSent |= failure != null;
        client.send(failure != null ? failure : wb -> new UDSMsgSuccess(wb, 0));
    }

    private void openSession(ShmData rb) {
        String link = FabricSectionAccess.sessionInfo(new UDSMsgSessionInfoReq(rb)).getLinkName();
        client.release();
        if (!fabric.config.hasLink(link)) {
            fail("unknown link '" + link + "'");
            return;
        }
        uuid = UUID.randomUUID().toString();
        UDSSectionSessionInfoResp resp = new UDSSectionSessionInfoResp(
                fabric.config.debugFlag(link), fabric.config.configurationString(link));
        String sessionUuid = uuid;
        client.send(wb -> new UDSMsgSessionInfoResp(wb, sessionUuid, resp));
        LOG.info("session {} on link {}", sessionUuid, link);
    }

    private void openDriver(ShmData request) {
        if (hostInfo == null) {
            fail("request before TargetHostInfo");
            return;
        }
        String configStr = hostInfo.getConfigurationStr();
        String link = fabric.config.linkOf(configStr);
        if (link == null) {
            fail("no link has the configuration '" + configStr + "'");
            return;
        }
        if (configStr == null) {
            configStr = fabric.config.configurationString(link);
        }
        ShmChannelServerClientSocket registration = fabric.driverFor(link);
        ShmChannel channel = registration == null ? null : registration.openNewChannel();
        if (channel == null) {
            fail("driver '" + fabric.config.driver(link) + "' of link '" + link + "' is not connected");
            return;
        }
        Link d = fabric.register(new Link("driver", channel));
        try {
            UDSSectionTargetHostInfo host = new UDSSectionTargetHostInfo(configStr, fabric.config.configId(link),
                    hostInfo.getDebugLevel(), hostInfo.getSHMBufferSz());
            String hostUuid = uuid;
            d.send(wb -> new UDSMsgTargetHostInfo(wb, hostUuid, host));
            boolean accepted = driverAccepted(d, link);
            if (accepted && nodesInfo != null) {
                d.send(wb -> new UDSMsgTargetNodesInfo(wb, nodesUuid, nodesInfo));
                accepted = driverAccepted(d, link);
            }
            if (accepted) {
                d.forward(request);
            } else {
                fabric.unregister(d);
                return;
            }
        } catch (RuntimeException e) {
            fabric.unregister(d);
            throw e;
        }
        driver = d;
        Fabric.daemon("fabric-driver", () -> relayDriver(d, link));
    }

    /** Reads the driver's reply to a preamble message: true on Success; an Error or Abort goes to the context. */
    private boolean driverAccepted(Link d, String link) {
        ShmData r;
        try {
            r = readDriver(d, link, DRIVER_PREAMBLE_TIMEOUT_MS);
        } catch (ShmRuntimeException e) {
            fail("the driver closed its channel");
            return false;
        }
        if (r == null) {
            fail("the driver did not answer within " + DRIVER_PREAMBLE_TIMEOUT_MS + " ms");
            return false;
        }
        byte type = UDSMsgData.discoverType(r);
        if (type == UDSMsgList.QGC_SUCCESS_MSG) {
            d.release();
            return true;
        }
        if (type == UDSMsgList.QGC_ERROR_MSG || type == UDSMsgList.QGC_ABORT_MSG) {
            errorSent = true;
            Consumer<ShmData> error = Link.copy(r);
            client.send(error);
            dataExecFailed(error);
        } else {
            fail("the driver answered with message type " + type);
        }
        d.release();
        return false;
    }

    /** Next driver message other than ConfigReq, which is answered here; null after timeoutMs. */
    private ShmData readDriver(Link d, String link, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            ShmData r = d.read(Math.min(POLL_MS, timeoutMs));
            if (r == null) {
                continue;
            }
            if (UDSMsgData.discoverType(r) != UDSMsgList.QGC_CONFIG_REQ) {
                return r;
            }
            String configId = new UDSMsgConfigReq(r).getConfigID();
            d.release();
            String configLink = fabric.config.linkOf(configId);
            Map<String, String> props = fabric.config.connectorProperties(configLink != null ? configLink : link);
            d.send(wb -> new UDSMsgConfigResp(wb, configId, props));
        } while (System.currentTimeMillis() < end && !d.stopRequested());
        return null;
    }

    /** Driver to context, until the driver closes its channel or the context has gone. */
    private void relayDriver(Link d, String link) {
        boolean finalSeen = false;
        try {
            while (!d.stopRequested() && !fabric.stopping()) {
                ShmData r;
                try {
                    r = readDriver(d, link, POLL_MS);
                } catch (ShmRuntimeException e) {
                    break; // the driver closed its channel
                }
                if (r == null) {
                    continue;
                }
                byte type = UDSMsgData.discoverType(r);
                boolean last = type == UDSMsgList.QGC_ERROR_MSG || type == UDSMsgList.QGC_ABORT_MSG
                        || type == UDSMsgList.QGC_META_RESP && !new UDSMsgMetadataResp(r).getContinuationFlag()
                        || type == UDSMsgList.QGC_DATAEXEC_RESP && !new UDSMsgDataExecResp(r).getContinuationFlag();
                Consumer<ShmData> message = Link.copy(r);
                d.release();
                client.send(message);
                if (last) {
                    finalSeen = true;
                    if (type == UDSMsgList.QGC_DATAEXEC_RESP) {
                        fabric.flows.close(uuid);
                    } else if (type != UDSMsgList.QGC_META_RESP) {
                        dataExecFailed(message);
                    }
                }
            }
            if (!finalSeen && !d.stopRequested() && !fabric.stopping()) {
                fail("the driver closed its channel before its final response");
            }
        } catch (Exception e) {
            LOG.warn("driver relay {}: {}", uuid, e.toString());
            fail(e.toString());
        } finally {
            fabric.unregister(d);
        }
    }

    /** The data exec of this channel ended in error: its data flow fails. */
    private void dataExecFailed(Consumer<ShmData> error) {
        if (dataExec) {
            fabric.flows.fail(uuid, error, this);
        }
    }

    /** Sends the context one Error (only the first failure is told); the context then closes its channel. */
    private synchronized void fail(String message) {
        if (errorSent) {
            return;
        }
        errorSent = true;
        LOG.warn("context {}: {}", uuid, message);
        try {
            client.sendError(uuid, message);
        } catch (RuntimeException e) {
            LOG.info("context {}: error not sent: {}", uuid, e.toString());
        }
        dataExecFailed(Link.error(uuid, message));
    }
}
