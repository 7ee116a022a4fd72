/*
 * Reads and deletes per-application response files on a Hadoop FileSystem under a fixed directory,
 * with each file name derived from a UUID string. readResponseFromFileSystem returns only the
 * first line of the file, decoded as UTF-16, which holds the JSON response.
 * delResponseFromFileSystem removes the same file. Failures in either are logged and rethrown as
 * SQLException carrying SparkErrors codes.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FileHandle {
    FileSystem fs;
    private QGILogger log;
    Map<String, String> config;

     /**
      * FileSystem.get resolves the default file system set in the Hadoop configuration; an
      * IOException there escapes the constructor.
      */
     FileHandle(Configuration conf, QGILogger log, Map<String, String> config) throws IOException {
        this.fs = FileSystem.get(conf);
        this.log = log;
        this.config = config;
    }

    String readResponseFromFileSystem (String uuidString) throws SQLException {
        String jsonString = null;
        int retry = 5;
        // Any exception while opening or reading, including a missing file, is logged and turned
        // into a ReadFromFileSystemFailed SQLException. A file with no lines yields null.
        String fileName = getFileName(uuidString);

            try {
             log.trace("Entering readResponseFromFileSystem");
             jsonString = getJsonString(fileName);
            }catch (Exception e) {
                log.error(e);
                throw SparkConnectorUtils.createSQLException(SparkErrors.ReadFromFileSystemFailed, e);
            }
            log.trace("Exiting readResponseFromFileSystem" + jsonString);
            return jsonString;
        }

    private String getJsonString(String fileName) throws IOException {
        //Used to read first line of file. This is the json response
        Path hdfsReadPath = new Path("/tdqg-spark/" + fileName);
        FSDataInputStream inputStream = fs.open(hdfsReadPath);
        // The file is decoded as UTF-16 and only its first line is read, so anything after the
        // first line break is ignored.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-16"));
        String jsonString = reader.readLine();
        reader.close();
        return jsonString;
    }

    void delResponseFromFileSystem( String uuidString) throws SQLException {
        try {
            log.trace("Entering delResponseFromFileSystem");
            String fileName = getFileName(uuidString);
            //Delete File
            Path hdfsPath = new Path("/tdqg-spark/" + fileName);
            // The delete is non-recursive, and its boolean result is not checked.
            fs.delete(hdfsPath, false);
            log.trace("Exiting delResponseFromFileSystem");
        } catch (Exception e) {
            log.error(e);
            throw SparkConnectorUtils.createSQLException(SparkErrors.DelFromFileSystemFailed, e);
        }
    }

    private String getFileName(String uuidString) {

            // For input abc the name is spark_app_abc.txt, which callers place under the
            // /tdqg-spark/ directory.
            return "spark_app_" + uuidString + ".txt";

    }

    FileSystem getFileSystem() {
         return fs;
    }
}
