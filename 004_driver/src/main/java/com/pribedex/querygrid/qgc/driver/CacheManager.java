package com.pribedex.querygrid.qgc.driver;

import com.pribedex.querygrid.qgi.common.ConnectorFactory;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.RemoteConnector;
import com.pribedex.querygrid.qgi.common.Session;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Responsible for destroying or closing invalid cache components.
 */
public class CacheManager extends Thread {
    /**
     * Logger object for {@link CacheManager}.
     */
    private static QGILogger logger = null;

    /**
     * Cache of attribute maps, keyed by cache ID.
     */
    private static ConcurrentMap<String, ConcurrentMap<String, Object>> cache = new ConcurrentHashMap<>();

    /**
     * Attribute keys for cache entries.
     */
    private static final String CLASSLOADER = "classloader";
    /**
     * CONFIG entries hold only a nested map of connector settings, while CLASSLOADER, CONNECTOR
     * and CONNECTOR_FACTORY entries hold the live objects the sweeper closes or shuts down.
     */
    private static final String CONFIG = "config";
    private static final String CONNECTOR = "connector";
    private static final String CONNECTOR_FACTORY = "connector_factory";
    private static final String LAST_USED_MILLIS = "last_used_millis";

    /**
     * Used to determine usage of cache.
     */
    private static final String IN_USE = "in_use";

    /**
     * Default sleep time.
     */
    private long sleeptime = 1000;

    /**
     * Constructor.
     *
     * @param logFilePath full path of log file
     * @param timer       sleep interval and cache life in milliseconds
     */
    CacheManager(String logFilePath, long timer) {
        // The logger is static but assigned here, so the static methods below need a CacheManager
        // built first or they fail with a NullPointerException on their first log call.
        logger = QGILogger.getCustomLogger(CacheManager.class, logFilePath, DriverConstants.DRIVER_LOG_FILE, "INFO");
        // The same value serves as both the sweep interval and the idle life, so with 3600000 an
        // entry idle since just after a sweep can live up to about two hours.
        sleeptime = timer;
    }

    /**
     * Destroys or close invalid cache components.
     * Based on cache-life, it should destroy if there's no usages and exceeds last used time plus cache life
     */
    @Override
    public void run() {

        try {
            // Thread.interrupted clears the flag, so an interrupt that arrives between sweeps ends
            // the loop here, and one that arrives during sleep ends it through
            // InterruptedException.
            while (!Thread.interrupted()) {
                Thread.sleep(sleeptime);
                long currentTime = System.currentTimeMillis();
                Iterator<Map.Entry<String, ConcurrentMap<String, Object>>> it = cache.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, ConcurrentMap<String, Object>> pair = it.next();
                    ConcurrentMap<String, Object> resource = pair.getValue();
                    // A missing count reads as zero, so a CONFIG-only entry never marked in use is
                    // expired purely by its idle time.
                    if ((Integer) resource.getOrDefault(IN_USE, 0) < 1) {
                        // Every entry gets this stamp in setCache before it becomes visible, so
                        // the cast never sees null for an entry in the map.
                        long last = (Long) resource.get(LAST_USED_MILLIS);
                        // Example: with a life of 1000 and a last use at 5000, the entry survives
                        // a sweep at 6000 and is removed at the first sweep after that.
                        if (currentTime > last + sleeptime) {
                            // Closing the loader stops it from loading more classes, but classes
                            // it already loaded stay usable by callers still holding them.
                            if (resource.containsKey(CLASSLOADER)) {
                                try {
                                    ((URLClassLoader) resource.get(CLASSLOADER)).close();
                                } catch (IOException e) {
                                    logger.warn("Exception during ClassLoader close. Cache ID : " + pair.getKey(), e);
                                }
                            }
                            // Shutdown runs with no synchronization against connectorLoader, so a
                            // caller that takes the connector between the idle check and this line
                            // can get one that is shutting down.
                            if (resource.containsKey(CONNECTOR)) {
                                ((RemoteConnector) resource.get(CONNECTOR)).shutDown();
                            }
                            // Removal goes through the iterator, which is weakly consistent on a
                            // ConcurrentHashMap, so it does not throw while other threads add
                            // entries.
                            it.remove();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            logger.warn("CacheManager interrupted and exiting.", e);
        }
    }

    /**
     * Get ID for Connector.
     *
     * @param config OtherConnectorProperties
     * @param cf     Connector Factory
     * @param s      {@link Session}
     * @return ID of Connector
     */
    static String getConnectorId(Map<String, String> config, ConnectorFactory cf, Session s) {
        // Two sessions whose factory hashes agree share one cached connector, so the hash decides
        // how widely a connector is reused.
        return cf.getName() + cf.getHashCode(config, s);
    }

    /**
     * Get ID for ConnectorFactory.
     *
     * @param config OtherConnectorProperties
     * @return ID of ConnectorFactory
     */
    static String getFactoryId(Map<String, String> config) {
        // Appending an empty string turns a missing path into the text "null", so every
        // configuration without a path maps to a single shared ID.
        return config.get("connectorPath") + "";
    }

    /**
     * Increments or decrements the usage count of given ID.
     *
     * @param id    cache ID
     * @param inUse true to increment, false to decrement
     */
    static void setInUse(String id, boolean inUse) {
        // computeIfPresent runs the update atomically for this key, so concurrent increments and
        // decrements on the same ID are not lost.
        ConcurrentMap<String, Object> result = cache.computeIfPresent(id, (key, resource) -> {
            if (inUse) {
                Integer usage = (Integer) resource.getOrDefault(IN_USE, 0) + 1;
                resource.put(IN_USE, usage);
                logger.debug("{} (+1) using cache ID: {}", usage, id);
            } else {
                Integer usage = (Integer) resource.getOrDefault(IN_USE, 0);
                // The count never goes below zero, and an extra release only logs a warning.
                if (usage == 0) {
                    logger.warn("Already no usages of cache ID: {}", id);
                } else {
                    resource.put(IN_USE, usage - 1);
                    // The idle clock restarts at release time, so cache life is measured from the
                    // last release and not from the last lookup.
                    resource.put(LAST_USED_MILLIS, System.currentTimeMillis());
                    logger.debug("{} (-1) using cache ID: {}", usage - 1, id);
                }
            }
            return resource;
        });
        // A null result means the ID was never cached or was already swept, and the call then
        // changes nothing.
        if (result == null) {
            logger.warn("Cache does not contain ID: {}", id);
        }
    }

    /**
     * Gets the atrributes of given ID.
     *
     * @param cacheId cache ID
     * @return attributes of given ID, or null if not cached
     */
    static ConcurrentMap<String, Object> getCache(String cacheId) {
        ConcurrentMap<String, Object> resource = cache.get(cacheId);
        if (resource == null) {
            logger.debug("No cache ID: {}", cacheId);
            return null;
        }
        // A plain lookup refreshes the idle clock even when the caller never marks the entry in
        // use.
        resource.put(LAST_USED_MILLIS, System.currentTimeMillis());

        return resource;
    }

    /**
     * Sets attributes of given ID.
     *
     * @param cacheId  cache ID
     * @param resource attributes
     */
    static void setCache(String cacheId, ConcurrentMap<String, Object> resource) {
        logger.debug("Add cache ID: {}", cacheId);
        resource.put(LAST_USED_MILLIS, System.currentTimeMillis());
        cache.put(cacheId, resource);
    }

    /**
     * Loads ConnectorFactory.
     *
     * @param config Import/Export/Stats Properties Map
     * @param queryConnectorId Factory ID
     * @return ConnectorFactory
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws MalformedURLException
     */
    static synchronized ConnectorFactory factoryLoader(Map<String, String> config, String queryConnectorId) throws ClassNotFoundException, IllegalAccessException, InstantiationException, MalformedURLException {
        // This method is synchronized, so two callers with the same ID cannot both miss here and
        // build two loaders.
        ConcurrentMap<String, Object> factory = getCache(queryConnectorId);

        if (factory != null) {
            logger.info("Factory (ID '{}') already loaded. Returning cached factory.", queryConnectorId);
            // Each successful return adds one use, and the caller has to balance it with
            // setInUse(id, false) or the entry is never swept.
            setInUse(queryConnectorId, true);
            return ((ConnectorFactory) factory.get(CONNECTOR_FACTORY));
        }

        // Build a class loader over all files in the connector folder
        File folder = new File(config.get("connectorPath"));
        // listFiles returns null when the path is not a readable directory, and the next line then
        // throws a NullPointerException.
        File[] files = folder.listFiles(File::isFile);
        URL contextURL[] = new URL[files.length];
        for (int i = 0; i < files.length; i++) {
            String file = files[i].getAbsolutePath();
            // Every plain file in the folder, jar or not, becomes a class path entry, in whatever
            // order the file system lists them.
            contextURL[i] = new URL("file://" + file);
        }

        // The loader has the default parent, so classes the driver already has resolve there
        // first.
        URLClassLoader classLoader = new URLClassLoader(contextURL);

        Class<?> loadedConnector = classLoader.loadClass(config.get("remoteConnectorClassName"));

        // Create the connector factory
        ConnectorFactory tmpFactory = (ConnectorFactory) loadedConnector.newInstance();
        // Cache the class loader and factory
        factory = new ConcurrentHashMap<>();
        factory.put(CLASSLOADER, classLoader);
        factory.put(CONNECTOR_FACTORY, tmpFactory);
        // The entry is stored before its use count is raised, so for a short time it has zero
        // uses, and that window is only safe because a new entry is never idle long enough to be
        // swept.
        setCache(queryConnectorId, factory);
        setInUse(queryConnectorId, true);

        return tmpFactory;
    }

    /**
     * Loads {@link RemoteConnector}.
     * @param cf ConnectorFactory
     * @param config Import/Export/Stats Properties Map
     * @param session Session object
     * @param queryConnectorId Connector ID
     * @return {@link RemoteConnector}
     * @throws Exception
     */
    static synchronized RemoteConnector connectorLoader(ConnectorFactory cf, Map<String, String> config, Session session, String queryConnectorId) throws Exception {
        // The Supplier lets the logger compute the hash only when debug logging is enabled.
        logger.debug("Using Factory Code: {}", (Supplier<Object>) () -> cf.getHashCode(config, null));
        ConcurrentMap<String, Object> connector = getCache(queryConnectorId);

        if (connector != null) {
            logger.info("Connector (ID '{}') already loaded. Returning cached connector.", queryConnectorId);
            setInUse(queryConnectorId, true);
            RemoteConnector rc = (RemoteConnector) connector.get(CONNECTOR);
            // setup runs again on every reuse of a cached connector, not only when it is created.
            rc.setup();
            return rc;
        }

        // Create and set up a new connector
        RemoteConnector tmpcon = cf.create(config, session);
        tmpcon.setup();

        connector = new ConcurrentHashMap<>();
        connector.put(CONNECTOR, tmpcon);
        setCache(queryConnectorId, connector);
        setInUse(queryConnectorId, true);

        return tmpcon;
    }

    /**
     * Gets configuration.
     *
     * @param configId {@link String}
     * @return Map of connector config
     */
    static Map<String, String> getConnectorConfig(String configId) {
        ConcurrentMap<String, Object> resource = getCache(configId);

        if (resource == null) return null;

        // Only entries stored by setConnectorConfig have a CONFIG map, so for other IDs this
        // returns null.
        ConcurrentMap<String, Object> config = (ConcurrentMap<String, Object>) resource.get(CONFIG);

        if (config == null) return null;

        Map<String, String> outmap = new HashMap<>();

        for (Map.Entry<String, Object> entry : config.entrySet()) {
            try {
                // A value that is not a String is logged and skipped, so the result may hold fewer
                // keys than the cache.
                outmap.put(entry.getKey(), (String) entry.getValue());
            } catch (ClassCastException cce) {
                logger.error("Failed to get configuration", cce);
            }
        }

        return outmap;
    }

    /**
     * Sets configuration.
     *
     * @param configId configuration ID
     * @param config   Map
     */
    static void setConnectorConfig(String configId, Map<String, String> config) {
        ConcurrentMap<String, Object> resource = new ConcurrentHashMap<>();
        // The map is copied so that later changes to the caller's map do not reach the cache. A
        // null key or value in it throws here.
        resource.put(CONFIG, new ConcurrentHashMap<>(config));
        // A later call with the same ID replaces the whole entry.
        CacheManager.setCache(configId, resource);
    }
}
