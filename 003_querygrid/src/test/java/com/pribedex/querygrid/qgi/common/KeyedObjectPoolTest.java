/*
 * Drives a KeyedObjectPool whose factory, on its second object creation, runs the return of the
 * first session-bound object on another thread, then checks that a plain return and borrow reuse
 * the same object.
 */
package com.pribedex.querygrid.qgi.common;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyedObjectPoolTest {

    /**
     * A session's first return moves the key's last object to the session key while another
     * borrow under that key is creating its object.
     */
    @Test
    void aReturnThatEmptiesAKeyDuringAnotherBorrowKeepsThatBorrowsObjectPooled(@TempDir Path logs) throws Exception {
        QueryRequest session = new QueryRequest();
        session.setSessionProperties(Map.of("ConnectionCacheID", "s1", "ConnectionCacheFirstAccess", "true"));
        Object[] first = new Object[1];
        // Single-element arrays let the anonymous factory reach the pool and first object, which
        // are assigned only after it is built.
        KeyedObjectPool<String, Object, PooledObjectFactory<Object>>[] pool = new KeyedObjectPool[1];
        pool[0] = new KeyedObjectPool<>(new PooledObjectFactory<Object>() {
            @Override
            public PooledObject<Object> createPooledObject(QueryRequest request) throws Exception {
                // first[0] is still null during the session borrow, so only the later borrow
                // triggers the concurrent return.
                if (first[0] != null) {
                    Thread other = new Thread(() -> {
                        try {
                            pool[0].returnPooledObject(first[0], session, false);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    other.start();
                    // Joining makes the return finish before this creation returns, so the
                    // interleaving is fixed rather than timing-dependent.
                    other.join();
                }
                return new PooledObject<>(new Object());
            }

            @Override
            public String getObjectKey(QueryRequest request) {
                return "jdbc";
            }
        }, Map.of("logfilePath", logs.toString(), "connectorPath", "test."));

        first[0] = pool[0].borrowPooledObject(session, false);
        Object second = pool[0].borrowPooledObject(false);
        pool[0].returnPooledObject(second, false);
        // Passes only when this borrow hands back second rather than creating a new object.
        assertSame(second, pool[0].borrowPooledObject(false));
    }
}
