package com.pribedex.querygrid.qgc.spark;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.execution.datasources.HadoopFsRelation;
import org.apache.spark.sql.execution.datasources.InMemoryFileIndex;
import org.apache.spark.sql.execution.datasources.NoopCache$;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.sources.SchemaRelationProvider;
import org.apache.spark.sql.types.StructType;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * The data source "com.pribedex.querygrid.qgc.spark" (Spark looks the name up as
 * &lt;name&gt;.DefaultSource). It serves the tables that tdqg.loader.ServerLoader.create makes (options
 * link, version, table, fsname; the columns come from a metadata request) and the temporary views
 * of the remote connector (options tdqg.remote.*, with the columns given). The relation is a file
 * relation of QGFileFormat over the dummy file under /tdqg-spark/, so SELECT and INSERT take
 * Spark's file source paths; the file itself is never read or written.
 */
public class DefaultSource implements RelationProvider, SchemaRelationProvider {

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, scala.collection.immutable.Map<String, String> parameters) {
        // With no columns given, createRelation asks the link for them through a metadata request.
        return createRelation(sqlContext, parameters, null);
    }

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, scala.collection.immutable.Map<String, String> parameters,
                                       StructType schema) {
        SparkSession spark = sqlContext.sparkSession();
        // The keys come lower-cased from Spark; a catalog table also carries its location as
        // "path", which is not an option of this source.
        Map<String, String> options = new HashMap<>(JavaConverters.mapAsJavaMap(parameters));
        options.remove("path");
        scala.collection.immutable.Map<String, String> relationOptions = QGFileFormat.toScalaMap(options);
        QGFileFormat format = new QGFileFormat();

        QGLoaderCache.unsetVersionCheck();
        // Only the one-argument form passes null; the remote connector's views arrive with their
        // columns already given.
        if (schema == null) {
            schema = format.loadSchema(spark.sessionState().newHadoopConfWithOptions(relationOptions));
        }
        // Writes into the relation are committed through QGFileCommitProtocol, which hands them to
        // QGCommitter and leaves every other write of the session to Spark's own protocol.
        spark.conf().set(QGConstants.SYS_SPARK_COMMITTER_PROTOCOL_CLASS, QGConstants.COMMITTER_PROTOCOL);

        // Every relation shares this one file under /tdqg-spark/.
        Path file = new Path(QGConstants.SPARK_PATH + QGConstants.SPARK_DUMMY_FILE);
        createDummyFileIfNotExist(spark, file);
        // The index lists only the dummy file, so each scan sees exactly one file.
        InMemoryFileIndex index = new InMemoryFileIndex(spark,
                JavaConverters.asScalaBuffer(Collections.singletonList(file)).toList(),
                QGFileFormat.toScalaMap(Collections.emptyMap()), Option.empty(), NoopCache$.MODULE$,
                Option.empty(), Option.empty());
        // The empty StructType means there are no partition columns. relationOptions, without
        // "path", are the options Spark hands to QGFileFormat for reads and writes.
        return new HadoopFsRelation(index, new StructType(), schema, Option.empty(), format, relationOptions, spark);
    }

    /**
     * Same file as ForeignServer's, which a remote Spark (the connector's views) never made: one file
     * of 10,000 bytes gives the relation its one input split.
     */
    private static void createDummyFileIfNotExist(SparkSession spark, Path file) {
        try {
            FileSystem fs = file.getFileSystem(spark.sessionState().newHadoopConf());
            // An existing file is kept as it is; only its presence and size matter, never its
            // contents.
            if (!fs.exists(file)) {
                try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fs.create(file)))) {
                    // 1,000 writes of 10 bytes give the 10,000 bytes.
                    for (int i = 0; i < 1_000; i++) {
                        bw.write("1234567890");
                    }
                }
            }
        } catch (IOException e) {
            // Unchecked, because createRelation declares no checked exceptions.
            throw new UncheckedIOException("Unable to create " + file, e);
        }
    }
}
