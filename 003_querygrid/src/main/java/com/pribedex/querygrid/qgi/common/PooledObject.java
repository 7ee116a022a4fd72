/*
 * Wraps a pooled object in a small lifecycle. allocate moves it from IDLE to ALLOCATED, and
 * deallocate moves it back while stamping the return time and session flag. invalid sets INVALID
 * from any state, and neither allocate nor deallocate leaves INVALID. State changes are
 * synchronized, while the return time is volatile so getIdleTimeMillis can read it without the
 * lock.
 */
package com.pribedex.querygrid.qgi.common;

public class PooledObject<T> {
    private final T object;
    private PooledObjectStatus state = PooledObjectStatus.IDLE;
    private final long createTime = System.currentTimeMillis();
    /**
     * Starts at createTime, so an object never lent out counts as idle since creation: created at
     * 1000 ms and read at 1500 ms gives 500.
     */
    private volatile long lastReturnTime = createTime;
    private volatile boolean markedForSession = false;

    public PooledObject(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    /**
     * get the time the object has been idle since last return to pool
     * @return the idle time
     */
    public long getIdleTimeMillis() {
        long idleTime = System.currentTimeMillis() - lastReturnTime;
        // Clamped to zero if the system clock has moved back.
        return idleTime >= 0 ? idleTime : 0;
    }

    public synchronized boolean allocate() {
        if (state == PooledObjectStatus.IDLE) {
            state = PooledObjectStatus.ALLOCATED;
            return true;
        }
        return false;
    }

    /**
     * release the object
     */
    public synchronized boolean deallocate(boolean markedForSession) {
        if (state == PooledObjectStatus.ALLOCATED) {
            state = PooledObjectStatus.IDLE;
            lastReturnTime = System.currentTimeMillis();
            // The session flag changes only on a successful return from ALLOCATED.
            this.markedForSession = markedForSession;
            return true;
        }
        return false;
    }

    public synchronized boolean invalid() {
        state = PooledObjectStatus.INVALID;
        return true;
    }

    public synchronized PooledObjectStatus getState() {
        return state;
    }

    public synchronized boolean isMarkedForSession(){return markedForSession;}

    @Override
    public String toString() {
        // hashCode() here is this wrapper's, not the wrapped object's.
        return new StringBuilder()
                .append("(object hash code:").append(hashCode())
                .append(" State: ").append(state)
                .append(" createTime: ").append(createTime)
                .append(" lastReturnTime: ").append(lastReturnTime)
                .append(" ForSession: ").append(markedForSession)
                .append(")").toString();
    }
}
