/*
 * Writes a JSON string as UTF-16 to a file on the Hadoop file system that the Spark session's
 * configuration resolves for the path, and rethrows any failure as a SQLException.
 */
package com.pribedex.querygrid.qgc.spark.sparkapplication;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.sql.SQLException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.spark.sql.SparkSession;

public final class SparkAppUtils {

	private SparkAppUtils() {
	}

	public static void writeToFileSystem(String jsonInput, String path, SparkSession sparkSession) throws SQLException {

		try {

			Path inputPath = new Path(path);
			Configuration conf = sparkSession.sparkContext().hadoopConfiguration();
			FileSystem fileSystem = inputPath.getFileSystem(conf);
			// FileSystem.create(Path) overwrites any existing file at the path.
			FSDataOutputStream outputStream = fileSystem.create(inputPath);
			// Permissions are applied after the file is created and limit it to its owner: octal
			// 0700 gives read, write and execute to the owner only.
			fileSystem.setPermission(inputPath, FsPermission.createImmutable((short) 0700));

			// Java's UTF-16 encoder writes a byte-order mark and then big-endian units, so readers
			// must decode with the same charset.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-16"));

			writer.write(jsonInput);
			writer.close();
		} catch (Exception e) {
			throw SparkApplication.createSQLException(SparkAppErrors.WriteToFileSystemFailed, e);
		}
	}

}
