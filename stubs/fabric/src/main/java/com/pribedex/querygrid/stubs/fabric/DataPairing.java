/*
 * Stand-in code: the fabric's (node daemon, not in this code) pairing of the data-transfer channels of one
 * query. Per uuid, a producer (ExportReq: initiator export or remote export) is paired 1:1, first come first
 * served, with a consumer (ImportReq: remote import or initiator import). A consumer still without a producer
 * when the query's data exec has answered gets EofReq(0,0). No N:M fan-in or fan-out.
 */
package com.pribedex.querygrid.stubs.fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DataPairing {
    private final Map<String, List<ContextSession>> producers = new HashMap<>();
    private final Map<String, List<ContextSession>> consumers = new HashMap<>();
    private final Set<String> finishedExecs = new HashSet<>();

    void join(ContextSession s, boolean producer) {
        synchronized (this) {
            List<ContextSession> others = (producer ? consumers : producers).get(s.uuid);
            if (others != null && !others.isEmpty()) {
                ContextSession o = others.remove(0);
                s.partner = o;
                o.partner = s;
                notifyAll();
                return;
            }
            if (producer || !finishedExecs.contains(s.uuid)) {
                (producer ? producers : consumers).computeIfAbsent(s.uuid, k -> new ArrayList<>()).add(s);
                return;
            }
            s.endedEmpty = true;
        }
        s.endEmpty();
    }

    /** The final DataExecResp of uuid has passed: consumers without a producer get their end of data. */
    void execFinished(String uuid) {
        List<ContextSession> empty;
        synchronized (this) {
            finishedExecs.add(uuid);
            empty = consumers.remove(uuid);
            if (empty == null) {
                return;
            }
            for (ContextSession c : empty) {
                c.endedEmpty = true;
            }
            notifyAll();
        }
        for (ContextSession c : empty) {
            c.endEmpty();
        }
    }

    /** The partner of s, waiting while s has none; null when s ended without one or stops. */
    synchronized ContextSession awaitPartner(ContextSession s) throws InterruptedException {
        while (s.partner == null && !s.endedEmpty && !s.stopping()) {
            wait(500);
        }
        return s.partner;
    }

    synchronized void leave(ContextSession s) {
        if (s.uuid != null) {
            remove(producers, s);
            remove(consumers, s);
        }
    }

    private static void remove(Map<String, List<ContextSession>> waiting, ContextSession s) {
        List<ContextSession> list = waiting.get(s.uuid);
        if (list != null && list.remove(s) && list.isEmpty()) {
            waiting.remove(s.uuid);
        }
    }
}
