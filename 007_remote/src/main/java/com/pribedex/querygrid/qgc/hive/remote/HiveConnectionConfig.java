/*
 * Holds the Hive connection settings derived from the connector property map and from the Hadoop
 * and Hive configuration files it names. Construction loads those files through
 * HadoopConfiguration and overlays the comma-separated hadoopProperties entries on both
 * configuration objects. It then derives the transport, SSL, ZooKeeper, HTTP path, principal and
 * trust store fields. These derived fields are volatile and are rewritten together under the
 * object lock by setProperties, which reLoadHadoopProperties calls again after re-reading the
 * configuration resources.
 */
package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

class HiveConnectionConfig
{
    /**
     * The connector property map as passed in; each setProperties call reads hivePrincipal and the
     * SSL key store entries from it again.
     */
    private final Map<String, String> connectorConfig;

    // True when HiveServer2 uses the HTTP transport mode
    volatile boolean isHttpMode;
    volatile boolean isSSL;
    /**
     * Null until setProperties copies hive.zookeeper.quorum into it, and null again if that key is
     * unset.
     */
    volatile String zooKeepquorum;
    volatile String zookeepNamespace;
    private HadoopConfiguration hadoopConfiguration;
    volatile String httpPath;
    volatile String trustStorePath;
    volatile String trustStorePassword;
    volatile String hivePrincipal;
    /**
     * Set when no sslKeyStorePath was given and the HiveServer2 keystore entries were used as the
     * trust store instead.
     */
    volatile boolean usingKeyStorePathAsTrustStorePath = false;
    private HiveConf hiveConf;
    private Configuration configuration;
    private QGILogger log;

    HiveConnectionConfig(Map<String, String> config)
    {
        isHttpMode = false;
        isSSL = false;
        zooKeepquorum = null;
        zookeepNamespace = null;
        // The logger is created before loadHadoopProperties because setCustomHadoopProperties logs
        // malformed entries.
        log = QGILogger.getRCLogger(HiveConnectionConfig.class, "hive", config);
        connectorConfig = config;
        loadHadoopProperties();
    }

    private void loadHadoopProperties()
    {
        hadoopConfiguration = new HadoopConfiguration(connectorConfig);
        hiveConf = hadoopConfiguration.getHiveConf();
        configuration = hadoopConfiguration.getConfiguration();
        setCustomHadoopProperties();
        setProperties();
    }

    private void setCustomHadoopProperties()
    {
        String hadoopProperties = connectorConfig.get("hadoopProperties");
        Map<String, String> customHadoopProperties = new LinkedHashMap<>();

        if (hadoopProperties != null && !hadoopProperties.isEmpty()) {

            // Entries are split on commas, then each at its first '=' or ':', so "a=1,b:x=y" maps
            // a to 1 and b to "x=y"; a value cannot contain a comma.
            Arrays.stream(hadoopProperties.split(","))
                    .map(p -> p.split("=|:", 2))
                    .distinct().forEach((propertyNameAndVal) -> {
                        if (propertyNameAndVal.length != 2) {
                            // An entry with neither separator is logged by name and skipped rather
                            // than failing construction.
                            log.error("Improperly formatted HadoopProperties NVP: {}, ignoring bad entry", new Object[]{propertyNameAndVal[0]});
                        }
                        else {
                            // The LinkedHashMap keeps entry order and lets a later duplicate key
                            // overwrite an earlier one.
                            customHadoopProperties.put(propertyNameAndVal[0].trim(), propertyNameAndVal[1].trim());
                        }
                    });
            // Apply custom properties
            for (Map.Entry<String, String> property : customHadoopProperties.entrySet())
            {
                String key = property.getKey();
                String value = property.getValue();
                // Each value is written to both objects so Hive lookups and general Hadoop lookups
                // see the same value.
                hiveConf.set(key, value);
                configuration.set(key, value);
            }
        }
    }
    public void reLoadHadoopProperties()
    {
        // Re-reads the resources added earlier, then re-derives the volatile fields from the
        // refreshed values.
        hiveConf.reloadConfiguration();
        configuration.reloadConfiguration();
        setProperties();
    }

    /**
     * Synchronized so two reloads cannot interleave their writes; the fields stay volatile for
     * readers that take no lock.
     */
    private synchronized void setProperties()
    {
        isHttpMode = "http".equalsIgnoreCase(hiveConf.get("hive.server2.transport.mode"));
        isSSL = "true".equalsIgnoreCase(hiveConf.get("hive.server2.use.SSL"));
        zooKeepquorum = hiveConf.get("hive.zookeeper.quorum");
        zookeepNamespace =  hiveConf.get("hive.server2.zookeeper.namespace");
        httpPath = hiveConf.get("hive.server2.thrift.http.path");
        hivePrincipal = connectorConfig.get("hivePrincipal");

        // The hivePrincipal connector property takes priority; the Kerberos principal from the
        // Hive configuration is used only when that property is missing or empty.
        if (hivePrincipal == null || hivePrincipal.isEmpty()) {
            hivePrincipal = hiveConf.get("hive.server2.authentication.kerberos.principal");
        }

        // When SSL is off, the trust store fields keep whatever they held before, which after
        // construction is null.
        if (isSSL) {
            // Use the trust store from the connector configuration, falling back to the HiveServer2 keystore.
            trustStorePath = connectorConfig.get("sslKeyStorePath");
            trustStorePassword = connectorConfig.get("sslKeyStorePassword");
            if (!HiveConnectorUtils.checkNotNullOrEmpty(trustStorePath)) {
                usingKeyStorePathAsTrustStorePath = true;
                trustStorePath = hiveConf.get("hive.server2.keystore.path");
                trustStorePassword = hiveConf.get("hive.server2.keystore.password");
            }
            else {
                // Reset so that a reload which now finds sslKeyStorePath clears an earlier
                // fallback.
                usingKeyStorePathAsTrustStorePath = false;
            }
        }
    }

    public HadoopConfiguration getHadoopConfiguration()
    {
        return hadoopConfiguration;
    }
}
