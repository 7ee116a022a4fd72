/*
 * Builds a Spark launcher from a configuration map and submits one Spark application per request
 * to YARN in cluster mode, blocking the calling thread until the application reaches a final
 * state. The constructor derives the three jar paths from fixed segments of fabricPath and
 * connectorPath and prepares logging settings. The chained setters for Kerberos, Hive
 * configuration file and user must run before launchSparkApplicationJob, because getSparkLauncher
 * reads those fields on each launch. Each handle is stored in the caller's activeJobs map under
 * the request uuid, and any failure reaches the caller as an SQLException.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgc.spark.sparkapplication.SparkAppRequest;
import com.pribedex.querygrid.qgi.common.QGILogger;

import java.io.File;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;

public class QGSparkLauncher {
    /**
     * Owned by the caller and shared with it; this class only adds entries and never removes them.
     */
    private final Map<String, SparkAppHandle> activeJobs;
    private final String tdQGIjar;  //NOSONAR
    private final String sparkAppResource;
    private final String sparkAppJar;
    private Map<String, String> loggingConfig;
    private Map<String, String> config;
    private QGILogger log;
    private boolean isKerberos = false;
    private String hiveConfFilePath;
    private String sparkHome;
    private String user;
    private boolean enableFT;
    private static final String YARN_RESOURCE_MANAGER = "yarn";
    private static final String DEPLOY_MODE_CLUSTER = "cluster";

    QGSparkLauncher(Map<String, String> config,
                    QGILogger log,
                    Map<String, SparkAppHandle> activeJobs) {
        this.config = config;
        this.log = log;
        this.activeJobs = activeJobs;

        //tdqgi jar
        String fabricPath = config.get("fabricPath");
        // Index 5 is the sixth "/"-separated segment, counting the empty string before a leading
        // slash. For example, "/a/b/c/d/VER/" splits to ["", a, b, c, d, VER], which gives
        // "/a/b/c/d/VER/tdqgi-all-VER.jar". The file name is appended directly, so the path needs
        // a trailing slash, and a shorter path throws ArrayIndexOutOfBoundsException.
        String fabricVersion = fabricPath.split("/")[5];
        this.tdQGIjar = fabricPath + "tdqgi-all-" + fabricVersion + ".jar";  //NOSONAR
        log.trace("tdQGIjar :: " + tdQGIjar);

        //read SPARK_HOME
        this.sparkHome = config.get("sparkHome");

        //Check if spark fault tolerance is enabled or not
        String enableFTStr = config.get("enableHiveTaskRetries");
        // A missing value, or any value other than "true" in any case, leaves fault tolerance off.
        this.enableFT = enableFTStr != null && enableFTStr.equalsIgnoreCase("true");

        //spark_loaderfactory & spark_application jar
        String connectorPath = config.get("connectorPath");
        log.debug("connectorPath :: " + connectorPath);
        // Same scheme as fabricPath but at index 6: "/a/b/c/d/e/VER/" yields version VER, and both
        // connector jars are named with it.
        String connectorVersion = connectorPath.split("/")[6];
        this.sparkAppJar = connectorPath + "spark-sparkapplication-" + connectorVersion + ".jar";  //NOSONAR
        this.sparkAppResource = connectorPath + "spark-loaderfactory-" + connectorVersion + ".jar";  //NOSONAR

        // Sent to the application as its toString form in spark.loggingProperties;
        // getSparkLauncher adds the uuid before each launch.
        loggingConfig = new HashMap<>();
        loggingConfig.put("logfilePath", config.get("logfilePath"));
        loggingConfig.put("connectorPath", config.get("connectorPath"));
        loggingConfig.put("enableLogging", config.get("enableLogging"));
        loggingConfig.put("fabricPath", config.get("fabricPath"));
        loggingConfig.put("connectorName", "spark");
    }

    public String launchSparkApplicationJob(String query,
                                            String uuid,
                                            SparkAppRequest.StmtType stmtType,
                                            String tgtFile) throws SQLException {
        // Launch the spark job
        SparkLauncher sparkLauncher = null;
        try {
            sparkLauncher = getSparkLauncher(uuid, stmtType, tgtFile);
            // The query text travels to the application as a Spark conf value, not as an app
            // argument.
            sparkLauncher.setConf("spark.query.request", query);
            log.debug(query);
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            SparkAppListener sparkAppListener = new SparkAppListener(countDownLatch, config);
            // The listener is registered at start, so state changes that occur before the handle
            // is stored in it are still seen through the handle passed to stateChanged.
            SparkAppHandle appHandle = sparkLauncher.startApplication(sparkAppListener);
            sparkAppListener.setSparkAppHandle(appHandle);
            // The handle is registered before waiting, so other code holding activeJobs can reach
            // the running job while this thread blocks.
            activeJobs.put(uuid, appHandle);
            // There is no timeout; this returns only after the listener counts down on a final or
            // LOST state.
            countDownLatch.await();
            // FAILED, KILLED, LOST and UNKNOWN count as errors here, so only a FINISHED
            // application reaches the return.
            if (sparkAppListener.hasError()) {
                log.error("Spark Application has error and has state: " + appHandle.getState());
                String hostInfo;
                try {
                    hostInfo = " on host: " + InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    hostInfo = ".";
                }
                throw new SQLException("Error while running Spark Application" + hostInfo + " Check QueryGrid User Guide for troubleshooting info.");
            }
            log.debug("application Id is : " + appHandle.getAppId());
            return appHandle.getAppId();
        } catch (Exception e) {
            // This also catches the SQLException thrown above and an interrupted wait; the message
            // is passed through SparkErrorAppendRules with the SparkHomeNoSuchFileOrDirectory
            // rule, and the original exception is kept as the cause.
            throw new SQLException(
            		SparkErrorAppendRules.applyErrorModification(e.getMessage(),
            									Arrays.asList(SparkErrorAppendRules.SparkHomeNoSuchFileOrDirectory)), e);
		}
    }

    private SparkLauncher getSparkLauncher(String uuid, SparkAppRequest.StmtType stmtType, String tgtFile) {
        log.trace("Inside getSparkLauncher ********** ");
        // Must happen before loggingConfig is rendered into spark.loggingProperties below; each
        // launch overwrites the previous uuid in this shared map.
        loggingConfig.put("uuid", uuid);
        log.trace("Final user :: " + user);

        Map<String, String> env = new HashMap<>();

        // The ticket cache is passed only when Kerberos is on and a TGT file was supplied.
        if (isKerberos && Objects.nonNull(tgtFile)
        ) {
            env.put("KRB5CCNAME", tgtFile);
        }

        // This reads a JVM system property, not the process environment, so it is set only when
        // the JVM was started with it defined.
        String javaHome = System.getProperty("JAVA_HOME");
        if (javaHome != null) {
            env.put("JAVA_HOME", javaHome);
        }

        // The loader-factory jar is the primary resource, and the other two jar paths go to it as
        // "name:path" app arguments.
        SparkLauncher sparkLauncher = new SparkLauncher(env)
                .setAppName("Spark Application")
                .setSparkHome(sparkHome)
                .setAppResource(sparkAppResource)
                .setMainClass("com.pribedex.querygrid.qgc.spark.SparkApplicationFactory")
                .setMaster(YARN_RESOURCE_MANAGER)
                .setDeployMode(DEPLOY_MODE_CLUSTER)
                .setConf("spark.loggingProperties", loggingConfig.toString())
                .addAppArgs(new String[]{"sparkAppJar:"+sparkAppJar})
                .addAppArgs(new String[]{"tdqgiJar:"+ tdQGIjar});

        if(!enableFT){
            // To fail the task at first failure
            // To disable blacklisting
            sparkLauncher.setConf("spark.task.maxFailures","1");
            sparkLauncher.setConf("spark.blacklist.enabled","false");
        }
            
        // Without Kerberos the job is submitted on behalf of the user given to setUser.
        if (!isKerberos) {
            sparkLauncher.addSparkArg("--proxy-user", user);
        }

        String queueName = config.get("queueName");
            if (queueName != null && !queueName.isEmpty()) {
                sparkLauncher.addSparkArg("--queue", queueName);
        }

        if (hiveConfFilePath != null && !hiveConfFilePath.isEmpty()) {
            sparkLauncher.addFile(hiveConfFilePath);
        }

        // Executor sizing runs before the custom properties, so a spark.* entry in
        // hadoopProperties with the same key replaces the value set there.
        configureExecutor(stmtType, sparkLauncher);
        // add custom properties to launcher; only keys starting with "spark." are applied,
        // using HashMap for set-like structure, "=" separates key and value
		String hadoopProperties = config.get("hadoopProperties");
		// For example, "spark.a=1|mapred.x=2,spark.b=3" parses to three pairs, and only spark.a
		// and spark.b are applied.
		sparkLauncher = addConfToLauncher(sparkLauncher,
										  getConfiguration(hadoopProperties, "="),
										  SparkSetter.setConf);

		// add custom spark arg to spark launcher, should be in form of
		// <argname> <value> <argname> <value>
		String sparkArgs = "";	// currently no custom spark args are passed
		// An empty string produces an empty map, so this call leaves the launcher unchanged.
		sparkLauncher = addConfToLauncher(sparkLauncher,
										  getConfiguration(sparkArgs, " "),
										  SparkSetter.addSparkArg);

		// add custom jar to spark launcher
		String addUserJars = config.get("customAddJar");
		// customAddJar is a comma-separated list, and each element becomes its own addJar call.
		sparkLauncher = addConfToLauncher(sparkLauncher, addUserJars, SparkSetter.addJar, ",");

		// Added logfile for spark launcher for debug
		String logFilePath = config.get("logfilePath");
		if (logFilePath != null && !logFilePath.isEmpty()) {
			// The file name is appended directly to logfilePath, and both stdout and stderr of the
			// launcher process are appended to this one file.
			File sparkLauncherLog = new File(logFilePath + "spark_rc.log");
			sparkLauncher.redirectError(ProcessBuilder.Redirect.appendTo(sparkLauncherLog));
			sparkLauncher.redirectOutput(ProcessBuilder.Redirect.appendTo(sparkLauncherLog));
		}

		return sparkLauncher;
	}

	//overload the addConfToLauncher()
	private SparkLauncher addConfToLauncher(SparkLauncher sparkLauncher,
										 Map<String, String> sparkCustomConf,
										 SparkSetter sparkSetter) {
		// Null or empty input is a no-op. Only setConf, addSparkArg and setPropertiesFile are
		// handled, and any other setter logs one warning per entry.
		if (sparkCustomConf != null && !sparkCustomConf.isEmpty() && sparkSetter != null) {
			log.trace("sparkSetter :: " + sparkSetter);
			// The HashMap gives no iteration order, so entries are applied in no fixed sequence.
			for (Map.Entry<String, String> entry : sparkCustomConf.entrySet()) {
				switch (sparkSetter){
					case setConf: {
						String key = entry.getKey();
						// only spark properties are applied
						if (key.startsWith("spark.")) {
							sparkLauncher.setConf(entry.getKey(), entry.getValue());
						}
						break;
					}

					case addSparkArg: {
						sparkLauncher.addSparkArg(entry.getKey(), entry.getValue());
						break;
					}

					case setPropertiesFile: {
						// Only the value is used, so with several entries the last one applied
						// determines the properties file.
						sparkLauncher.setPropertiesFile(entry.getValue());
						break;
					}

					default: {
						log.warn("Invalid value of SparkSetter");
					}
				}
			}
		}
		return sparkLauncher;
	}
	
    //overload the addConfToLauncher()
    private SparkLauncher addConfToLauncher(SparkLauncher sparkLauncher,
                                            String jarListString,
                                            SparkSetter sparkSetter,
                                            String splitter) {
        // The splitter is a regular expression passed to String.split, and addJar is the only
        // setter handled here.
        if (jarListString != null && !jarListString.isEmpty() && sparkSetter != null) {
            log.trace("sparkSetter :: " + sparkSetter);
            String[] jarsList = jarListString.split(splitter);
          
            for (String jar : jarsList) {
                switch (sparkSetter){
                	case addJar: {
					sparkLauncher.addJar(jar);
                		break;
                	}

                	default: {
                		log.warn("Invalid value of SparkSetter");
					}
				}
            }
        }
        return sparkLauncher;
    }

    private void configureExecutor(SparkAppRequest.StmtType stmtType, SparkLauncher sparkLauncher) {

        // Metadata, help, validate and explain statement types are pinned to a single one-core
        // executor with dynamic allocation off; every statement type gets the Kryo serializer.
        if (Stream.of(SparkAppRequest.StmtType.metadata,
                SparkAppRequest.StmtType.helpMetadata,
                SparkAppRequest.StmtType.helpExecute,
                SparkAppRequest.StmtType.validate,
                SparkAppRequest.StmtType.explainExportExecute,
                SparkAppRequest.StmtType.explainImportExecute,
                SparkAppRequest.StmtType.explainSelectWithInsert)
                .anyMatch(stmtType::equals))
        {
            sparkLauncher.setConf("spark.executor.instances", "1");
            sparkLauncher.setConf("spark.executor.cores", "1");
            sparkLauncher.setConf("spark.dynamicAllocation.enabled", "false");
        }

        sparkLauncher.setConf("spark.serializer", "org.apache.spark.serializer.KryoSerializer");
    }


	/*
	Method to split a configuration string into key-value pairs
	 */
	private Map<String, String> getConfiguration(String input,
												 String splitter){
		log.trace("input :: " + input + " Splitter :: " + splitter);
		Map<String, String> customMap = new HashMap<>();
		if(input != null && !input.isEmpty()) {
			// Entries are separated by "|" or ",", and each entry is then split on the given
			// splitter.
			String[] properties = input.split("[|,]");    //split on pipe or comma

			for (String property: properties){
				// Only the first two parts are kept, so "a=b=c" becomes a -> b. An entry without
				// the splitter throws ArrayIndexOutOfBoundsException, and a repeated key keeps its
				// last value.
				customMap.put(property.split(splitter)[0], property.split(splitter)[1]);
			}
		}
		return customMap;
	}

    /**
     * Setting isKerberos property in QGSparkLauncher.
     * @param isKerberos boolean flag
     * @return QGSparkLauncher
     */
    QGSparkLauncher isKerberos(boolean isKerberos) {
        this.isKerberos = isKerberos;
        return this;
    }

	/**
	 * Setting hiveConfFilePath property in QGSparkLauncher.
	 * @param hiveConfFilePath
	 * @return QGSparkLauncher
	 */
	QGSparkLauncher setHiveConfFilePath(String hiveConfFilePath){
		this.hiveConfFilePath = hiveConfFilePath;
		return this;
	}

    /**
     * Returns this so the setter can be chained with the other configuration setters before
     * launching.
     */
    public QGSparkLauncher setUser(String user) {
		this.user = user;
		return this;
	}
}
