package com.pribedex.querygrid.qgc.hive.remote;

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
import java.util.Objects;

/**
 * Connection factory for creating JDBC connections to hive remotes.
 * The code below handles these modes --
 * default mode: username and password
 * kerberos mode: hive server 2 principal in the jdbc url
 * knox mode: knox gateway host and port
 * trusted kerberos mode: hive server 2 principal and impersonated user name in the jdbc url
 *                        using hive.server2.proxy.user
 */
class HiveJDBCConnectionFactory extends PooledObjectFactory<Connection> {
    // Class variables
    private QGILogger log;
    private HiveConnectionConfig hiveConnectionConfig;
    private String user;
    private String password;
    private String impersonatedUser;

    // Config parameters, set from the config in setProperties
    private volatile boolean isHS2HA = false;
    private volatile boolean isKerberos = false;
    private volatile boolean isKnox = false;
    private volatile boolean isTrustedKerberos = false;
    private volatile String knoxGateHost;
    private volatile String knoxGatewayPort;
    private volatile String knoxStorePath;
    private volatile String knoxStorePassword;
    private volatile String knoxContextPath;
    private volatile String knoxConnUser;
    private volatile String knoxConnPassword;
    private volatile String databaseName;
    private final Map<String, String> config;

    private volatile String hostName;
    private volatile int port;

    public HiveJDBCConnectionFactory(HiveConnectionConfig hiveConnectionConfig,
                                     Map<String, String> config, String user, String password, String hostName, int port) {

        this.hiveConnectionConfig = hiveConnectionConfig;
        this.user = user;
        this.password = password;
        this.config = config;
        this.hostName = hostName;
        this.port = port;
        this.impersonatedUser = null;

        log = QGILogger.getRCLogger(HiveJDBCConnectionFactory.class, "hive", config);
    }

    /**
     * Create a connection object with all the proper required parameters for a jdbc connection.
     * @param request The query request
     * @return JDBC Connection object for the specific query request
     * @throws Exception
     */
    public PooledObject<Connection> createPooledObject(QueryRequest request) throws Exception {
        // Each call opens a new JDBC connection, and the request argument is not used, so every
        // request gets a connection built from the factory's current settings.
        PooledObject<Connection> p = new PooledObject<>(getConnection());
        return p;
    }

    public String getImpersonatedUser() {
        return impersonatedUser;
    }

    public void setImpersonatedUser(String impersonatedUser) {
        this.impersonatedUser = impersonatedUser;
    }

    /**
     * Closing the connection is the only cleanup. A close failure propagates to the pool.
     */
    public void destroyPooledObject(PooledObject<Connection> object) throws Exception {
        object.getObject().close();
    }

    public String getObjectKey() {
        // The pool key is the real connection string, with any trust store password in clear. Any
        // change in host, database, security mode or impersonated user therefore gives a different
        // key.
        return getHiveJDBCConnectionString(false);
    }

    public String getObjectKey(QueryRequest request) throws SQLException {
        return getHiveJDBCConnectionString(false);
    }

    /**
     * A round trip with "select 1" proves the session still works. Any SQLException marks the
     * object invalid instead of throwing, so the pool can discard it.
     */
    public Boolean validPooledObject(PooledObject<Connection> object) throws SQLException {
        try {
            try (Statement stmt = object.getObject().createStatement(); ResultSet rs = stmt.executeQuery("select 1")) {
                rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Reload hiveConnectionConfig object to update with latest hadoop configuration properties.
     */
    public void reLoadHiveConnectionConfig(){
        hiveConnectionConfig.reLoadHadoopProperties();
    }

    /**
     * Set the hive jdbc connection string properties
     */
    private void setProperties() {
        // This runs on every build of a connection string, so config changes made after
        // construction are picked up. Flags are only ever set to true here, never reset, so a mode
        // once enabled stays on for this factory.
        try {
            databaseName = this.config.get("databaseName");
            // A null or empty databaseName falls back to "default", so the URL path always has a
            // database segment.
            if(databaseName == null || databaseName.isEmpty()) {
                databaseName = "default";
            }
            String isHS2HAEnabled = this.config.get("isHS2HAEnabled");
            if(Objects.nonNull(isHS2HAEnabled) && isHS2HAEnabled.equalsIgnoreCase("true")){
                isHS2HA = true;
            }

            String security = this.config.get("security");
            // TRUSTED_KERBEROS is checked first and the two modes are exclusive. Matching ignores
            // case, and any other value leaves both flags unchanged.
            if(security != null && (AuthorizationType.TRUSTED_KERBEROS.name().equalsIgnoreCase(security))) {
                this.isTrustedKerberos = true;
            } else if (security != null && (AuthorizationType.KERBEROS.name().equalsIgnoreCase(security))) {
                this.isKerberos = true;
            }

            this.knoxGateHost = this.config.get("knoxGatewayHost");
            // Knox mode is switched on only by a non-empty knoxGatewayHost. Its other required
            // values are then checked and may throw.
            if (HiveConnectorUtils.checkNotNullOrEmpty(knoxGateHost)) {
                setAndCheckKnoxValues();
            }
        } catch (Exception e) {
            // Checked failures are wrapped so callers see an unchecked exception from string
            // building.
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the connection to the hive remote. Creates a connection
     * string as well as sets the current thread context class loader.
     * @return JDBC Connection to the Hive remote
     * @throws SQLException
     */
    private Connection getConnection() throws SQLException {
        // Reset to connector jar classloader else the driver will not be loaded
        Connection connection = null;
        // The driver class is loaded through the thread context class loader, which must be the
        // connector's own loader first.
        HiveConnectorUtils.setThreadContextClassLoader(this);
        String connStr = getHiveJDBCConnectionString(false);
        try {
            String hiveDriverName = "org.apache.hive.jdbc.HiveDriver";
            Class.forName(hiveDriverName);
            // Knox connections authenticate with the Knox credentials, not the factory's user and
            // password.
            if(isKnox) {
                connection = DriverManager.getConnection(connStr, knoxConnUser, knoxConnPassword);
            } else {
                connection = DriverManager.getConnection(connStr, user, password);
            }
        } catch (Throwable e) {
            // The raw message may contain the URL with its password. It is scrubbed against
            // connStr before it is logged or rethrown.
            String errorWithPasswordRemoved = HiveConnectorUtils.handlePasswordInJDBCException(e.getMessage(), connStr);
            String errorWithAppendsAdded = HiveErrorAppendRules.applyErrorModification(errorWithPasswordRemoved,
                    Arrays.asList(HiveErrorAppendRules.HttpPort, HiveErrorAppendRules.ConnectionRefused,
                            HiveErrorAppendRules.KerberosPrincipal3Parts, HiveErrorAppendRules.KerberosCantGetRealm,
                            HiveErrorAppendRules.KeystoreTampered, HiveErrorAppendRules.KeystoreTransport,
                            HiveErrorAppendRules.ValidatingLogin, HiveErrorAppendRules.NoProxyPrivileges,
                            HiveErrorAppendRules.FailedToImpersonate));
            log.debug(errorWithAppendsAdded);
            throw new SQLException(HiveErrors.JdbcConnectFailed.getMessage() + errorWithAppendsAdded, "[ConnectorException]",
                    HiveErrors.JdbcConnectFailed.getCode());
        }
        return connection;
    }

    /**
     * Constructs the connection string to connect to remote server based on the parameters passed.
     * This method calls helper methods to append specific properties to the connection string.
     * forLog means return a JDBC connection string that can be used in logs with passwords starred out
     */
    private String getHiveJDBCConnectionString(boolean forLog) {
        setProperties();
        String hiveProto = "jdbc:hive2://";

        StringBuilder connStr = new StringBuilder();
        connStr.append(hiveProto);

        // Hadoop properties are reloaded only for real connection strings, so a build meant only
        // for logging does not trigger a reload.
        if(!forLog) {
            // Ensure any updated hadoop properties are used each time a connection string is built.
            reLoadHiveConnectionConfig();
        }

        // With HiveServer2 HA, the host part is the ZooKeeper quorum instead of hostName:port, and
        // a null or empty quorum is rejected.
        if(isHS2HA){
            String zookeepNamespace = hiveConnectionConfig.zookeepNamespace;
            String zooKeepquorum = HiveConnectorUtils.getNotNullOrEmpty(hiveConnectionConfig.zooKeepquorum,"zooKeepquorum");
            appendZooKeepConnectString(connStr, zookeepNamespace, zooKeepquorum);
        } else {
            connStr.append(HiveConnectorUtils.getNotNullOrEmpty(hostName,"hostName")).append(":").append(port).append("/").append(databaseName);
        }

        // The same properties are appended to both the connection string and a logging string,
        // the logging string always having its passwords starred out.
        StringBuilder loggingStr = new StringBuilder(connStr);
        // Knox ignores the HA and host prefix built above. The HTTP, SSL and Kerberos suffixes are
        // also skipped in Knox mode.
        if(isKnox){
            // Knox strings are built anew from hiveProto instead of appending to connStr.
            connStr = buildKnoxString(hiveProto, forLog);
            // loggingStr always builds with star password.
            loggingStr = buildKnoxString(hiveProto, true);
        } else {
            if (hiveConnectionConfig.isHttpMode) {
                appendHttpConnectString(connStr);
                appendHttpConnectString(loggingStr);
            }
            if (hiveConnectionConfig.isSSL) {
                appendSSLConnectString(connStr, forLog);
                appendSSLConnectString(loggingStr,  true);
            }
            // Trusted Kerberos takes priority and adds the proxy user after the principal. Plain
            // Kerberos adds only the principal.
            if (isTrustedKerberos) {
                appendTrustedKerberosConnectString(connStr);
                appendTrustedKerberosConnectString(loggingStr);
            } else if (isKerberos) {
                appendKerberosConnectString(connStr);
                appendKerberosConnectString(loggingStr);
            }
        }


        if (isKnox && knoxConnUser != null) {
            log.info("Remote login user: " + knoxConnUser + " JDBC URL: " + loggingStr.toString());
        } else {
            log.info("Remote login user: " + user + " JDBC URL: " + loggingStr.toString());
        }

        return connStr.toString();
    }

    /**
     * Return a string with format of the JDBC connection string when using knox. Depending on what types of stores are available,
     * add specific information to the JDBC string.
     * @param hiveProto The proto that precedes any JDBC connection string, normally "jdbc:hive2://"
     * @param forLog A Flag to determine if the string will be used for a log or not. If true, we want passwords hidden
     * @return StringBuilder - JDBC string in a string builder so that more information can be appended outside of this method
     */
    private StringBuilder buildKnoxString(String hiveProto, boolean forLog) {
        StringBuilder connStr = new StringBuilder();
        connStr.append(hiveProto).append(this.knoxGateHost).append(":").append(this.knoxGatewayPort).append("/")
                .append(this.databaseName).append(";ssl=true;");
        // The trust store is added only when both its path and password are set. The password is
        // followed by "?" before the HTTP transport settings.
        if (HiveConnectorUtils.checkNotNullOrEmpty(this.knoxStorePassword) && HiveConnectorUtils.checkNotNullOrEmpty(this.knoxStorePath)) {
            connStr.append("sslTrustStore=").append(knoxStorePath).append(";trustStorePassword=");
            if (forLog) {
                connStr.append("******").append("?");
            } else {
                connStr.append(knoxStorePassword).append("?");
            }
        }
        connStr.append("hive.server2.transport.mode=http;hive.server2.thrift.http.path=").append(this.knoxContextPath);
        return connStr;
    }

    /**
     * Append http connect parameters which are required when using http transport mode
     * @param connStr the current JDBC string which we should append to
     */
    private void appendHttpConnectString(StringBuilder connStr) {
        // A null or empty httpPath is rejected here rather than producing a partial URL.
        connStr.append(";transportMode=http;")
                .append("httpPath=").append(HiveConnectorUtils.getNotNullOrEmpty(hiveConnectionConfig.httpPath, "httpPath"));
    }

    /**
     * Append ssl parameters which are only needed if using SSL
     * @param connStr JDBC string which to append to
     * @param forLog Boolean if string will be used in a log. Used to determine if password is built as a star string.
     */
    private void appendSSLConnectString(StringBuilder connStr, boolean forLog) {
        connStr.append(";ssl=true");

        // Without a trust store path, only ";ssl=true" is added. The password is added only when a
        // path is present.
        if (HiveConnectorUtils.checkNotNullOrEmpty(hiveConnectionConfig.trustStorePath)) {
            if (hiveConnectionConfig.usingKeyStorePathAsTrustStorePath && forLog) {
                // The message is logged only on the masked pass, so it appears once per build
                // rather than twice.
                log.info("Hiveserver2 wants SSL but we do not have a trustStore path set in the connector config.  Defaulting to try the path and/or password specified for the keystore in the hiveserver2 config");
            }
            connStr.append(";sslTrustStore=").append(hiveConnectionConfig.trustStorePath);
            if (HiveConnectorUtils.checkNotNullOrEmpty(hiveConnectionConfig.trustStorePassword)) {
                connStr.append(";trustStorePassword=");
                if (forLog) {
                    connStr.append("******");
                } else {
                    connStr.append(hiveConnectionConfig.trustStorePassword);
                }
            }
        }
    }

    /**
     * Append kerberos principal to the JDBC string. Only used with kerberos security and not if impersonating
     * a user.
     * @param connStr JDBC string which to append to
     */
    private void appendKerberosConnectString(StringBuilder connStr) {
        connStr.append(";principal=").append(HiveConnectorUtils.getNotNullOrEmpty(hiveConnectionConfig.hivePrincipal, "hivePrincipal"));
    }

    /**
     * Append kerberos principal as well as proxy user. Only used when impersonating a user.
     * @param connStr JDBC string which to append to
     */
    private void appendTrustedKerberosConnectString(StringBuilder connStr) {
        connStr.append(";principal=").append(HiveConnectorUtils.getNotNullOrEmpty(hiveConnectionConfig.hivePrincipal, "hivePrincipal"));
        // impersonatedUser is null until setImpersonatedUser is called, in which case the literal
        // text "null" is appended.
        connStr.append(";hive.server2.proxy.user=").append(this.impersonatedUser);
    }

    /**
     * Helper to append zookeeper specific properties to the JDBC string.
     */
    public StringBuilder appendZooKeepConnectString(StringBuilder connectionStr, String zookeepNamespace, String zooKeepquorum) {
        return connectionStr.append(zooKeepquorum).append("/").append(databaseName)
                .append(";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=").
                        append((zookeepNamespace != null && !zookeepNamespace.isEmpty())? zookeepNamespace : "hiveserver2");
    }

    /**
     * Helper method used to ensure and validate Knox specific configurations are present and not null.
     */
    private void setAndCheckKnoxValues() {
        // isKnox is set before validation, so it stays true even if a later check throws.
        this.isKnox = true;

        this.knoxGatewayPort = this.config.get("knoxGatewayPort");
        if (!HiveConnectorUtils.checkNotNullOrEmpty(knoxGatewayPort)) {
            throw new RuntimeException(HiveErrors.KnoxGatewayPortUnset.getMessage());
        }

        this.knoxContextPath = this.config.get("knoxContextPath");
        if (!HiveConnectorUtils.checkNotNullOrEmpty(knoxContextPath)) {
            throw new RuntimeException(HiveErrors.KnoxContextPathUnset.getMessage());
        }

        this.knoxConnUser = this.config.get("knoxConnUserName");
        if (!HiveConnectorUtils.checkNotNullOrEmpty(knoxConnUser)) {
            throw new RuntimeException(HiveErrors.KnoxConnectionUserUnset.getMessage());
        }

        this.knoxConnPassword = this.config.get("knoxConnPassword");
        if (!HiveConnectorUtils.checkNotNullOrEmpty(knoxConnPassword)) {
            throw new RuntimeException(HiveErrors.KnoxConnectionPassUnset.getMessage());
        }

        // The trust store settings are optional. buildKnoxString uses them only if both are
        // present.
        this.knoxStorePath = this.config.get("knoxTrustStorePath");
        this.knoxStorePassword = this.config.get("knoxTrustStorePassword");
    }

}
