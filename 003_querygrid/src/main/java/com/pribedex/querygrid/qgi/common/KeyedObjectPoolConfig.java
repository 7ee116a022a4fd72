/*
 * Holds pool limits with their defaults: idle limits in milliseconds, eviction period and maximum
 * wait in minutes, and maxTotal as a count. KeyedObjectPool fills it from its config map and
 * converts seconds to milliseconds, though maxWaitMin has no config key there and changes only
 * through setMaxWaitMin.
 */
package com.pribedex.querygrid.qgi.common;

public class KeyedObjectPoolConfig {

    private long maxIdleTimeMillis = 24 * 60 * 60 * 1000L; //24 hours by default
    private long sessionObjectMaxIdleTimeMillis = 1 * 60 * 60 * 1000L; //1 hours by default
    /**
     * Read once when the eviction task is scheduled, so setting it later has no effect on a
     * running pool.
     */
    private long evictPeriodMin = 30; //30 minutes by default
    /**
     * Pool-wide cap summed over every key; zero or less disables it.
     */
    private int maxTotal = 100;
    /**
     * Minutes a borrower waits for an idle object once the cap is reached.
     */
    private long maxWaitMin = 5;

    public long getMaxIdleTimeMillis() {
        return maxIdleTimeMillis;
    }
    
    public void setMaxIdleTimeMillis(long maxIdleTimeMillis) {
        this.maxIdleTimeMillis = maxIdleTimeMillis;
    }

    public long getSessionObjectMaxIdleTimeMillis(){
        return sessionObjectMaxIdleTimeMillis;
    }

    public void setSessionObjectMaxIdleTimeMillis(long sessionObjectMaxIdleTimeMillis){
        this.sessionObjectMaxIdleTimeMillis = sessionObjectMaxIdleTimeMillis;
    }

    public long getEvictPeriodMin() {
        return evictPeriodMin;
    }

    public void setEvictPeriodMin(long evictPeriodMin) {
        this.evictPeriodMin = evictPeriodMin;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public long getMaxWaitMin() {
        return maxWaitMin;
    }

    public void setMaxWaitMin(long maxWaitMin) {
        this.maxWaitMin = maxWaitMin;
    }

    @Override
    public String toString() {
        return "KeyedObjectPoolConfig{" +
                "maximum idle time of connection object=" + maxIdleTimeMillis +
                ", maximum idle time of session connection object=" + sessionObjectMaxIdleTimeMillis +
                ", evict period (Min)=" + evictPeriodMin +
                ", connection pool size=" + maxTotal +
                ", maximum wait time (Min)=" + maxWaitMin +
                '}';
    }
}
