package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.QueryRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import java.util.Base64;

/**
 * Helper methods for the Hive connector.
 *
 */
@SuppressWarnings({"squid:CallToDeprecatedMethod", "squid:S2068", "squid:S1312"})
public class HiveConnectorUtils {
	public static final String HTTP = "http://";
	
	// Static helpers only; never instantiated.
	private HiveConnectorUtils(){
	}

	public static String getVendorJarPath(String output, String vendor)
	{
		String jarPath = "";
		if (!output.isEmpty()) {
			if (vendor.equals("CDH")) {
				// CDH gets "/lib/" appended and the others just "/", so "/a/b" becomes "/a/b/lib/"
				// or "/a/b/".
				jarPath = getPath(output, 2) + "/lib/";
			} else { // as of now other vendors are. HortonWorks, AWS EMR,GCP
						// DataProc
				jarPath = getPath(output, 2) + "/";
			}
		}
		return jarPath;
	}


	public static String getPath(String text, int num) {
		// Drops everything before the first '/', then removes num trailing path segments. For
		// example, "x /a/b/c/d.jar" with num 2 gives "/a/b". The text must contain a '/',
		// otherwise substring throws.
		text = text.substring(text.indexOf("/"));
		for (int i = 0; i < num; i++) {
			int lastFirst = text.lastIndexOf('/');
			text = text.substring(0, lastFirst);
		}
		return text;
	}
	
	public static String executeCommand(String command) throws SQLException {
        StringBuilder output = new StringBuilder();

        // Runs through /bin/sh so pipes in the command work. Stderr is discarded and the exit
        // status is never read, so a grep with no match simply yields "".
        String[] cmd = { "/bin/sh", "-c", command };
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator between them.
                output.append(line);
            }
            // Output is drained before waiting, since waiting first could block once the child
            // fills the pipe.
            p.waitFor();

        } catch (Exception e) {
           // Every failure, interruption included, surfaces as SQLException.
           throw new SQLException(e);
        }
        return output.toString();
    }

	// Storage bytes by precision: 1–2 gives 1, 3–4 gives 2, 5–9 gives 4, 10–18 gives 8, and 19–39
	// gives 16. Only 0 to 39 is accepted, and 0 returns 1.
	public static int getDecimalLength(int precision) {
		if (0 > precision || 39 < precision) {
			throw new RuntimeException("invalid precision: " + precision);
		} else if (18 < precision) {
			return 16;
		} else if (9 < precision) {
			return 8;
		} else if (4 < precision) {
			return 4;
		} else if (2 < precision) {
			return 2;
		} else {
			return 1;
		}
	}
	
	public static String getImportViewName(QueryRequest request, String tempDB) {
		// For example, tempDB "tmp" and UUID "ab-cd" give "tmp.import_view_ab_cd_EXEC".
		return tempDB + ".import_view_" + request.getUUID().replace("-", "_") + "_EXEC";
	}

    // placeholder salt
    private static final byte[] SALT = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, };

    public static String encrypt(String property, String password) throws GeneralSecurityException, UnsupportedEncodingException {
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            final SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password.toCharArray()));
            final Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Decrypting needs the same SALT, iteration count 20 and password.
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
            return base64Encode(pbeCipher.doFinal(property.getBytes("UTF-8")));
    }
    
    // 57 bytes encode to exactly 76 characters, and the MIME encoder puts no separator after that
    // last line, so one is appended. 58 bytes give 76 characters, a separator and 4 more
    // characters, with nothing appended.
    private static String base64Encode(final byte[] bytes) {
        // 76-character lines, each full one (57 bytes, the last too) ended by a line separator.
        return Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(bytes) + (bytes.length > 0 && bytes.length % 57 == 0 ? System.lineSeparator() : "");
    }
    
    /**
     * setting java ThreadContextClassLoader explicitly, as it may come 
     * from the connector class loader and used later while accessing 
     * and de-serializing classes.
     * (use the classloader from the object and set the context 
     * class loader) 
     *
     * @param obj object whose class loader is used
     */
    public static void setThreadContextClassLoader(Object obj){
    	// Affects only the calling thread, and stays set until something resets it.
    	ClassLoader classLoader = obj.getClass().getClassLoader();
		Thread.currentThread().setContextClassLoader(classLoader);
    }
    
    /**
     * Creates a standard SQLException so query grid can differentiate between users errors
     * that can be fixed and internal errors that cannot be fixed.  
     * 
     * @param existingError Error being thrown
     * @param hiveException Exception received from Hive
     * @return SQLException carrying the error message, code and cause
     */
    public static SQLException createSQLException(HiveErrors existingError, Throwable hiveException) {
    	// The two messages are joined with no separator, and the SQLState is always
    	// "[ConnectorException]".
    	return new SQLException(existingError.getMessage() + hiveException.getMessage(),
    			"[ConnectorException]", existingError.getCode(), hiveException);
    }
    
    /**
     * Searches the given search paths for the jars in jarList and adds all files found
     * under the CustomJarPath locations.
     * If the hive standalone jdbc jar is missing, the search is repeated with the
     * HDI jar list instead.
     * Any remaining missing jars throw a runtime exception, unless the only missing jar
     * is the xerces jar.
     * @param searchPath comma separated list of directories to search
     * @param customJarPath comma separated list of custom jar directories
     * @param jarList names (patterns) of required jars
     * @param config connector configuration
     * @return Map of jar names and its corresponding path.
     * @throws IOException 
     * @throws RuntimeException
     */
    public static Map<String, String> getJarPath(String searchPath, String customJarPath,
            List<String> jarList, Map<String, String> config) throws IOException, RuntimeException {
        try {
            // Search custom jar path and put it the map
            Map<String, String> customJars = searchCustomJarPath(customJarPath);
            // Entries are trimmed, so "a, b" gives "a" and "b".
            List<String> searchPaths = Arrays.stream(searchPath.split(","))
                    .map(String::trim)
                    .collect(Collectors.toList());
            // Searching for jars in the given search paths.
            Map<String, String> hadoopJarPaths = searchJarsFromPath(jarList, searchPaths);
            // Check for missing jars in the image
            if (jarList.size() > hadoopJarPaths.keySet().size()) {
                // Keys of hadoopJarPaths are the jarList patterns themselves, so removing them
                // leaves exactly the unmatched patterns.
                List<String> missingJars = new ArrayList<String>(jarList);
                missingJars.removeAll(hadoopJarPaths.keySet());
                // If missing jars contains hive standalone jar, search again with the HDI jar list
                if (missingJars.contains("hive-jdbc-.*-standalone.jar")) {
                    // Searching for jars in the given search paths
                    hadoopJarPaths = HiveConnectorUtils.searchJarsFromPath(HiveConstants.hadoopHDIRemoteConnJars, searchPaths);
                    // Check for missing jars in the image
                    missingJars = new ArrayList<String>(HiveConstants.hadoopHDIRemoteConnJars);
                    // From here on, missingJars covers the HDI list only; misses from the first
                    // list are discarded.
                    missingJars.removeAll(hadoopJarPaths.keySet());
                }
                
                // An "isTest" key with any value skips the missing-jar check entirely.
                if(!config.containsKey("isTest") && !missingJars.isEmpty()) {
                	if(missingJars.size() == 1 && missingJars.contains("xercesImpl.jar")) {
                		// Adding jars from customJarPath directly, since we are ignoring only the missing
                		// xerces jar.
                		hadoopJarPaths.putAll(customJars);
                		// xercesImpl.jar is the only jar that may be missing; any other miss fails
                		// connector creation.
                		return hadoopJarPaths; 
                	} else {
                		throw new RuntimeException("The following JARs are missing in the classpath, " +
                            "'Hadoop Library Path' NVP needs to include paths for the listed JARs: " + missingJars.toString());
                	} 
                } 
            }    
            // Adding jars from customJarPath directly
            hadoopJarPaths.putAll(customJars);
            // Custom entries are keyed by file name and added last, so a custom file named exactly
            // like a pattern replaces that entry.
            return hadoopJarPaths;   
        } catch (AccessDeniedException e) {
            throw new RuntimeException("AccessDeniedException: Cannot access path " + searchPath);
        }

    }

    /**
     * Method to search custom jar path, if available and returns map of jar name and its path.
     * @param customJarPath comma separated list of custom jar directories
     * @return Map of jar names and its path.
     */
    private static Map<String, String> searchCustomJarPath(String customJarPath) {
        Map<String, String> jarPaths = new LinkedHashMap<String, String>();
        // Fetch all jar files in the custom jar path if exists
        if (customJarPath != null && !customJarPath.isEmpty()) {
            File directory;
            // Every file in each listed directory is taken, jar or not. Paths that are not
            // directories are skipped, and a later directory overwrites an earlier file of the
            // same name.
            String[] paths = customJarPath.split(",");
            for (int j = 0; j < paths.length; j++) {
                directory = new File(paths[j].trim());
                if (directory.isDirectory()) {
                    File[] files = directory.listFiles();           
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            jarPaths.put(files[i].getName(), files[i].getAbsolutePath());
                        }
                    }
                }
            }
        }
        return jarPaths;
    }
    
    /**
     * Method to search jars in the given search path and returns the jars found.
     * @param jarList List of jars to be validated
     * @param hadoopLibPath Path to be searched
     * @return Map of jar names found and their paths.
     * @throws IOException
     */
    private static Map<String, String> searchJarsFromPath(List<String> jarList, List<String> hadoopLibPath)
            throws IOException {
        Map<String, String> jarPaths = new LinkedHashMap<String, String>();
        for (String jarName : jarList) {
            for (String filePath : hadoopLibPath) {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    // Depth 1 matches only direct children, and jarName is a regular expression
                    // over the whole file name. toRealPath resolves symlinks and throws if the
                    // directory cannot be resolved.
                    Stream<Path> p = Files.find(Paths.get(filePath).toRealPath(), 1,
                            (path, basicFileAttributes) -> path.getFileName().toString().matches(jarName));

                    Optional<Path> jarPath = p.findFirst();
                    // Closing the stream
                    p.close();
                    if (jarPath.isPresent()) {
                        jarPaths.put(jarName, jarPath.get().toString());
                        // The first search path with a match wins; later paths are not checked for
                        // that pattern.
                        break;
                    }
                }
            }
        }
        return jarPaths;
    }

    /**
     * Builds a string representation of the config map with password values masked.
     * 
     * @param map config map
     * @return string representation of config map
     */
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
			// Any key containing "password", in any case, is masked. A null value prints as
			// "null".
			if (key.toLowerCase().contains("password")) {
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
	
	public static String getNotNullOrEmpty(String argument, String argumentName) {
		Objects.requireNonNull(argument, argumentName + " is null");
		checkArgument(!argument.isEmpty(), argumentName + " is empty");
		return argument;
	}

	public static void checkArgument(boolean expression, String errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(errorMessage);
		}
	}
	
	public static boolean checkNotNullOrEmpty(String str) {
		return Objects.nonNull(str) && !str.isEmpty();
	}

	/**
	 * Removes the JDBC connection string from the exception message; if it is not found,
	 * the message is cut off where a "jdbc:hive2:" url starts.
	 * 
	 * @param jdbcExceptionMsg jdbc exception message
	 * @param jdbcConnectionStr jdbc connection string
	 * @return jdbc exception message without the connection string
	 */
	public static String handlePasswordInJDBCException(String jdbcExceptionMsg,
			final String jdbcConnectionStr) {
		if (jdbcExceptionMsg.contains(jdbcConnectionStr)) {
			// Removes every occurrence of the connection string.
			jdbcExceptionMsg = jdbcExceptionMsg.replace(jdbcConnectionStr, "");
		} else {
			int idx = jdbcExceptionMsg.indexOf("jdbc:hive2:");
			if (idx > -1) {
				jdbcExceptionMsg = jdbcExceptionMsg.substring(0, idx);
			}
		}
		return jdbcExceptionMsg;
	}
}
