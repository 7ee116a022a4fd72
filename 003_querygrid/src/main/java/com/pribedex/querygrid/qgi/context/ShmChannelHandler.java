/*
 * Wraps one shared-memory channel and the client directory that opened it, forwarding nearly every
 * call to the channel so callers depend on this class rather than on ShmChannel directly. Both
 * fields stay null until openNewChannel runs or the protected constructor supplies them, and most
 * methods use the channel without a null check, so opening must come first. close releases the
 * channel and then the client, and wouldAcquireReadBufferSucceed is the one query that tolerates a
 * missing or closed channel.
 */
package com.pribedex.querygrid.qgi.context;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannel;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelClientDir;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelDirParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Most functions mimic those of ShmChannel
 */

public class ShmChannelHandler implements AutoCloseable {

    private ShmChannel shmChannel;
    private ShmChannelClientDir client;


    /**
     * Leaves both fields null, so isNull returns true until openNewChannel succeeds.
     */
    public ShmChannelHandler() {
    }

    /**
     * Accepts a channel and client directory that are already set up, so openNewChannel does not
     * need to run.
     */
    protected ShmChannelHandler(ShmChannel shmChannel, ShmChannelClientDir shmChannelClientDir) {
        this.shmChannel = shmChannel;
        this.client = shmChannelClientDir;
    }


    /**
     * Builds the client directory first and then asks it for a new channel. If that returns null,
     * requireNonNull throws NullPointerException before the assignment, so shmChannel keeps its
     * earlier value while client already points to the new directory.
     */
    public void openNewChannel (String clientName, ShmChannelParams shmChannelParams, ShmChannelDirParams shmChannelDirParams) {
        client  = Objects.requireNonNull(new ShmChannelClientDir(clientName, shmChannelParams, shmChannelDirParams), "Fabric not reachable");
        shmChannel = Objects.requireNonNull(client.openNewChannel(), "Fabric not reachable");
    }

    public boolean isNull() {
        return shmChannel == null;
    }

    public void abort() {
        shmChannel.abort();
    }

    public byte acquireReadAckBufferCodeOnly() {
        return shmChannel.acquireReadAckBufferCodeOnly();
    }

    public Byte acquireReadAckBufferCodeOnlyTimed(int timeoutMS) {
        return shmChannel.acquireReadAckBufferCodeOnlyTimed(timeoutMS);
    }

    public Byte tryAcquireWriteBufferWAcquireReadOnErr (AtomicReference<ShmData> shmDataAtomicReference) {
        return shmChannel.tryAcquireWriteBufferWAcquireReadOnErr(shmDataAtomicReference);
    }

    public ShmData getReadBufPtr(int timeoutMS) throws QGIException {
        return shmChannel.acquireReadBufferTimed(timeoutMS);
    }

    /**
     * On a closed channel this throws QGIException with the close error from ContextErrors.
     * Otherwise it returns the byte code from the channel's timed acquire, passing readBufPtr and
     * timeoutMS through.
     */
    public byte getWriteBufPtr(AtomicReference<ShmData> readBufPtr, int timeoutMS) throws QGIException {
        if (shmChannel.isOpen()) {
            return shmChannel.acquireWriteBufferWReadAckReleaseTimedWAcquireReadOnErr((byte) 0, timeoutMS, readBufPtr);
        } else {
            throw new QGIException(ContextErrors.close.getErrorCode(), ContextErrors.close.getErrorMessage());
        }
    }

    public boolean checkOtherHeartbeat() {
        return shmChannel.checkOtherHeartbeat();
    }

    /**
     * The channel is closed before the client directory, and if the channel's close throws,
     * client.close is not reached.
     */
    @Override
    public void close() throws Exception {
        shmChannel.close();
        client.close();
    }

    public void commitWriteBuffer() {
        shmChannel.commitWriteBuffer();
    }

    public int getUnacknowledgedCommitsCounter() {
        return shmChannel.getUnacknowledgedCommitsCounter();
    }

    public boolean haveReadBuffer() {
        return shmChannel.haveReadBuffer();
    }

    public boolean isOpen() {
        return shmChannel.isOpen();
    }

    public void releaseReadAckBuffer() {
        shmChannel.releaseReadAckBuffer();
    }

    public void releaseReadBuffer() {
        shmChannel.releaseReadBuffer();
    }

    public void tickHeartbeat() {
        shmChannel.tickHeartbeat();
    }

    public ShmData tryAcquireWriteBuffer() {
        return shmChannel.tryAcquireWriteBuffer();
    }

    public boolean waitOtherAlive(int timeoutMS) {
        return shmChannel.waitOtherAlive(timeoutMS);
    }

    public ShmData tryAcquireReadBuffer() {
        return shmChannel.tryAcquireReadBuffer();
    }

    /**
     * Unlike the other forwarders, this returns false instead of throwing when no channel was
     * opened or the channel is closed, so it can be polled before or after the channel's lifetime.
     */
    public boolean wouldAcquireReadBufferSucceed() {
        if (shmChannel == null) {
            return false;
        }
        if (!shmChannel.isOpen()) {
            return false;
        }
        return shmChannel.wouldAcquireReadBufferSucceed();
    }

}
