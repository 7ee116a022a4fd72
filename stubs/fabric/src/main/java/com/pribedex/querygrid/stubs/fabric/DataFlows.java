/*
 * Stand-in code: the fabric's (node daemon, not in this code) data flow of each query uuid, between any number of
 * producers (ExportReq: initiator export or remote export) and consumers (ImportReq: remote import or initiator
 * import). A producer's buffers are copied and acknowledged (it waits only while the queue is full); each run of
 * buffers up to one without the continuation flag (whole rows) goes to the flow's queue, which every consumer's
 * delivery thread takes from. A consumer gets its end of data (EofReq) once the flow is closed (the query's final
 * DataExecResp, or the Commit of an export), every producer has ended and the queue is empty. A failed data exec sends its error to every open
 * data-transfer context of the uuid, and to each that joins later.
 */
package com.pribedex.querygrid.stubs.fabric;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataMsg;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgEofReq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class DataFlows {
    /** Queued runs of a flow beyond which its producers wait for the consumers. */
    static final int MAX_QUEUED = 64;
    static final int WAIT_MS = 500;

    private static final Logger LOG = LoggerFactory.getLogger(DataFlows.class);

    private final Map<String, Flow> flows = new HashMap<>();

    /** One query's data: its open data-transfer contexts, the producers not yet ended and the queued runs. */
    static final class Flow {
        private final Set<ContextSession> members = new HashSet<>();
        private final Set<ContextSession> producers = new HashSet<>();
        private final Deque<Run> queue = new ArrayDeque<>();
        private boolean closed;
        private Consumer<ShmData> failure;
    }

    /** Buffers of one producer up to one without the continuation flag, with their totals. */
    static final class Run {
        final List<Consumer<ShmData>> buffers = new ArrayList<>();
        long bytes;
        long rows;
    }

    private Flow flow(String uuid) {
        return flows.computeIfAbsent(uuid, k -> new Flow());
    }

    /** The error of uuid's failed data exec; null if it has not failed. */
    synchronized Consumer<ShmData> failure(String uuid) {
        Flow f = flows.get(uuid);
        return f == null ? null : f.failure;
    }

    /** A data-transfer context s has sent its ImportReq (consumer) or ExportReq (producer). */
    void join(ContextSession s, boolean producer) {
        Consumer<ShmData> failure;
        synchronized (this) {
            s.flow = flow(s.uuid);
            s.producer = producer;
            failure = s.flow.failure;
            if (failure == null) {
                s.flow.members.add(s);
                if (producer) {
                    s.flow.producers.add(s);
                }
            }
        }
        if (failure != null) {
            tell(s, failure);
        } else if (!producer) {
            Fabric.daemon("fabric-deliver", () -> deliver(s));
        }
    }

    /** A DataMsg of producer s: copied; a complete run goes to the queue, waiting while the queue is full. */
    void data(ContextSession s, ShmData rb) throws InterruptedException {
        UDSMsgDataMsg msg = new UDSMsgDataMsg(rb);
        s.run.buffers.add(Link.copy(rb));
        s.run.bytes += msg.getTotalDataBytes();
        s.run.rows += msg.getTotalRows();
        if (msg.getContinuationFlag()) {
            return;
        }
        synchronized (this) {
            while (s.flow.queue.size() >= MAX_QUEUED && s.flow.failure == null && !s.stopping()) {
                wait(WAIT_MS);
            }
            if (s.flow.failure == null) {
                s.flow.queue.add(s.run);
                notifyAll();
            }
        }
        s.run = new Run();
    }

    /** Producer s has sent its EofReq, or a data-transfer context s has closed. */
    synchronized void end(ContextSession s, boolean leaving) {
        s.flow.producers.remove(s);
        if (leaving) {
            s.flow.members.remove(s);
        }
        notifyAll();
    }

    /** No more producers can come to uuid. */
    synchronized void close(String uuid) {
        flow(uuid).closed = true;
        notifyAll();
    }

    /** The data exec of uuid (or one of its data-transfer contexts, from) failed: every other context is told. */
    void fail(String uuid, Consumer<ShmData> error, ContextSession from) {
        List<ContextSession> open;
        synchronized (this) {
            Flow f = flow(uuid);
            if (f.failure != null) {
                return;
            }
            f.failure = error;
            f.queue.clear();
            open = new ArrayList<>(f.members);
            open.remove(from);
            notifyAll();
        }
        LOG.info("data flow {} failed, telling {} data-transfer contexts", uuid, open.size());
        for (ContextSession s : open) {
            tell(s, error);
        }
    }

    private static void tell(ContextSession s, Consumer<ShmData> error) {
        try {
            s.client.send(error);
        } catch (RuntimeException e) {
            LOG.info("context {}: error not sent: {}", s.uuid, e.toString());
        }
    }

    /** Consumer c's delivery: queued runs while there are any, then its end of data. */
    private void deliver(ContextSession c) {
        Flow f = c.flow;
        long bytes = 0;
        long rows = 0;
        try {
            while (true) {
                Run run;
                synchronized (this) {
                    while (f.queue.isEmpty() && !(f.closed && f.producers.isEmpty()) && f.failure == null
                            && f.members.contains(c) && !c.stopping()) {
                        wait(WAIT_MS);
                    }
                    if (f.failure != null || !f.members.contains(c) || c.stopping()) {
                        return;
                    }
                    run = f.queue.poll();
                    notifyAll();
                }
                if (run == null) {
                    break;
                }
                try {
                    for (Consumer<ShmData> buffer : run.buffers) {
                        c.client.send(buffer);
                    }
                } catch (RuntimeException e) {
                    synchronized (this) {
                        f.queue.addFirst(run); // for another consumer
                        notifyAll();
                    }
                    throw e;
                }
                bytes += run.bytes;
                rows += run.rows;
            }
            long totalBytes = bytes;
            long totalRows = rows;
            c.client.send(wb -> new UDSMsgEofReq(wb, totalBytes, totalRows));
        } catch (InterruptedException | RuntimeException e) {
            LOG.info("context {}: delivery ended: {}", c.uuid, e.toString());
        }
    }
}
