/*
 * Holds HiveServer2 connection settings read from the HiveConf that HadoopConfiguration builds out
 * of the connector config map. The constructor builds that configuration and then fills the
 * volatile fields. reloadProperties reloads the HiveConf and refills them under the same lock.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;

public class SparkConnectionConfig {
    private final Map<String, String> connectorConfig;
    //config params
    volatile boolean isHttpMode = false;
    private HadoopConfiguration hadoopConfiguration;
    volatile String httpPath;
    volatile String kerberosPrincipal;
    volatile boolean isSsl = false;
    volatile String trustStorePath;
    volatile String trustStorePassword;
    /**
     * True when the trust store path and password were taken from the HiveConf keystore entries;
     * set only while SSL is on.
     */
    volatile boolean usingKeyStorePathAsTrustStorePath = false;
    private HiveConf hiveConf;
    private QGILogger log;

    SparkConnectionConfig(Map<String, String> config){
        log = QGILogger.getRCLogger(SparkConnectionConfig.class, "spark", config);
        connectorConfig = config;
        hadoopConfiguration = new HadoopConfiguration(config);
        hiveConf = hadoopConfiguration.getHiveConf();
        // setProperties reads hiveConf and connectorConfig, so both must be assigned before this
        // call.
        setProperties();
    }

    private synchronized void setProperties() {
        String mode = hiveConf.get("hive.server2.transport.mode");
        // A missing transport mode leaves mode null, and this call then throws
        // NullPointerException.
        isHttpMode = mode.equalsIgnoreCase("http");
        httpPath = hiveConf.get("hive.server2.thrift.http.path");
        kerberosPrincipal = hiveConf.get("hive.server2.authentication.kerberos.principal");
        isSsl = "true".equalsIgnoreCase(hiveConf.get("hive.server2.use.SSL"));
        if (isSsl) {
            trustStorePath = connectorConfig.get("sslClientTrustStorePath");
            trustStorePassword = connectorConfig.get("sslClientTrustStorePassword");
            // An empty or missing client trust store path falls back to the server keystore path
            // and password from HiveConf.
            if (!SparkConnectorUtils.checkNotNullOrEmpty(trustStorePath)){
                usingKeyStorePathAsTrustStorePath = true;
                trustStorePath = hiveConf.get("hive.server2.keystore.path");
                trustStorePassword = hiveConf.get("hive.server2.keystore.password");
            } else {
                //Indicate that trust store is a different file than keystore.
                usingKeyStorePathAsTrustStorePath = false;
            }
        }
    }

    public void reloadProperties() {
        // The reload must come before setProperties so the fields pick up the refreshed values.
        hiveConf.reloadConfiguration();
        setProperties();
    }

    public HadoopConfiguration getHadoopConfiguration(){
        return hadoopConfiguration;
    }
}
