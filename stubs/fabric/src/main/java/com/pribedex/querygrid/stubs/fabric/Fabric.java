/*
 * Stand-in code for the fabric (the node daemon, not in this code): listens in a channel directory through the
 * project's ShmChannelServerSocket, keeps the drivers' reverse sockets (ShmChannelServerClientSocket), serves
 * every initiator context channel with a ContextSession, carries the data flows (DataFlows) and ticks the heartbeat
 * of every channel it holds. It computes nothing beyond that routing and the answers from its FabricConfig.
 */
package com.pribedex.querygrid.stubs.fabric;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannel;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelServerClientSocket;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelServerSocket;
import com.pribedex.querygrid.qgi.internal.JNILoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Fabric implements AutoCloseable {
    static final String VERSION = "qg-fabric-stub 1.0";
    /** Heartbeat period: the driver expects a fabric tick well within its heartbeat interval. */
    static final int TICK_MS = 500;
    static final int ACCEPT_POLL_MS = 100;
    static final String SHM_DIR_PROPERTY = "qg.shm.dir";

    private static final Logger LOG = LoggerFactory.getLogger(Fabric.class);

    final FabricConfig config;
    final DataFlows flows = new DataFlows();
    private final ShmChannelServerSocket server;
    private final List<ShmChannelServerClientSocket> drivers = new ArrayList<>();
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean stopping;

    private Fabric(Path dir, FabricConfig config) throws Exception {
        this.config = config;
        JNILoader.loadJNI();
        // the native server socket takes its directory from this property
        System.setProperty(SHM_DIR_PROPERTY, dir.toString());
        server = new ShmChannelServerSocket(VERSION);
        server.initializeDirs();
        server.open();
        LOG.info("fabric listening on {}", server.getSocketName());
        threads.add(daemon("fabric-accept", this::acceptLoop));
        threads.add(daemon("fabric-tick", this::tickLoop));
    }

    /** Starts a fabric on the channel directory dir, serving the links of config. */
    public static Fabric start(Path dir, Path configFile) throws Exception {
        return new Fabric(dir, FabricConfig.load(configFile));
    }

    /** The configuration string (8 ids) that sessions on link get. */
    public String configurationString(String link) {
        return config.configurationString(link);
    }

    boolean stopping() {
        return stopping;
    }

    private void acceptLoop() {
        while (!stopping) {
            try {
                ShmChannel channel = server.acceptConnectionTimed(ACCEPT_POLL_MS);
                if (channel != null) {
                    Link client = register(new Link("context", channel));
                    daemon("fabric-context", new ContextSession(this, client));
                }
                ShmChannelServerClientSocket driver = server.acceptReverseConnectionTimed(ACCEPT_POLL_MS);
                if (driver != null) {
                    synchronized (drivers) {
                        drivers.add(driver);
                    }
                    LOG.info("driver registered");
                }
            } catch (Throwable t) {
                LOG.warn("accept failed", t);
            }
        }
    }

    /**
     * The newest registered driver that is still connected. The server-side channel API does not say which
     * driver name registered, so the link's "driver" key only names it in messages.
     */
    ShmChannelServerClientSocket driverFor(String link) {
        synchronized (drivers) {
            drivers.removeIf(d -> !d.isOpen());
            return drivers.isEmpty() ? null : drivers.get(drivers.size() - 1);
        }
    }

    Link register(Link link) {
        links.add(link);
        return link;
    }

    void unregister(Link link) {
        links.remove(link);
        link.close();
    }

    private void tickLoop() {
        while (!stopping) {
            for (Link link : links) {
                try {
                    link.tick();
                } catch (Throwable t) {
                    LOG.debug("tick on {} failed", link.name, t);
                }
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static Thread daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Stops accepting and asks every session to end; open channels are closed by their sessions. */
    @Override
    public void close() throws Exception {
        stopping = true;
        for (Thread t : threads) {
            t.join(5000);
        }
        for (Link link : links) {
            link.stop();
        }
        server.close();
        synchronized (drivers) {
            for (ShmChannelServerClientSocket d : drivers) {
                d.close();
            }
            drivers.clear();
        }
    }
}
