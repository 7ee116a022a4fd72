package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.PooledObject;
import com.pribedex.querygrid.qgi.common.PooledObjectFactory;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

/**
 * Connection factory for JDBC connections to the Spark Thrift Server. The URL is
 * jdbc:hive2://host:port/database, followed by the http and SSL settings read from hive-site.xml
 * and then by whatever the authenticator adds (the server principal under Kerberos).
 */
class SparkJDBCConnectionFactory extends PooledObjectFactory<Connection> {
    private QGILogger log;
    private SparkConnectionConfig sparkConnectionConfig;
    private ConnectionAuthenticator authenticator;
    private final Map<String, String> config;
    private String user;
    private String password;
    private volatile String hostName;
    private volatile int port;

    public SparkJDBCConnectionFactory(SparkConnectionConfig sparkConnectionConfig, ConnectionAuthenticator authenticator,
                                      Map<String, String> config, String hostName, int port, String user, String password) {
        this.sparkConnectionConfig = sparkConnectionConfig;
        this.authenticator = authenticator;
        this.config = config;
        this.hostName = hostName;
        this.port = port;
        this.user = user;
        this.password = password;

        log = QGILogger.getRCLogger(SparkJDBCConnectionFactory.class, "spark", config);
    }

    /**
     * Each call opens a new JDBC connection; the request is not used.
     */
    public PooledObject<Connection> createPooledObject(QueryRequest request) throws Exception {
        return new PooledObject<>(getConnection());
    }

    /**
     * Closing the connection is the only cleanup. A close failure propagates to the pool.
     */
    public void destroyPooledObject(PooledObject<Connection> object) throws Exception {
        object.getObject().close();
    }

    /**
     * The pool key is the real connection string, so any change in host, database or security
     * settings gives a different key. The pool also calls this with a null request.
     */
    public String getObjectKey(QueryRequest request) throws SQLException {
        // Each call reloads the connection properties first, so the key reflects the current http,
        // SSL and principal settings.
        return getSparkJDBCConnectionString(false);
    }

    /**
     * A round trip with "select 1" proves the session still works. Any SQLException marks the
     * object invalid instead of throwing, so the pool can discard it.
     */
    public Boolean validPooledObject(PooledObject<Connection> object) throws SQLException {
        try {
            // rs.next() makes the server return the row; its value is not checked.
            try (Statement stmt = object.getObject().createStatement(); ResultSet rs = stmt.executeQuery("select 1")) {
                rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    private Connection getConnection() throws SQLException {
        // Built first: only this call reloads the properties, and the log string below then reads
        // the same, just reloaded settings.
        String connStr = getSparkJDBCConnectionString(false);
        log.info("Remote login user: " + user + " JDBC URL: " + getSparkJDBCConnectionString(true));
        try {
            // Loading the class registers the Hive driver with DriverManager before the URL
            // lookup. Any Throwable, a missing driver class included, becomes a JdbcConnectFailed
            // SQLException. Only the first matching hint from the list is appended, and HttpPort
            // is tried before ConnectionRefused.
            Class.forName("org.apache.hive.jdbc.HiveDriver");
            return DriverManager.getConnection(connStr, user, password);
        } catch (Throwable e) {
            // The raw message may hold the URL with its password; the helper cuts it out.
            throw SparkConnectorUtils.createSQLExceptionRemoveConnStringAndAppend(SparkErrors.JdbcConnectFailed, e, connStr,
                    Arrays.asList(SparkErrorAppendRules.HttpPort, SparkErrorAppendRules.ConnectionRefused,
                            SparkErrorAppendRules.KerberosPrincipal3Parts, SparkErrorAppendRules.KerberosCantGetRealm,
                            SparkErrorAppendRules.KeystoreTampered, SparkErrorAppendRules.KeystoreTransport,
                            SparkErrorAppendRules.ValidatingLogin));
        }
    }

    /**
     * forLog gives the same string with the trust store password starred out. Hadoop properties
     * are reloaded only for a real connection string.
     */
    private String getSparkJDBCConnectionString(boolean forLog) throws SQLException {
        if (!forLog) {
            sparkConnectionConfig.reloadProperties();
        }
        String databaseName = config.get("databaseName");
        // A null or empty databaseName falls back to "default", so the URL always has a database.
        if (databaseName == null || databaseName.isEmpty()) {
            databaseName = "default";
        }
        StringBuilder connStr = new StringBuilder("jdbc:hive2://");
        connStr.append(hostName).append(":").append(port).append("/").append(databaseName);
        if (sparkConnectionConfig.isHttpMode) {
            connStr.append(";transportMode=http;httpPath=").append(sparkConnectionConfig.httpPath);
        }
        if (sparkConnectionConfig.isSsl) {
            connStr.append(";ssl=true");
            // Without a trust store path only ";ssl=true" is added.
            if (SparkConnectorUtils.checkNotNullOrEmpty(sparkConnectionConfig.trustStorePath)) {
                connStr.append(";sslTrustStore=").append(sparkConnectionConfig.trustStorePath);
                // A trust store password is added only together with a trust store path.
                if (SparkConnectorUtils.checkNotNullOrEmpty(sparkConnectionConfig.trustStorePassword)) {
                    connStr.append(";trustStorePassword=").append(forLog ? "******" : sparkConnectionConfig.trustStorePassword);
                }
            }
        }
        // Appended last; a null extension adds nothing, while Kerberos adds ;principal=<server
        // principal>.
        String extension = authenticator.getJdbcUrlExtension();
        if (extension != null) {
            connStr.append(extension);
        }
        return connStr.toString();
    }
}
