/*
 * Builds a Hive remote connector by checking session and config values, detecting the local Hadoop
 * distribution through shell commands, assembling a jar classpath, and creating the connector
 * class inside its own URLClassLoader. create drives the flow: it validates the port and auth
 * type, then calls getHadoopDirAndCheckEngine, which also rejects unsupported engine settings.
 * Only when no constructor is cached for the library-path pair does it call getLibJarUrls and load
 * the class. Constructors are shared across calls in constructorMap, so later calls with the same
 * paths reuse the class already loaded.
 */
package com.pribedex.querygrid.qgc.hive.remote;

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
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Connector factory for the Hive remote connector. Extends {@link ConnectorFactory} and
 * overrides the method that returns an instance of this connector.
 */
public class HiveConnectorFactory extends ConnectorFactory
{
    /**
     * Reassigned on every create call; getLibJarUrls logs through it, so it relies on create
     * having set it first.
     */
    private QGILogger log;
    /**
     * Keys are hadoopLibPath and customLibPath joined by string concatenation, so a null path
     * becomes the text "null": "/opt/lib" with no custom path gives "/opt/libnull".
     */
    private ConcurrentHashMap<String, Constructor<?>> constructorMap = new ConcurrentHashMap<>();

    /**
     * create connector.
     * The connector class is loaded through a new {@link URLClassLoader}; its constructor is cached
     * in a {@link ConcurrentHashMap} keyed by the Hadoop and custom library paths.
     * 
     * creating object of newly created class returned from {@link URLClassLoader} might throw exception (Envelope), which is unpacked 
     * and evaluated.
     * 
     * Also other exceptions (checked/unchecked) are thrown directly.
     */
    @Override
    public RemoteConnector create(Map<String, String> config, Session session) throws Exception
    {
    	log = QGILogger.getRCLogger(HiveConnectorFactory.class, "hive", config);
    	
    	String hostname = config.get("server");
    	// A missing "server" key throws NullPointerException with this message; the null check
    	// comes before trim.
    	hostname = Objects.requireNonNull(hostname, "Missing host name.").trim();

    	String localuser = session.getUserName();
    	localuser = Objects.requireNonNull(localuser, "Missing local user.").trim();
    	
    	String proxyUser = session.getProxyuser();
    	// Optional values are trimmed only when present, and a null is passed on to the connector
    	// constructor unchanged.
    	proxyUser = Objects.nonNull(proxyUser) ? proxyUser.trim() : proxyUser;

		String proxyPw = session.getPassword();
		proxyPw = Objects.nonNull(proxyPw) ? proxyPw.trim() : proxyPw;
    	
    	String remoteUsername = session.getRemoteUserName();
    	remoteUsername = Objects.nonNull(remoteUsername) ? remoteUsername.trim() : remoteUsername;
    	
    	int port;
    	// A missing port reaches parseInt as null and also throws NumberFormatException; that
    	// catch must come first because NumberFormatException extends IllegalArgumentException.
    	try {
    		port = Integer.parseInt(config.get("port"));
    		// The result is discarded; valueOf only confirms that the auth type names an
    		// AuthorizationType constant.
    		AuthorizationType.valueOf(session.getAuthType());
    	} catch (NumberFormatException e) {
    		throw new NumberFormatException("Invalid port '" + config.get("port"));
    	} catch (IllegalArgumentException e) {
    		throw new IllegalArgumentException("Unsupported security type: " + session.getAuthType());
    	}

		// check if constructor is saved
		Constructor<?> hiveConstructor = getConstructor(config);
		// Runs even on a cache hit, so the vendor detection and engine checks repeat on every
		// call.
		String hadoopVendorPath = getHadoopDirAndCheckEngine(config);
		// not in map
		if (hiveConstructor == null) {
			URL[] contextURL = getLibJarUrls(config, hadoopVendorPath);			
			URLClassLoader urlclassLoader = new URLClassLoader(contextURL);			
			// Each new loader yields a distinct Class object, which keeps different library-path
			// sets apart.
			Class<?> hiveClass = urlclassLoader.loadClass("com.pribedex.querygrid.qgc.hive.remote.HiveConnector");
			Constructor<?>[] constructors = hiveClass.getDeclaredConstructors();
			// getting the one and only construct from the class.
			hiveConstructor = constructors[0];
			// Two concurrent first calls with the same paths can both load the class; the later
			// put replaces the earlier entry.
			saveConstructor(config, hiveConstructor);
		}
    	
    	RemoteConnector connector = null;
    	// Arguments are positional and must match the declared constructor's parameter order:
    	// hostname, port, localuser, proxyUser, proxyPw, remoteUsername, config.
    	try {
    		// new instance of getting loaded using the new URLClassLoader.
    		connector = (RemoteConnector) hiveConstructor.newInstance(hostname, port, localuser, proxyUser, proxyPw, remoteUsername, config);
    	} catch (InvocationTargetException e) {
    		// Unwraps the reflection wrapper so callers see the connector's own exception; Errors
    		// stay wrapped.
    		if (e.getCause() instanceof Exception) {
    			throw (Exception) e.getCause();
    		} else {
    			throw e;
    		}
    	}
		
		return connector;
    }
    
    private void saveConstructor(Map<String,String> config, Constructor<?> constructor) {
    	String hadoopLibPath = config.get("hadoopLibPath");
    	String customJarPath = config.get("customLibPath");
    	constructorMap.put(hadoopLibPath + customJarPath, constructor);
    }
    
    private Constructor<?> getConstructor(Map<String,String> config) {
    	String hadoopLibPath = config.get("hadoopLibPath");
    	String customJarPath = config.get("customLibPath");
    	return constructorMap.get(hadoopLibPath + customJarPath);
    }
    
    private URL[] getLibJarUrls(Map<String,String> config, String vendorPath) throws IOException, SQLException {
    	String connectorPath = config.get("connectorPath");
    	File connectorFolder = new File(connectorPath);
    	if (!connectorFolder.exists()) {
    		throw new RuntimeException("connector path does not exist: " + connectorPath);
    	}
	    	
    	if (!connectorFolder.canRead()) {
    		throw new RuntimeException("no permission to read connector path: " + connectorPath);
    	}

    	// listFiles returns null on an I/O error, so this guards the array used below.
    	File[] connectorFiles = connectorFolder.listFiles();
    	if (connectorFiles == null) {
    		StringBuilder errorBuilder = new StringBuilder("connectorPath is inaccessible");
    		errorBuilder.append(System.lineSeparator());
    		errorBuilder.append("connector path: ");
    		errorBuilder.append(connectorFolder.getAbsolutePath());

    		throw new RuntimeException(errorBuilder.toString());
    	}

    	String hadoopLibPath = config.get("hadoopLibPath");
    	String customJarPath = config.get("customLibPath");
		// With no explicit path or the value "default", six subdirectories of the vendor path are
		// joined with commas; for vendorPath "/v/" the first entry is "/v/hive/lib/". The trailing
		// comma is harmless because getJarPath splits with String.split, which drops trailing
		// empty strings.
		if(null == hadoopLibPath || hadoopLibPath.isEmpty() || hadoopLibPath.equals("default"))
		{
			StringBuilder sb = new StringBuilder();
			sb.append(vendorPath).append("hive/lib/").append(",");
			sb.append(vendorPath).append("hive/jdbc/").append(",");
			sb.append(vendorPath).append("hadoop-hdfs/").append(",");
			sb.append(vendorPath).append("hadoop/client/").append(",");
			sb.append(vendorPath).append("hive-hcatalog/share/hcatalog/").append(",");
			sb.append(vendorPath).append("hadoop-mapreduce/").append(",");

			hadoopLibPath = sb.toString();
		}

		String jarPathLogMessage = "Checking for required jars in the following directories: HadoopLibPath: " + hadoopLibPath;
		if (customJarPath != null) {
			jarPathLogMessage += " CustomJarPath: " + customJarPath;
		}
		log.debug(jarPathLogMessage);

		Map<String, String> hadoopJarPaths = HiveConnectorUtils.getJarPath(hadoopLibPath, customJarPath, HiveConstants.hadoopRemoteConnJars, config);

		// Sized exactly for every entry in the connector folder, with no filtering, plus every jar
		// that getJarPath found.
		URL[] contextURL = new URL[connectorFiles.length + hadoopJarPaths.size()];
		{
			int jars = 0;
			for (File jar : connectorFiles)
			{
				String jarPath = jar.getAbsolutePath();
				if(!jar.canRead())
				{
					throw new RuntimeException("cannot read: " + jarPath);
				}
				contextURL[jars] = new URL("file://" + jarPath);
				jars++;
			}
			for (String jarPath : hadoopJarPaths.values())
			{
				contextURL[jars] = new URL("file://" + jarPath);
				jars++;
			}
		}
		
		return contextURL;
    }

	private String getHadoopDirAndCheckEngine(Map<String, String> config) throws IOException, SQLException {
		// executeCommand concatenates stdout lines and discards stderr, so an empty string means
		// grep matched nothing.
		String output = HiveConnectorUtils.executeCommand("hadoop version | grep cdh");
		if(!output.isEmpty())
		{
			// CDH cluster
			if (config.get("hiveEngine").equals("tez"))
			{
				throw new RuntimeException("Hive with 'tez' execution engine is not supported on CDH. " +
						"Check 'Hive Execution Engine' connector property in Viewpoint.");
			}
			// getVendorJarPath cuts the text before the first '/' and then the last two path
			// segments: "x /a/b/c/jar/h.jar" gives "/a/b/c", and this branch appends "/lib/".
			return HiveConnectorUtils.getVendorJarPath(output, "CDH");
		}
		// check for spark engine
		if (config.get("hiveEngine").equals("spark"))
		{
			throw new RuntimeException("Hive with 'spark' execution engine is only supported on CDH. " +
					"Check 'Hive Execution Engine' connector property in Viewpoint");
		}
		// check if HDP cluster
		output = HiveConnectorUtils.executeCommand("hadoop version | grep hdp");
		// The checks run in a fixed order, so each later grep runs only when the earlier ones
		// printed nothing.
		if(!output.isEmpty())
		{
			checkForHive3(output, config);
			return HiveConnectorUtils.getVendorJarPath(output, "HDP");
		}
		// check if EMR cluster
		output = HiveConnectorUtils.executeCommand("hadoop version | grep amzn | grep hadoop-common");
		if(!output.isEmpty())
		{
			checkForHive3(output, config);
			return HiveConnectorUtils.getVendorJarPath(output, "EMR");
		}
		// Otherwise it is treated as a dataproc cluster
		output = HiveConnectorUtils.executeCommand("hadoop version | grep hadoop-common");
		// validate for dataproc cluster
		checkForHive3(output, config);
		
		// The fallback applies no match check; empty output makes getVendorJarPath return "", so
		// the default directories become relative paths.
		return HiveConnectorUtils.getVendorJarPath(output, "DATAPROC");
	}
	
	private void checkForHive3(String lineWithHadoopCommonJarFullPath, Map<String, String> config) {
		// Hadoop 3 is recognized only by the substring "hadoop-common-3." in the matched line.
		if (lineWithHadoopCommonJarFullPath.contains("hadoop-common-3.") 
				&& config.get("hiveEngine").equals("mr")) {
			throw new RuntimeException("Hive with 'mr' execution engine is not supported on Hive 3. " +
					"Check 'Hive Execution Engine' connector property in Viewpoint");
		}
	}
	
	/*
	 * The getName should be unique to requested connector so that it can be searched and return
	 * the specific connector context.
	 */
	@Override
	public String getName() {
		// Fixed text identifying this factory.
		return "QGHiveConnectorFactory";
	}
}
