/*
 * Pools reusable objects made by a PooledObjectFactory, grouped by key. Each key owns a queue
 * holding every object created under it and a blocking queue of the idle ones. Borrowing polls
 * that idle queue and validates what it gets, creates a new object while the total across all keys
 * is under maxTotal, and otherwise waits on the key's queue. Returning can move an object to
 * another key, which is how request session properties pin a connection to a cache ID. A
 * background task destroys objects idle too long, and an MBean exposes active and idle counts.
 */
package com.pribedex.querygrid.qgi.common;

import java.lang.management.ManagementFactory;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class KeyedObjectPool<K, T, F extends PooledObjectFactory<T>> implements KeyedObjectPoolMBean {

    private static final long SECONDS_TO_MILLISECONDS_MULTIPLIER = 1000;

    /**
     * Maps each key to its queue; queues are added lazily and dropped only when an object moves
     * away and leaves the old queue empty and unused.
     */
    private final ConcurrentHashMap<K, PooledObjectQueue<T>> poolMap = new ConcurrentHashMap<>();
    private final QGILogger log;
    private ScheduledExecutorService evictionExecutor;

    protected PooledObjectFactory<T> pooledObjectFactory;
    private KeyedObjectPoolConfig keyedObjectPoolConfig;

    public KeyedObjectPool(PooledObjectFactory<T> pooledObjectFactory, Map<String, String> config) {
        this.pooledObjectFactory = pooledObjectFactory;
        this.keyedObjectPoolConfig = new KeyedObjectPoolConfig();

        String connectorName = config.get("connectorName");
        if(connectorName == null || connectorName.isEmpty()){
            connectorName = "connectionPool";
        }
        this.log = QGILogger.getRCLogger(KeyedObjectPool.class, connectorName, config);

        setPoolConfig(config);

        // Must follow setPoolConfig, since the eviction period is read once here; an
        // evictPeriodMin of zero or less makes scheduleAtFixedRate throw IllegalArgumentException
        // out of the constructor.
        startEviction();

        try{
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // The name is fixed, so a second pool in the same JVM fails to register; that failure,
            // like any other here, is only logged.
            ObjectName name = new ObjectName( "pool", "PooledObject", "keyedObjectPool");
            mbs.registerMBean(this, name);
        } catch (Exception e){
            log.debug("MBean registration failed: ",e);
        }
    }

    private void setPoolConfig(Map<String, String> config) {
        //read from the config
        String connMaxIdleSecondsStr = config.get("connectionMaxIdleTime");
        if(connMaxIdleSecondsStr != null && !connMaxIdleSecondsStr.isEmpty()) {
            // Config values are in seconds and stored in milliseconds, so 600 becomes 600,000; a
            // non-numeric value throws NumberFormatException out of the constructor.
            long connMaxIdleMillis = Long.parseLong(connMaxIdleSecondsStr) * SECONDS_TO_MILLISECONDS_MULTIPLIER;
            keyedObjectPoolConfig.setMaxIdleTimeMillis(connMaxIdleMillis);
        }

        String sessionConnMaxIdleSecondsStr = config.get("sessionConnectionMaxIdleTime");
        if(sessionConnMaxIdleSecondsStr != null && !sessionConnMaxIdleSecondsStr.isEmpty()) {
            long sessionConnMaxIdleMillis = Long.parseLong(sessionConnMaxIdleSecondsStr) * SECONDS_TO_MILLISECONDS_MULTIPLIER;
            keyedObjectPoolConfig.setSessionObjectMaxIdleTimeMillis(sessionConnMaxIdleMillis);
        }

        String connectionPoolSizeStr = config.get("connectionPoolSize");
        if(connectionPoolSizeStr != null && !connectionPoolSizeStr.isEmpty()) {
            // Becomes maxTotal, the cap summed over all keys; zero or less turns the cap off when
            // borrowing.
            int connectionPoolSize = Integer.parseInt(connectionPoolSizeStr);
            keyedObjectPoolConfig.setMaxTotal(connectionPoolSize);
        }

        String evictPeriodMinStr = config.get("evictPeriodMin");
        if(evictPeriodMinStr != null && !evictPeriodMinStr.isEmpty()) {
            int evictPeriodMin = Integer.parseInt(evictPeriodMinStr);
            keyedObjectPoolConfig.setEvictPeriodMin(evictPeriodMin);
        }

        log.debug("KeyedObjectPoolConfig: {}", keyedObjectPoolConfig);
    }

    /**
     * Borrow a pooled object from the pool. 
     */
    public T borrowPooledObject(K key, QueryRequest request, boolean validateObject, KeyedObjectValidator<T> keyedObjectValidator) throws SQLException {
        PooledObject<T> p = null;

        // Creates the key's queue on first use, so createObject can look the key up and find it.
        // The queue counts this borrower until the borrow ends, so a return that empties it does
        // not drop it from poolMap meanwhile.
        PooledObjectQueue<T> pool;
        synchronized (poolMap){
            pool = poolMap.computeIfAbsent(key, k -> new PooledObjectQueue<>());
            pool.borrowers++;
        }

        final LinkedBlockingQueue<PooledObject<T>> idleObjects = pool.getIdleObjects();
        final Map<IdentityWrapper<T>, PooledObject<T>> allObjects = pool.getAllObjects();

        try {
            // Drains idle objects until one passes validation; failing ones are destroyed and
            // dropped from allObjects inside validateObjectFromQueue.
            while (idleObjects.iterator().hasNext()) {
                p = idleObjects.poll();
                // Another borrower may have emptied the queue between hasNext and poll.
                if (p == null) {
                    log.debug("Polled null.");
                    continue;
                }
                p = validateObjectFromQueue(p, allObjects, keyedObjectValidator, validateObject);
                if (p != null){
                    break;
                }
            }

            // Runs until an object in IDLE state is in hand, creating one when under the cap or
            // otherwise waiting for a return to this key.
            while (p == null || p.getState() != PooledObjectStatus.IDLE) {
                int maxTotal = this.keyedObjectPoolConfig.getMaxTotal();
                // getTotalCount counts every key's objects, idle or borrowed; with the default cap
                // of 100 and 100 objects held, this borrower waits instead of creating.
                if (maxTotal <= 0 || getTotalCount() < maxTotal) {
                    p = createObject(key, request);
                    log.debug("Create new connection object " + p);
                } else {
                    log.debug("Connection cache pool is full, waiting to get connection object, connection pool size: " + this.keyedObjectPoolConfig.getMaxTotal());
                    // Waits only on this key's idle queue, for up to maxWaitMin minutes (default
                    // 5); objects returned under other keys do not end the wait.
                    p = idleObjects.poll(this.keyedObjectPoolConfig.getMaxWaitMin(), TimeUnit.MINUTES);
                    if (p == null) {
                        throw new SQLException("Timeout when waiting for idle object");
                    }
                    // An invalid object here frees a slot, so the next pass may create an object
                    // instead of waiting again.
                    p = validateObjectFromQueue(p, allObjects, keyedObjectValidator, validateObject);
                    if (p != null){
                        break;
                    }
                }
            }
            
            p.allocate();
        } catch (Exception e) {
            // Every failure, including the wait timeout, an interrupt and factory errors, reaches
            // the caller as an SQLException wrapping it.
            throw new SQLException(e);
        } finally {
            // Runs on success and failure alike, so the count always drops back and the queue can
            // later be removed.
            synchronized (poolMap){
                pool.borrowers--;
            }
        }

        return p.getObject();
    }

    /**
     * Returns p if it passes the check; otherwise destroys it and returns null. A given validator
     * is always used and overrides validateObject; without one, the factory's own check runs only
     * when validateObject is true.
     */
    private PooledObject<T> validateObjectFromQueue(PooledObject<T>p, Map<IdentityWrapper<T>, PooledObject<T>> allObjects,
            KeyedObjectValidator<T> kvalidator, boolean validateObject) throws SQLException {
        
        if (kvalidator != null){
            if (pooledObjectFactory.validPooledObject(p, kvalidator)){
                log.debug("Reuse the connection object " + p);
                return p;
            }
        } else if (!validateObject || pooledObjectFactory.validPooledObject(p)){
            //if kvalidator is not null than always validate connection using kvalidator
            log.debug("Reuse the connection object " + p);
            return p;
        }
        
        log.debug("connection object {} is invalid , remove from pool", p);
        p.invalid();
        // Removes the object from the counted set, which frees a slot. The object is marked
        // invalid and destroyed here.
        PooledObject<T> removed = allObjects.remove(new IdentityWrapper(p.getObject()));
        // A missing entry is only logged; the object is destroyed either way.
        if(removed == null) log.debug("Failed to remove connection object: " + p);
        destroyPooledObject(p);
        p = null;
        
        return null;
    }
    
    /**
     * Borrow a pooled object from the pool. 
     */
    @Deprecated
    public T borrowPooledObject(K key, QueryRequest request,  boolean validateObject) throws SQLException {
        // Passes no validator, so validateObject alone decides whether the factory checks the
        // object.
        return borrowPooledObject(key, request, validateObject, null);
    }

    /**
     * Borrow a pooled object from the pool. If object is invalid, the object will be deleted from the pool  
     */
    public T borrowPooledObject(QueryRequest request, boolean validateObject) throws SQLException {
    	// The key comes from the request's session properties and uses the first-access flag; see
    	// getConnectionKey.
    	String borrowKey = getConnectionBorrowKey(request);
        return borrowPooledObject((K)borrowKey, request, validateObject, null);
    }
    
    public T borrowPooledObject(QueryRequest request, KeyedObjectValidator<T> kvalidator) throws SQLException {
        String borrowKey = getConnectionBorrowKey(request);
        // validateObject is false here, but validateObjectFromQueue still validates with
        // kvalidator because it is non-null.
        return borrowPooledObject((K)borrowKey, request, false, kvalidator);
    }

    /**
     * Borrow a pooled object from the pool. If object is invalid, the object will be deleted from the pool  
     */
    public T borrowPooledObject(boolean validateObject) throws SQLException {
    	// With no request, the key is whatever the factory returns for a null request.
    	String borrowKey = getConnectionBorrowKey(null);
        return borrowPooledObject((K)borrowKey, null, validateObject);
    }
    
    /**
     * Borrow side of the key rule, reading ConnectionCacheFirstAccess; a null request skips the
     * session lookup entirely.
     */
    private String getConnectionBorrowKey(QueryRequest request) throws SQLException{
    	if(request == null) return pooledObjectFactory.getObjectKey(request);
    	
		Map<String, String> sessionProperties = request.getSessionProperties();
		String cacheID = null;
		String firstAccess = null;
		if(sessionProperties != null){
			cacheID = sessionProperties.get("ConnectionCacheID");
			firstAccess = sessionProperties.get("ConnectionCacheFirstAccess");
		}
		log.debug("First access : "+firstAccess);
     	String connectionKey = getConnectionKey(cacheID, firstAccess, request);
     	return connectionKey;
    }

    /**
     * Return side of the same rule, reading ConnectionCacheLastAccess instead, so the borrow and
     * return keys can differ for one request.
     */
    private String getConnectionReturnKey(QueryRequest request) throws SQLException{
    	if(request == null) return pooledObjectFactory.getObjectKey(request);

        Map<String, String> sessionProperties = request.getSessionProperties();
        String cacheID = null;
        String lastAccess = null;
        if(sessionProperties != null){
        	cacheID = sessionProperties.get("ConnectionCacheID");
        	lastAccess = sessionProperties.get("ConnectionCacheLastAccess");
        }
        log.debug("Last access : "+lastAccess);
        String connectionKey = getConnectionKey(cacheID, lastAccess, request);
        return connectionKey;
    }
    

	/**
	 * Uses the factory key when no cache ID is set or when the access flag is exactly "true";
	 * otherwise it uses the cache ID. Example: cache ID "s1" with first access "true" and no last
	 * access borrows under the factory key and returns under "s1", moving the object there. Later
	 * borrows without the flag use "s1" and find it.
	 */
	private String getConnectionKey(String cacheID, String accessFlag,
			QueryRequest request) throws SQLException {
		String jdbcString = pooledObjectFactory.getObjectKey(request);
		String connectionKey;
		if(cacheID == null || cacheID.isEmpty()){
			log.debug("key of connection object is set to JDBC string");
			connectionKey = jdbcString;
		} else if(accessFlag != null && accessFlag.equals("true")){
			connectionKey = jdbcString;
			log.debug("key of connection object is set to JDBC string");
		} else {
			connectionKey = cacheID;
			log.debug("Connection object key is cache id: "+cacheID);
		}
		return connectionKey;
	}

    /**
     * Return the idle object back to the pool. If the mark flag is set, this can be an session object
     */
    public void returnPooledObject(T object, QueryRequest request, boolean mark) throws InterruptedException, SQLException{
    	// Both keys come from the same request; when they differ, the private overload moves the
    	// object.
    	String borrowKey = getConnectionBorrowKey(request);
    	String returnKey = getConnectionReturnKey(request);
    	returnPooledObject(object, (K)borrowKey, (K)returnKey, mark);
    }

    /**
     * Return the idle object back to the pool. If the mark flag is set, this can be an session object
     */
    public void returnPooledObject(T object, boolean mark) throws InterruptedException, SQLException{
    	String borrowKey = getConnectionBorrowKey(null);
    	// A null return key keeps the object under its borrow key.
    	returnPooledObject(object, (K)borrowKey, null, mark);
    }
    
    /**
     * The object must belong to the borrow key's queue. With no queue for that key the lookup
     * throws NullPointerException, and an unknown object throws RuntimeException.
     */
    private void returnPooledObject(T object, K borrowKey, K returnKey, boolean mark) throws InterruptedException {
    	PooledObjectQueue<T> borrowPooledObjectQueue = poolMap.get(borrowKey);
        PooledObject<T> p = borrowPooledObjectQueue.getAllObjects().get(new IdentityWrapper<>(object));
        if (p == null){
            throw new RuntimeException("The object " + object + " does not belong to this pool");
        }

        log.debug("Return Object to the pool: "+p);
        // mark is handed to deallocate; eviction later applies the session idle limit to objects
        // whose isMarkedForSession is true.
        p.deallocate(mark);
    	
        LinkedBlockingQueue<PooledObject<T>>idleObjects;
    	if (returnKey != null && !returnKey.equals(borrowKey)){//convert the object to session object
    	    PooledObjectQueue<T> returnPooledObjectQueue = poolMap.computeIfAbsent(returnKey, k -> new PooledObjectQueue<>());
    	    IdentityWrapper<T> identity = new IdentityWrapper<>(p.getObject());
    		// Adding the object under the new key before removing it from the old one keeps it in
    		// some key's set at every moment.
    		returnPooledObjectQueue.getAllObjects().put(new IdentityWrapper<T>(p.getObject()), p);
            borrowPooledObjectQueue.getAllObjects().remove(identity);
            // Drops an empty borrow-key queue that no borrower is using. Borrowers take the queue
            // under the same lock.
            synchronized (poolMap){
                if(borrowPooledObjectQueue.getAllObjects().size() == 0 && borrowPooledObjectQueue.borrowers == 0){
                    poolMap.remove(borrowKey, borrowPooledObjectQueue);
                }
            }
            idleObjects = returnPooledObjectQueue.getIdleObjects();
    	} else {
            idleObjects = borrowPooledObjectQueue.getIdleObjects();
    	}

    	// The idle queue is unbounded, so put does not block; it wakes a borrower waiting on this
    	// queue.
    	idleObjects.put(p);
    }

    /**
     * Factory errors on destroy are logged and swallowed, so cleanup in borrowing, eviction and
     * close carries on.
     */
    private void destroyPooledObject(PooledObject<T> p){
        try {
            log.debug("Destroy Object: "+p);
            pooledObjectFactory.destroyPooledObject(p);
        } catch (Exception e) {
            log.debug("Destroy object exception: "+e);
        }
    }

    /**
     * The new object is counted in allObjects at once but is not put on the idle queue, since the
     * borrower takes it directly.
     */
    private PooledObject<T> createObject(K key, QueryRequest request) throws Exception{
        PooledObject<T>p = pooledObjectFactory.createPooledObject(request);
        poolMap.get(key).getAllObjects().put(new IdentityWrapper<T>(p.getObject()), p);
        return p;
    }
    
    /**
     * A single thread scans each key's idle queue every evictPeriodMin minutes, with the first run
     * after one period (default 30). Borrowed objects are not in idle queues, so they are never
     * evicted.
     */
    private void startEviction(){
        ScheduledExecutorService execService = Executors.newSingleThreadScheduledExecutor();
        evictionExecutor = execService;
        execService.scheduleAtFixedRate(() -> {
            for(PooledObjectQueue<T> pooledObjectQueue: poolMap.values()){

                LinkedBlockingQueue<PooledObject<T>> idleObjects = pooledObjectQueue.getIdleObjects();

                Iterator<PooledObject<T>> iterator = idleObjects.iterator();
                while (iterator.hasNext()) {
                    PooledObject<T>p = iterator.next();
                    if(shouldEvict(p)){
                        log.debug("Evict Object: "+p+", which has been idle for "+p.getIdleTimeMillis()+" milliseconds");
                        // remove returns false if a borrower polled the object after the iterator
                        // saw it, so a borrowed object is not destroyed.
                        if(idleObjects.remove(p)){
                            destroyPooledObject(p);
                            pooledObjectQueue.getAllObjects().remove(new IdentityWrapper<T>(p.getObject()));
                        }
                    }
                }
            }
        }, keyedObjectPoolConfig.getEvictPeriodMin(), keyedObjectPoolConfig.getEvictPeriodMin(), TimeUnit.MINUTES);
    }

    /**
     * Uses a strict greater-than: with the one-hour session default, an object idle for 3,600,000
     * ms stays and one idle for 3,600,001 ms is evicted.
     */
    private boolean shouldEvict(PooledObject<T>p){
        if(p.isMarkedForSession()){
            if(p.getIdleTimeMillis()>keyedObjectPoolConfig.getSessionObjectMaxIdleTimeMillis()){
                return true;
            }
        } else {
            if(p.getIdleTimeMillis()>keyedObjectPoolConfig.getMaxIdleTimeMillis()){
                return true;
            }
        }
        return false;
    }

    /**
     * Cleanly close all idle object in the pool. 
     */
    public void close(){
        log.debug("Close the connection pool");
        // Stops scheduling eviction without waiting for a run in progress, then destroys only idle
        // objects; borrowed ones stay in their allObjects sets.
        evictionExecutor.shutdown();
        for(PooledObjectQueue<T> pooledObjectQueue: poolMap.values()){

            LinkedBlockingQueue<PooledObject<T>> idleObjects = pooledObjectQueue.getIdleObjects();
            Iterator<PooledObject<T>> iterator = idleObjects.iterator();
            while (iterator.hasNext()) {
                PooledObject<T>p = iterator.next();
                if(idleObjects.remove(p)){
                    destroyPooledObject(p);
                    pooledObjectQueue.getAllObjects().remove(new IdentityWrapper<T>(p.getObject()));
                }
            }
        }
        log.finishLogging();
    }

    /**
     * Holds one key's state: allObjects is the counted set of every live object under the key,
     * idle or borrowed, and idleObjects is the subset ready to lend.
     */
    private class PooledObjectQueue<P>{
        private final Map<IdentityWrapper<P>, PooledObject<P>> allObjects = new ConcurrentHashMap<>();
        private final LinkedBlockingQueue<PooledObject<P>> idleObjects = new LinkedBlockingQueue<>();
        // Borrowers working on this queue; read and changed only under the poolMap lock.
        private int borrowers;
        
        public PooledObjectQueue() {
        }
        
        public LinkedBlockingQueue<PooledObject<P>> getIdleObjects(){
            return idleObjects;
        }
        
        public Map<IdentityWrapper<P>, PooledObject<P>> getAllObjects(){
            return allObjects;
        }
    }

    public F getFactory(){
        // This is an unchecked cast, because the constructor accepts any PooledObjectFactory<T>; a
        // mismatched F fails only where the caller uses the result.
        return (F) pooledObjectFactory;
    }
    
    /**
     * Used to store references to allObjects and idleObjects.  We don't
     * want the expense of Object.hashCode/Object.equals for our maps,
     * so use an identity wrapper instead.
     */
    static class IdentityWrapper<T> {
        /** Wrapped object */
        private final T instance;

        /**
         * Create a wrapper for an instance.
         *
         * @param instance object to wrap
         */
        IdentityWrapper(final T instance) {
            this.instance = instance;
        }

        /**
         * @return the hash code of the instance using the system identity
         * hash code
         */
        @Override
        public int hashCode() {
            return System.identityHashCode(instance);
        }

        /**
         * Returns {@code true} iff {@code other} is an IdentityWrapper
         * wrapping the same actual instance.
         *
         * @param other the Object to test for equality.
         * @return boolean
         */
        @Override
        public boolean equals(final Object other) {
            return other instanceof IdentityWrapper &&
                       ((IdentityWrapper<?>)other).instance == instance;
        }

        /** @return the wrapped object */
        public T getObject() {
            return instance;
        }
    }

    @Override
    public int getActiveCount() {
        // Borrowed objects are those in allObjects but not in an idle queue, so 10 in total with 3
        // idle gives 7.
        return getTotalCount() - getIdleCount();
    }

    public int getTotalCount() {
        // Sums across keys, which makes maxTotal a pool-wide cap rather than a per-key one.
        return this.poolMap.values().stream().mapToInt(pool -> pool.getAllObjects().size()).sum();
    }
    
    @Override
    public int getIdleCount() {
        return this.poolMap.values().stream().mapToInt(pool -> pool.getIdleObjects().size()).sum();
    }
}
