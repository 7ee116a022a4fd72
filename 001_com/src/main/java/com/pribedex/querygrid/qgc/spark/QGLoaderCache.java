/*
 * Creates QGSparkLoader instances by loading a named class through a QGClassLoader cached per key
 * in a static map, so callers sharing a key share one set of defined classes. The first getLoader
 * call also compares the version of the jar this code came from with the spark-loader jar version
 * in the list. unsetVersionCheck lets that comparison run again.
 */
package com.pribedex.querygrid.qgc.spark;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.types.StructType;

public class QGLoaderCache {
    private QGLoaderCache() {}
    private static boolean isVersionChecked = false;
    private static Map<String, QGClassLoader> classLoaderCache = new HashMap<String, QGClassLoader>();

    public static QGSparkLoader getLoader(String className, String[] jars, String soJar, String key) throws Exception {
        QGClassLoader cl = null;
        // Only the key is compared. A later call with the same key but different jars or soJar
        // reuses the first loader and its jar list.
        if (!classLoaderCache.containsKey(key)) {
            cl = new QGClassLoader(Thread.currentThread().getContextClassLoader(), jars, soJar);
            classLoaderCache.put(key, cl);
        } else {
            cl = classLoaderCache.get(key);
        }
        if (!isVersionChecked) {
            // Checked only once until unsetVersionCheck is called.
            checkForLoaderFactoryJarVersionVsSparkLoaderMismatch(jars);
            isVersionChecked = true;
        }
        return (QGSparkLoader) cl.loadClass(className).newInstance();
    }

    public static void unsetVersionCheck() {
        isVersionChecked = false;
    }

    /**
     * Expects jstr to be a JSON array holding one object per schema field, in field order.
     */
    public static String pruneJSONString(String jstr, StructType schema, String[] columns) {
        try {
            List<Map<String, Object>> prunedjsonObjects = new LinkedList<>();
            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, Object>> jsonObjects =
                    mapper.readValue(jstr, new TypeReference<List<Map<String, Object>>>() {});
            // The output follows the order of columns. With fields id, Name, age and columns name,
            // id, the result is entry 1 then entry 0. A repeated column repeats its entry, and an
            // unmatched column adds nothing.
            for (String col : columns) {
                int i = 0;
                for (String name: schema.fieldNames()) {
                    if (name.equalsIgnoreCase(col)) {
                        prunedjsonObjects.add(jsonObjects.get(i));
                    }
                    ++i;
                }
            }
            // An empty selection yields an empty string, not an empty JSON array.
            if (prunedjsonObjects.isEmpty() || prunedjsonObjects.size() == 0) return "";
            return mapper.writeValueAsString(prunedjsonObjects);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    protected static boolean checkForLoaderFactoryJarVersionVsSparkLoaderMismatch(String[] jars) {
        boolean isDifferent = false;
        try {
            String loaderFactoryVersion = getLoaderFactoryVersion();
            String loaderVersion = getSparkLoaderVersion(jars);
            // matches treats loaderVersion as a regular expression applied to the whole factory
            // version. Any exception during the check is printed, and the method returns false.
            if (!loaderFactoryVersion.matches(loaderVersion)) {
                System.out.println("Warning: " + QGConstants.LOADER_FACTORY_VERSION_MISMATCH_WARNING);
                isDifferent = true;
            }
        } catch (Exception e) {
            String message = "Unable to check for LoaderFactory jar mismatch due to this exception: " + e;
            System.out.println(message);
        }
        return isDifferent;
    }

    /**
     * Returns the text between the prefix and the last four characters, so spark-loader-abc.jar
     * with prefix spark-loader- gives abc. A null name or an absent prefix gives an empty string.
     */
    protected static String getVersion(String name, String loaderPrefix) {
        String version = new String();
        if (name != null) {
            int startIndexOfLoaderName = name.indexOf(loaderPrefix);
            if (startIndexOfLoaderName != QGConstants.INDEX_NOT_FOUND) {
                int startIndexOfVersion = startIndexOfLoaderName + loaderPrefix.length();
                // Chop off .jar suffix
                version = name.substring(startIndexOfVersion, (name.length() - QGConstants.LENGTH_OF_JAR_EXTENSION));
            }
        }
        return version;
    }

    private static String getLoaderFactoryVersion() throws URISyntaxException {
        String version = new String();
        // The code-source location of QGConstants, which is the jar this connector was loaded
        // from.
        String loaderFactoryUri = QGConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI().toString();
        if (loaderFactoryUri != null) {
            version = getVersion(loaderFactoryUri, QGConstants.LOADER_FACTORY_VERSION_PREFIX);
        }
        return version;
    }

    private static String getSparkLoaderVersion(String[] jars) throws URISyntaxException {
        String version = new String();
        if (jars != null && jars.length > 0) {
            for (int i = 0; i < jars.length; ++i) {
                // The first spark-loader jar found is used.
                if (jars[i].contains(QGConstants.SPARK_LOADER_VERSION_PREFIX)) {
                    version = getVersion(jars[i], QGConstants.SPARK_LOADER_VERSION_PREFIX);
                    break;
                }
            }
        }
        return version;
    }
}
