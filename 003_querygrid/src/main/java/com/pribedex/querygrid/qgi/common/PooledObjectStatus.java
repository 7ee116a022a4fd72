/*
 * Lifecycle states of a PooledObject: free, lent out, or discarded.
 */
package com.pribedex.querygrid.qgi.common;

enum PooledObjectStatus {
    IDLE,
    ALLOCATED,
    INVALID
}
