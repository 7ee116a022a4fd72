/*
 * Active and idle counts that KeyedObjectPool exposes through JMX.
 */
package com.pribedex.querygrid.qgi.common;

public interface KeyedObjectPoolMBean {

    int getActiveCount();
    int getIdleCount();
    
}
