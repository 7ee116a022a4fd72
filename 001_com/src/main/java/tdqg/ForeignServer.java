package tdqg;

import com.pribedex.querygrid.qgc.spark.QGClassLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/*
 * Main class exposed to our Spark users to interact with our connector
 */
public class ForeignServer {

	private static FileSystem fs = null; //hdfs
	private ServerLoaderI loader;
	private String jars = "";
	private String soJar = ""; //tdqgi jar
	private String key = "";
	private Map<String,String> configs;
	private static final String FS_EXT = ".fs";
	/**
	 * Built once when the class loads, so every ForeignServer and every static helper shares one
	 * Hive-enabled session.
	 */
	private static final SparkSession SPARK = SparkSession.builder().enableHiveSupport().getOrCreate();
	/**
	 * Keyed by connectorPath plus fabricPath, so servers using the same install share one class
	 * loader instead of loading the jars again.
	 */
	private static final Map<String,QGClassLoader> CL_CACHE = new HashMap<String,QGClassLoader>();

	//create a dummy file under /tdqg-spark/ if it is missing
	private static void createDummyFileIfNotExist() throws IOException {		
		// The dummy file is 10,000 bytes: 1,000 writes of the 10-character string.
		Path file=new Path("/tdqg-spark/tdqg-spark.txt");
		if (!fs.exists(file)) {
		   	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fs.create(file)));
			for (int i = 0; i < 1_000; i++) {
		    	bw.write("1234567890");
		    }
		    bw.close();
		}		
	}
	
	//initialize fs if needed and check full access to /tdqg-spark/
	private static void createFSDirIfNotExist() throws IOException {
		// The static fs is created lazily here, and every other static method reaches it through
		// this call.
		if (fs == null) {
			fs = FileSystem.get(new Configuration());
		}		

		try {
			// Requires read, write and execute on the directory, and reports a failure as an
			// unchecked exception pointing at the setup guide.
			fs.access(new Path("/tdqg-spark/"), FsAction.ALL);
		} catch (IOException e) {
			throw new RuntimeException("Error while attempting to access: /tdqg-spark/ See 'Creating an HDFS Directory for the Spark SQL Connector' section in the QueryGrid Installation and User Guide. IOException: "+e.getMessage());
		}

	}
	
	/*
	 * Create new ForeignServer
	 * @param link link name in config file
	 * @param version version in the config file
	 * @param name a unique name to identity this connection
	 */
	public ForeignServer(String link, String version, String name) throws IOException {
		// A dot would break the split on "." that showForeignServers uses to strip the .fs
		// extension.
		if (name.contains(".")) {
			throw new RuntimeException("Foreign Server name must not contain dot");
		}		
	
		ForeignServer.createFSDirIfNotExist();
		Path file=new Path(getFilePath(name));
		if (fs.exists(file)) {
			throw new RuntimeException("Foreign Server name already exists -- use ForeignServer(name) to load it or create a new one with a different name");
		}
		ForeignServer.createDummyFileIfNotExist();
						
		// Must run before getLoader, because it fills configs, jars, soJar and the cache key that
		// getLoader reads.
		getNVPs(link,version);
		//load and save new connection into the file system
		System.out.println("Creating new Foreign Server...");		
		// Starts with an empty table map, and the loader writes the backing file at this path.
		this.loader = getLoader(ForeignServer.SPARK, link,version,getFilePath(name),new HashMap<String,String>());	
		System.out.println("Foreign Server ready to use");
	}

	/*
	 * Load existing ForeignServer	
	 * @param name a unique name to identity this connection that was passed to ForeignServer(link,version,name) on create
	 */
	public ForeignServer(String name) throws IOException {
		if (name.contains(".")) {
			throw new RuntimeException("Foreign Server name must not contain dot");
		}
		
		ForeignServer.createFSDirIfNotExist();
		Path file=new Path(getFilePath(name));
		if (!fs.exists(file)) {
			throw new RuntimeException("Unable to find a foreign server object already created with the name: "+name+", specify the correct name or create a new ForeignServer, passing in linkname, version, and foreign server name.");
		}
		ForeignServer.createDummyFileIfNotExist();
		Map<String,String> map = new HashMap<String,String>();	
		
		System.out.println("Loading existing Foreign Server...");		
		// The file layout is the link on line one, the version on line two, then an optional line
		// of name:value pairs separated by ";".
		BufferedReader br=new BufferedReader(new InputStreamReader(fs.open(file)));
		String link = br.readLine();
		String version = br.readLine();

		getNVPs(link,version);
		String kvstr = br.readLine();
		if (kvstr != null) {
			String[] kvs = kvstr.split(";");
	
			//validate table is still loaded in Spark
			for (String kv : kvs) {
				String k = kv.split(":")[0];
				System.out.print("Validating "+k+"...");
				try {
					// Only tables that Spark can still describe are kept, so entries for dropped
					// tables leave the map passed to the loader.
					ForeignServer.SPARK.sql("describe "+k);
					System.out.println(" OK");
			       	// An entry with no ":" throws here, inside the try, and is treated like a
			       	// missing table.
			       	String v = kv.split(":")[1];
			       	map.put(k, v);
				} catch (Exception e) {
					System.out.println(" no longer exists, deleting from FS");
				}
			}
		}
		br.close();
		this.loader = getLoader(ForeignServer.SPARK, link,version,getFilePath(name),map);		
		System.out.println("Foreign Server ready to use");		
	}
	
	
	//loader includes tdqgi
	private ServerLoaderI getLoader(SparkSession spark, String link, String version, String file, Map<String,String> map) {
		QGClassLoader cl;		
		// The first ForeignServer for a given key fixes the jar list. Later servers with the same
		// key reuse that loader even if the jars differ.
		if (!ForeignServer.CL_CACHE.containsKey(key)) {
			cl = new QGClassLoader(Thread.currentThread().getContextClassLoader(),jars.split(":"),soJar);
			ForeignServer.CL_CACHE.put(key,cl);
		} else {
			cl = ForeignServer.CL_CACHE.get(key);
		}
		try {
			// ServerLoader is loaded through the QueryGrid class loader and used only through
			// ServerLoaderI, which this class loader is expected to share with the caller.
			return (ServerLoaderI) cl.loadClass("tdqg.loader.ServerLoader").getConstructor(SparkSession.class, String.class, String.class, String.class, Map.class, Map.class)
					.newInstance(spark,link,version,file,this.configs,map);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to get loader");
		}		
	}
	
	private void getNVPs(String link, String version) {
		StringBuilder jarss = new StringBuilder();					
		// Link and version are lower-cased, so for example link "Hive", version "Active" reads
		// hive_active.conf.
		String configPath = "/etc/opt/teradata/tdconfig/tdqg/"+link.toLowerCase()+"_"+version.toLowerCase()+".conf";		
		try (FileInputStream inputStream = new FileInputStream(configPath)) {
			Properties properties = new Properties();			   
		    properties.load(inputStream);
		    
		    configs = new HashMap<String,String>();
		    configs.put("shmPath",properties.getProperty("shmPath"));
		    // importTimeout is left out of configs when it is unset. The other keys are stored
		    // even when their value is null.
		    if (properties.getProperty("importTimeout") != null) {
		    	configs.put("importTimeout",properties.getProperty("importTimeout"));	
		    }				    
		    configs.put("responseTimeout",properties.getProperty("responseTimeout"));
		    configs.put("readTimeout",properties.getProperty("readTimeout"));
		    configs.put("writeTimeout",properties.getProperty("writeTimeout"));
		    configs.put("linkBufferCount",properties.getProperty("linkBufferCount"));
		    configs.put("linkBufferSize",properties.getProperty("linkBufferSize"));
		    configs.put("linkHandshakeTimeout",properties.getProperty("linkHandshakeTimeout"));
		    configs.put("linkHeartbeatInterval",properties.getProperty("linkHeartbeatInterval"));
		    configs.put("enableLogging",properties.getProperty("enableLogging"));
			configs.put("logfilePath",properties.getProperty("logfilePath"));
		    String connPath = properties.getProperty("connectorPath");
		    configs.put("connectorPath", connPath);
		    
			// The connector path must be set and must contain "tdqg-spark-connector", otherwise it
			// is rejected before any directory is listed.
			if (connPath == null || !connPath.contains("tdqg-spark-connector")) {
				throw new RuntimeException(connPath+" does not look like a Spark connector");
			}
		 
			//get spark-loader jars under connectorPath and add to jars so we can load ServerLoader
			File[] jarFiles = new File(connPath).listFiles();
			for (File jarFile : jarFiles) {
				String jar = jarFile.getAbsolutePath();

				if (jar.toLowerCase().contains("spark-loader-")) {
					// Each jar is prefixed with ":", so jars starts with an empty entry when it is
					// split on ":".
					jarss.append(":"+jar);
				}
			}
			
			//get tdqgi-all jar under fabricPath
		    String fabPath = properties.getProperty("fabricPath");
		   	key = connPath+fabPath;		    
			jarFiles = new File(fabPath).listFiles();
			for (File jarFile : jarFiles) {
				String jar = jarFile.getAbsolutePath();
				if (jar.toLowerCase().contains("tdqgi-all")) {		
					// If several jars match, the last one listed wins for soJar and for the Spark
					// conf value, though all of them go into jars.
					soJar = jar;
					jarss.append(":"+jar);
					//expose the tdqgi jar path through the Spark conf
					ForeignServer.SPARK.conf().set("tdqgiJarPath", jar);
				}
			}

			jars = jarss.toString();	
	        properties.clear();
			
		} catch (Exception  e) {
			// Any failure in this block, including a bad connector path or an unreadable
			// directory, is reported with this message about a missing file.
			throw new RuntimeException(
					"Config file: " + configPath + " does not exist, check ForeignServer statement contains correct link and version");
		}	
		
	}
	
	/*
	 * List schemas in foreign server
	 */
	public void showSchemas() {
		// A null schema and a null table make this call list schemas. Passing only a schema or
		// only a table narrows the listing.
		loader.help(null,null,null);
	}
	
	/*
	 * List Tables in schema
	 */
	public void showTables(String schema) {
		loader.help(null,schema,null);
	}
	
	/*
	 * Show Columns
	 */	
	public void showColumns(String ftbl) {
		loader.help(null,null,ftbl);		
	}
	
	/*
	 * List existing tables in Spark
	 */
	public void show() {
		loader.show();
	}
	
	/*
	 * Show Sql used to create table
	 * @param name table name already created in Spark
	 */		
	public void show(String name) {
		loader.show(name);
	}
	
	/*
	 * Create a table in Spark based on given foreign server table
	 * @param name tablename for Spark
	 * @param ftbl name of table in foreign server
	 */		
	public void create(String name, String ftbl) throws IOException {
		loader.create(name,ftbl);
	}
	
	/*
	 * Drop both underlying Spark table and table in foreign server
	 * @param name of table, drop will use information about original table to drop in foreign server
	 */		
	public void drop(String name) throws IOException {
		loader.drop(name);
	}
	
	/*
	 * Describe existing Spark table
	 * @param name table name already created in Spark
	 */		
	public void describe(String name) {
		loader.describe(name);
	}
	
	/*
	 * set session override for next query
	 * @param value override value
	 */		
	public void setSessionOverride(String value) {
		loader.setSessionOverride(value);			
	}
	

    /*
     * List names of all foreign servers
     */
	public static void showForeignServers() throws IOException {
		ForeignServer.createFSDirIfNotExist();
		Path dir=new Path("/tdqg-spark/");
		FileStatus[] fileStatus = fs.listStatus(dir);		
		System.out.println("Listing all Foreign Servers...");
		for (FileStatus status : fileStatus) {
			String name = status.getPath().getName();			
			//only get names of files created from ForeignServer (they end with .fs)
			if (status.isFile() && name.endsWith(ForeignServer.FS_EXT)) {
				// Prints the text before the first dot, which is the whole server name because
				// names cannot contain dots.
				System.out.println(name.split("\\.")[0]);	
			}		
	    }
	}
		
    /*
     * Drop existing foreign server (named, physical file) and drop any created objects with that physical file (Spark tables)
     */
	public static void dropForeignServer(String name) throws IOException {
		ForeignServer.createFSDirIfNotExist();
		System.out.println("Deleting Foreign Server...");
		Path file = new Path(getFilePath(name));
		//check it's actually there
		if (!fs.exists(file)) {
			throw new RuntimeException("Foreign Server not found, so there is nothing to drop");
		}
		// An append that writes nothing. This fails early if the file cannot be opened for
		// writing, before any table is dropped.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fs.append(file)));
		bw.append("");
		bw.close();
		
		//drop tables
		BufferedReader br=new BufferedReader(new InputStreamReader(fs.open(file)));
		//skip link and version lines
		br.readLine();
		br.readLine();
		String kvstr = br.readLine();
		if (kvstr != null) {
			String[] kvs = kvstr.split(";");
	
			//drop any tables not yet dropped by user
			for (String kv : kvs) {
				String k = kv.split(":")[0];
				System.out.print("Dropping "+k+"...");
				try {
					ForeignServer.SPARK.sql("drop table "+k).show();
					System.out.println(" OK");
				} catch (Exception e) {
					System.out.println(" no longer exists, ignore");
				}
			}
		}
		br.close();
		// The backing file is deleted only after every listed table has been attempted. Each
		// failed table drop is ignored.
		fs.delete(file, false);
		System.out.println("Foreign Server deleted");
	}
	
	/*
	* Convenience method to run any Spark sql and show up to 1000 rows. 
	* @param sql statement to run
	*/	
	public static void sql(String sql) {
		// Shows up to 1,000 rows without truncating long cell values.
		ForeignServer.SPARK.sql(sql).show(1000,false);
	}
	
	/*
	* Convenience method to run any Spark sql and return a Dataset. 
	* @param sql statement to run
	*/	    
	public static Dataset<Row> getDatasetFromSql(String sql) {
		return ForeignServer.SPARK.sql(sql);
	}
	
	/*
	 * Path of the file backing a foreign server
	 */
	private static String getFilePath(String name) {
		return "/tdqg-spark/"+name+FS_EXT;		
	}	
}
