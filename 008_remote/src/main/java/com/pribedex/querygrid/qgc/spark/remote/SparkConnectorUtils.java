package com.pribedex.querygrid.qgc.spark.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class contains utility methods used by different classes of
 * the RemoteConnector.
 *
 */
class SparkConnectorUtils {

    private SparkConnectorUtils() {

    }

    /**
     * Returns the path string to the CDH installation jars, or null if
     * the hadoop version output does not mention CDH.
     *
     * @return the path string for the CDH binary file location
     * @throws SQLException
     */
    public static String getCDHJarPath() throws SQLException {

        String cdhOutput = executeCommand(SparkConstants.CDH_VERSION_COMMAND);
        String jarPath = null;
        if (!cdhOutput.isEmpty()) {
            jarPath = getPath(cdhOutput, 2) + "/jars/";
        }

        return jarPath;
    }

    /**
     * Takes the path starting at the first "/" in the text and strips its
     * last "count" levels.
     *
     * @param text The text from which the extraction needs to be done
     * @param count How many trailing levels to strip
     * @return the base path after stripping the given number of levels
     */
    public static String getPath(String text, int count) {
        // Text with no "/" makes indexOf return -1 and substring throw; the same happens below
        // when fewer than count slashes remain.
        text = text.substring(text.indexOf("/"));
        for (int i = 0; i < count; i++) {
            int lastFirst = text.lastIndexOf('/');
            text = text.substring(0, lastFirst);
        }
        return text;
    }

    /**
     * Executes a command on an underlying OS.
     *
     * @param command The command to be executed on the OS
     * @return a string of the output if any generated out of the command
     * @throws SQLException
     */
    public static String executeCommand(String command) throws SQLException {
        StringBuilder output = new StringBuilder();
        String[] cmd = { "/bin/sh", "-c", command };
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            // Waits for exit before reading stdout, so an output larger than the pipe buffer can
            // block the child and this call.
            p.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so multi-line output becomes one string.
                output.append(line);
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return output.toString();
    }

    /**
     * Returns the length in bytes used for a decimal of the given precision.
     *
     * @param precision Precision of the decimal value
     * @return length of the decimal value in bytes
     */
    public static int getDecimalLength(int precision) {
        // Precision 39 is accepted and falls into the 16-byte range, as does 19 to 38.
        if (precision > 39 || precision < 0) {
            throw new RuntimeException("invalid precision: " + precision);
        } else if (precision > 18) {
            return 16;
        } else if (precision > 9) {
            return 8;
        } else if (precision > 4) {
            return 4;
        } else if (precision > 2) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Sets the context classloader of the current executing thread to the
     * classloader of the given object's class.
     *
     * @param object The object whose classloader is used
     *
     */
    public static void setThreadContextClassLoader(Object object) {
        ClassLoader classLoader = object.getClass().getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    /**
     * Factory API to Create a SQLException from SparkErrors and Throwable.
     *
     * @param error Error Type
     * @param t Throwable Type
     * @return SQLException object
     */
    public static SQLException createSQLException(SparkErrors error, Throwable t) {
        return new SQLException(error.getMessage() + t.getMessage(), "[ConnectorException]", error.getCode(), t);
    }

    public static SQLException createSQLExceptionRemoveConnStringAndAppend(SparkErrors error, Throwable t, String connStr, List<SparkErrorAppendRules> appendRules) {
        // Removes the connection string from the message before it is returned, so credentials it
        // may hold are not shown.
        String errorNoPassword = handlePasswordInJDBCException(t.getMessage(), connStr);
        return new SQLException(error.getMessage() + SparkErrorAppendRules.applyErrorModification(errorNoPassword, appendRules),
                "[ConnectorException]", error.getCode());
    }

    /**
     * Retrieve the list of Hadoop, Hive and Spark Jar path required for the spark connector to load
     * configuration and execute a query.
     *
     * @param searchPath comma separated paths to scan for the jars
     * @param jarList Jar name patterns to look for under the <searchPath>
     * @return map of jar file name and path of the jar
     */
    public static Map<String, String> getJarPath(String searchPath, ArrayList<String> jarList, Map<String, String> config) throws IOException {
        try {
            Map<String, String> jarPaths = new LinkedHashMap<String, String>();
            List<String> libPaths = Arrays.stream(searchPath.split(",")).map(String::trim).collect(Collectors.toList());
            List<String> missingJars = new LinkedList<>(jarList);
            for (String jarName : jarList) {
                for (String filePath : libPaths) {
                    File file = new File(filePath);
                    if (file.isDirectory()) {
                        Stream<Path> p = Files.find(Paths.get(filePath).toRealPath(), 1,
                                (path, basicFileAttributes) -> path.getFileName().toString().matches(jarName));
                        Optional<Path> jarPath = p.findFirst();
                        if (jarPath.isPresent()) {
                            String jarFileName = jarPath.get().getFileName().toString();
                            // Keyed by actual file name, so two patterns matching the same file
                            // add one entry only.
                            jarPaths.put(jarFileName, jarPath.get().toString());
                            // Removes the pattern, not the file name, so missingJars stays
                            // comparable with OptionalJars.
                            missingJars.remove(jarName);
                            break;
                        }
                    }
                }
            }

            // Fail if any required, non-optional jar was not found.
            checkForMissingJars(missingJars, config);

            return jarPaths;
        } catch (AccessDeniedException e) {
            throw new RuntimeException("AccessDeniedException: Cannot access path " + searchPath);
        }
    }

    private static void checkForMissingJars(List<String> missingJars, Map<String, String> config) {
        // A config holding an "isTest" key skips the check entirely, whatever its value.
        if (!config.containsKey("isTest") && !missingJars.isEmpty()) {
            missingJars.removeAll(SparkConstants.OptionalJars);
            if (!missingJars.isEmpty()) {
                throw new RuntimeException(
                        "The following JARs are missing in the classpath, 'Spark Home Path' NVP needs to include paths for the listed JARs: "
                                + missingJars.toString());
            }
        }
    }

    /**
     * Given a string defining an encoding, return true if the encoding is
     * in the ASCII family. [Much easier to use java.nio.charset.Charset to
     * normalize/validate the encoding type before comparing!]
     *
     * @param encoding an encoding string
     * @return false for anything remotely looking like unicode or a null or empty string
     */
    public static boolean isASCII(String encoding) {
        if (encoding != null && !encoding.isEmpty()) {
            // An unknown or illegal name makes Charset.forName throw instead of returning false;
            // aliases such as "latin1" resolve to the same charset.
            Charset charset = Charset.forName(encoding);
            if (charset.equals(StandardCharsets.ISO_8859_1)
                    || charset.equals(StandardCharsets.US_ASCII)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * Compares hadoop configuration file list to the missing conf set
     * generated by the query service for remote data source and generate a
     * RQD configuration file list.
     *
     * @return return RQD missing conf.
     */
    public static Set<String> getMissingConfSet(Map<String, String> config, Queue<String> fileQueue) {

        Set<String> missingConfSet = new HashSet<>();
        String security = config.get("security");
        String executionType = config.get(SparkConstants.EXECUTION_TYPE);

        //if security type set to kerberos, add RQD conf file
        if (security != null && security.equalsIgnoreCase("kerberos")) {
            missingConfSet.addAll(getRQDMissingConf(fileQueue,
                    SparkConstants.kerberosRQDConf));
        }
        //spark remote or launcher if need hive conf or hdfs conf
        if (executionType != null && executionType.equalsIgnoreCase(SparkConstants.SPARK_SUBMIT)) {
            missingConfSet.addAll(getRQDMissingConf(fileQueue,
                    SparkConstants.sparkLauncherOnYarnRQDConf));
        } else {
            missingConfSet.addAll(getRQDMissingConf(fileQueue,
                    SparkConstants.thriftServerOnYarnRQDConf));
        }
        return missingConfSet;
    }

    /**
     *
     * The method helps in removing configuration files which
     * are not required by the Spark Connector for running in a specific mode.
     *
     * @return list of required file configuration.
     */
    private static List<String> getRQDMissingConf(Queue<String> fileQueue,
            List<String> requiredFileConfigurationList) {

        // Keeps the order of the required list and only the names also in the queue.
        return requiredFileConfigurationList.stream().filter(fileQueue::contains)
                .collect(Collectors.toList());
    }

    public static String generateKerberosTicketFileName() {
        // Thread id plus milliseconds keeps names distinct between threads; one thread calling
        // twice in the same millisecond gets the same name.
        return "/tmp/krb5cc_spark_" + Thread.currentThread().getId() + "_" + System.currentTimeMillis();
    }

    public static String configToString(Map<String, String> map) {
        Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();
        if (!i.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Map.Entry<String, String> e = i.next();
            String key = e.getKey();
            String value = e.getValue();
            // Any key containing "password" in any case has its value masked in the output.
            if(key.toLowerCase().contains("password")) {
                value = "******";
            }
            sb.append(key);
            sb.append('=');
            sb.append(value);
            if (!i.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }

    public static String handlePasswordInJDBCException(String exceptionMessage, String connStr) {
        // An exact connection string is cut out; otherwise everything from the first "jdbc:hive2:"
        // on is dropped, removing any URL with credentials.
        if(exceptionMessage.contains(connStr)) {
            exceptionMessage = exceptionMessage.replace(connStr, "");
        } else {
            int idx = exceptionMessage.indexOf("jdbc:hive2:");
            if(idx > -1){
                exceptionMessage = exceptionMessage.substring(0, idx);
            }
        }
        return exceptionMessage;
    }

    public static boolean checkNotNullOrEmpty(String value) {
        return Objects.nonNull(value) && !value.isEmpty();
    }

    public static boolean isEmr() throws SQLException {
        String output = executeCommand(SparkConstants.EMR_VERSION_COMMAND);
        return ! output.isEmpty();
    }

    public static boolean isDataproc() throws SQLException {
        String output = executeCommand(SparkConstants.IS_THIS_DATAPROC_COMMAND);
        return ! output.isEmpty();
    }
}
