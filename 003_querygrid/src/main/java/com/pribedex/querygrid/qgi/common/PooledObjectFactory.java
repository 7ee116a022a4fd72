package com.pribedex.querygrid.qgi.common;

import java.sql.SQLException;

/**
 * Every operation throws UnsupportedOperationException unless a subclass overrides it.
 */
public abstract class PooledObjectFactory<T> {
    /**
     * create the real object
     */
    public PooledObject<T> createPooledObject(QueryRequest request) throws Exception {
        throw new UnsupportedOperationException("createPooledObject is not supported");
    }

    /**
     * destroy object and all its resources
     */
    public void destroyPooledObject(PooledObject<T> object) throws Exception {
        throw new UnsupportedOperationException("destroyPooledObject is not supported");
    }

    /**
     * get object key when no query request is passed
     */
    public String getObjectKey() {
        // The keyless variant returns an empty key by default rather than throwing.
        return "";
    }

    public String getObjectKey(QueryRequest request) throws SQLException {
        throw new UnsupportedOperationException("getObjectKey is not supported");
    }

    /**
     * Validate the pooled object
     */
    public Boolean validPooledObject(PooledObject<T> object) throws SQLException {
        throw new UnsupportedOperationException("validPooledObject is not supported");
    }

    /**
     * Validate the pooled object
     */
    public Boolean validPooledObject(PooledObject<T> object, KeyedObjectValidator<T> validator) throws SQLException {
        throw new UnsupportedOperationException("validPooledObject with validator is not supported");
    }
}
