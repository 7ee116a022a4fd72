/*
 * Builds a remote Spark connector for a session. create checks and trims the host, port, user and
 * auth type, then passes the values to getConnectorInstance. The connector class is not linked at
 * compile time: getOrCreateConstructor loads it by name through a new URLClassLoader over the jars
 * that getLibJarUrls collects. It keeps the resulting constructor in constructorMap, so later
 * calls with the same execution type and Spark home reuse it. The log field is shared by the
 * instance and is replaced at the start of each public call.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.ConnectorFactory;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.RemoteConnector;
import com.pribedex.querygrid.qgi.common.Session;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SparkConnectorFactory extends ConnectorFactory{

    /** Logger. **/
    private QGILogger log;
    /* Using Concurrent Hashmap object as a collection to store and retrieve
     * Constructor of Spark Connector Module.
     */
    private ConcurrentHashMap<String, Constructor<?>> constructorMap = new ConcurrentHashMap<String, Constructor<?>>();

    /**
     * Checks run in a fixed order, and the first failure throws a plain Exception: host, then
     * port, then local user, then auth type. A missing port also lands in the
     * NumberFormatException branch, because Integer.parseInt rejects null, giving the message
     * Invalid port 'null'.
     */
    public RemoteConnector create(Map<String, String> config, Session session) throws Exception {
        log = QGILogger.getRCLogger(SparkConnectorFactory.class, SparkConstants.CONNECTOR_NAME, config);
        log.trace("Enter SparkConnectorFactory");
        String hostname = config.get("server");
        String localuser = null;
        String remoteUsername = null;
        String proxyusername = null;
        String proxyPassword = null;
        int port;

        if (hostname != null) {
            hostname = hostname.trim();
        } else {
            throw new Exception ("Missing host name.");
        }
        try {
            port = Integer.parseInt(config.get("port"));
        } catch (NumberFormatException e) {
            throw new Exception("Invalid port '" + config.get("port") + "'.", e);
        }
        localuser = session.getUserName();
        if (localuser != null) {
            localuser = localuser.trim();
        } else {
            throw new Exception ("Missing user name.");
        }
        try {
            // The parsed value is discarded; valueOf is called only so that a name not among
            // AuthorizationType's constants is rejected before any class loading happens.
            AuthorizationType.valueOf(session.getAuthType());
        }
        catch(IllegalArgumentException e) {
            throw new Exception("Unsupported security type: " +  session.getAuthType());
        }

        proxyusername = session.getProxyuser();
        proxyPassword = session.getPassword();
        remoteUsername = session.getRemoteUserName();

        // The proxy user, password and remote user are optional: each is trimmed when present and
        // passed on as null otherwise.
        if (proxyusername != null) {
            proxyusername = proxyusername.trim();
        }
        if(proxyPassword != null ) {
            proxyPassword = proxyPassword.trim();
        }
        if(remoteUsername != null ) {
            remoteUsername = remoteUsername.trim();
        }
        return getConnectorInstance(hostname, port, localuser, proxyusername, proxyPassword, remoteUsername, config);
    }

    /**
     * Returns the class path for the connector: every entry of the connector folder, followed by
     * each jar that getJarPath matched under the Spark jars folder and any extra search path.
     */
    public URL[] getLibJarUrls(Map<String, String> config)
            throws IOException, SQLException {

        log = QGILogger.getRCLogger(SparkConnectorFactory.class, SparkConstants.CONNECTOR_NAME, config);
        log.trace("Enter getLibJarUrls");
        String connectorPath = config.get(SparkConstants.CONNECTOR_PATH);
        File connectorFolder = new File(connectorPath);
        if (!connectorFolder.exists()) {
            throw new RuntimeException("connector path does not exist: " + connectorPath);
        } else if (!connectorFolder.canRead()) {
            throw new RuntimeException("no permission to read connector path: " + connectorPath);
        }
        // listFiles returns null when the path is not a directory or cannot be listed, which the
        // exists and canRead checks above do not rule out.
        File[] connectorFiles = connectorFolder.listFiles();
        if (connectorFiles == null) {
            StringBuilder errorBuilder = new StringBuilder("connectorPath is inaccessible");
            errorBuilder.append(System.lineSeparator());
            errorBuilder.append("connector path: ");
            errorBuilder.append(connectorFolder.getAbsolutePath());
            throw new RuntimeException(errorBuilder.toString());
        }
        String sparkHome = config.get(SparkConstants.SPARK_HOME);
        String sparkJarPath;
        // Both forms give the same folder, e.g. /opt/spark/ and /opt/spark each become
        // /opt/spark/jars/.
        if (sparkHome.trim().endsWith("/")) {
            sparkJarPath = sparkHome + "jars/";
        } else {
            sparkJarPath = sparkHome + "/jars/";
        }

        ArrayList<String> connectorJars;
        String executionType = config.get(SparkConstants.EXECUTION_TYPE);
        // Only SPARK-SUBMIT, in any letter case, selects a launcher jar list; any other or absent
        // execution type uses SparkRemoteConnJars. A path found by getCDHJarPath is appended after
        // a comma, because getJarPath splits its search path on commas and tries each folder in
        // turn.
        if(executionType != null && executionType.equalsIgnoreCase(SparkConstants.SPARK_SUBMIT)){
            String cdhJarPath = SparkConnectorUtils.getCDHJarPath();
            if (cdhJarPath != null) {
                connectorJars = SparkConstants.SparkLauncherCDHConnJars;
                sparkJarPath = sparkJarPath + "," + cdhJarPath;
            } else {
                connectorJars = SparkConstants.SparkLauncherConnJars;
            }
        } else {
            connectorJars = SparkConstants.SparkRemoteConnJars;
        }
        Map<String, String> hadoopJarPaths = SparkConnectorUtils.getJarPath(sparkJarPath, connectorJars, config);
        // The array is sized exactly, and both loops fill every slot in order, connector folder
        // entries first, so URLClassLoader searches them before the matched library jars.
        URL[] contextURL = new URL[connectorFiles.length + hadoopJarPaths.size()];
        int jars = 0;
        for (File jar : connectorFiles) {
            String jarPath = jar.getAbsolutePath();
            if (!jar.canRead()) {
                throw new RuntimeException("cannot read: " + jarPath);
            }
            contextURL[jars] = new URL("file://" + jarPath);
            jars++;
        }
        for (String jarPath : hadoopJarPaths.values()) {
            contextURL[jars] = new URL("file://" + jarPath);
            jars++;
        }
        log.trace("Exit getLibJarUrls");
        return contextURL;
    }

    /**
     * The arguments must stay in the order of the parameter types looked up in
     * getOrCreateConstructor, or newInstance fails with an IllegalArgumentException.
     */
    private RemoteConnector getConnectorInstance(String hostname, int port, String localuser, String proxyusername,
            String proxyPassword, String remoteUsername, Map<String, String> config) throws Exception {

        Constructor<?> sparkConstructor = getOrCreateConstructor(config);
        RemoteConnector connector = null;
        try {
            connector = (RemoteConnector) sparkConstructor.newInstance(hostname, port, localuser, proxyusername,
                    proxyPassword, remoteUsername, config);
        } catch (InvocationTargetException e) {
            // unwrap the exception thrown by the connector constructor, since reflection wraps it
            if (e.getCause() != null && e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            } else {
                // A cause that is null or not an Exception, such as an Error, leaves the
                // reflective wrapper to be thrown as is.
                throw e;
            }
        }
        return connector;
    }

    private Constructor<?> getOrCreateConstructor(Map<String, String> config) throws IOException, SQLException,
            ClassNotFoundException, NoSuchMethodException {

        String executionType = config.get(SparkConstants.EXECUTION_TYPE);
        String sparkHome = config.get(SparkConstants.SPARK_HOME);
        // The cache key is the two values joined with no separator, e.g. SPARK-SUBMIT and
        // /opt/spark give SPARK-SUBMIT/opt/spark; an absent value joins as the text null.
        Constructor<?> sparkConstructor = constructorMap.get(executionType + sparkHome);
        if (sparkConstructor == null) {
            URL[] contextURL = getLibJarUrls(config);
            // Each cache miss builds a new loader over the collected jars, with the system class
            // loader as parent; the loader stays reachable through the cached constructor's class.
            URLClassLoader urlclassLoader = new URLClassLoader(contextURL);
            Class<?> sparkClass = urlclassLoader.loadClass(SparkConstants.SPARK_CONNECTOR);
            sparkConstructor = sparkClass.getConstructor(new Class[] { String.class, int.class, String.class,
                    String.class, String.class, String.class, Map.class });
            constructorMap.put(executionType + sparkHome, sparkConstructor);
        }
        return sparkConstructor;
    }

    public String getName() {
        return "QGSparkConnectorFactory";
    }
}
