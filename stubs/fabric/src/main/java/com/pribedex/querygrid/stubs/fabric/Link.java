/*
 * Stand-in code: one channel of the fabric (the node daemon, not in this code), to an initiator context or to
 * a driver, over the project's ShmChannel. Reads are polled; writes take a write buffer without taking peer
 * messages (the channel's slots keep at most N messages unacknowledged). Only the thread that reads a channel
 * closes it; other threads may write to it.
 */
package com.pribedex.querygrid.stubs.fabric;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannel;
import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgError;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

final class Link {
    /** Longest wait for a write buffer (for the ACK that frees a slot). */
    static final int WRITE_TIMEOUT_MS = 60000;
    /** Code of the errors the fabric itself sends. */
    static final int FABRIC_ERROR_CODE = 9000;

    final String name;
    private final ShmChannel channel;
    private final Object writeLock = new Object();
    private final Object stateLock = new Object();
    private volatile boolean closed;
    private volatile boolean stopRequested;

    Link(String name, ShmChannel channel) {
        this.name = name;
        this.channel = channel;
    }

    /** Next message, or null when none came within the timeout; ShmRuntimeException when the peer is gone. */
    ShmData read(int timeoutMs) {
        return channel.acquireReadBufferTimed(timeoutMs);
    }

    /** ACK of the message read last. */
    void release() {
        channel.releaseReadBuffer();
    }

    /** Builds one message into a write buffer of this channel and sends it. */
    void send(Consumer<ShmData> builder) {
        synchronized (writeLock) {
            if (closed) {
                throw new IllegalStateException(name + " is closed");
            }
            ShmData wb = channel.acquireWriteBufferWReadAckReleaseTimed(ShmChannel.ACK_CODE_SUCCESS, WRITE_TIMEOUT_MS);
            if (wb == null) {
                throw new IllegalStateException(name + ": no write buffer within " + WRITE_TIMEOUT_MS + " ms");
            }
            builder.accept(wb);
            channel.commitWriteBuffer();
        }
    }

    /** Sends an unchanged copy of a received message: header, sections and payload. */
    void forward(ShmData src) {
        send(copy(src));
    }

    /** A builder of an unchanged copy of a received message, usable after the message is released. */
    static Consumer<ShmData> copy(ShmData src) {
        byte[] control = bytes(src.getControlBuf());
        byte[] monitor = bytes(src.getMonitorBuf());
        byte[] data = bytes(src.getDataBuf());
        byte dataBufType = src.getDataBufType();
        return dst -> {
            dst.initializeShm(control.length, monitor.length, data.length, dataBufType);
            dst.getControlBuf().put(control);
            dst.getMonitorBuf().put(monitor);
            dst.getDataBuf().put(data);
        };
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.get(b);
        return b;
    }

    /** A builder of an Error that the fabric itself sends. */
    static Consumer<ShmData> error(String uuid, String message) {
        return wb -> new UDSMsgError(wb, uuid, FABRIC_ERROR_CODE, "fabric: " + message);
    }

    void sendError(String uuid, String message) {
        send(error(uuid, message));
    }

    void tick() {
        synchronized (stateLock) {
            if (!closed) {
                channel.tickHeartbeat();
            }
        }
    }

    /** Asks the reading thread of this channel to close it. */
    void stop() {
        stopRequested = true;
    }

    boolean stopRequested() {
        return stopRequested;
    }

    boolean isClosed() {
        return closed;
    }

    void close() {
        synchronized (writeLock) {
            synchronized (stateLock) {
                if (!closed) {
                    closed = true;
                    try {
                        channel.close();
                    } catch (Exception e) {
                        // the peer has gone already
                    }
                }
            }
        }
    }
}
