/*
 * Connects Spark's file-source read and write paths to loader objects that QGLoaderCache creates
 * from separate jars and that are reached only through QGSparkLoader. On the driver, setConfigs
 * first copies connector settings and jar paths into the Hadoop configuration, and the relation
 * loader then adds the session's keys to that same configuration. Reads broadcast it to their
 * tasks, while writes carry it in the job to each task. In a task, Rows turns the loader's Java
 * values into internal rows, and Writer turns internal rows back into Java values. Every loader
 * call goes through call, which rethrows failures as unchecked exceptions that Spark can
 * deserialize.
 */
package com.pribedex.querygrid.qgc.spark;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.spark.TaskContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.CatalystTypeConverters;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.expressions.BoundReference;
import org.apache.spark.sql.catalyst.expressions.Expression;
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow;
import org.apache.spark.sql.catalyst.expressions.JsonToStructs;
import org.apache.spark.sql.catalyst.expressions.StructsToJson;
import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.execution.datasources.FileFormat;
import org.apache.spark.sql.execution.datasources.OutputWriter;
import org.apache.spark.sql.execution.datasources.OutputWriterFactory;
import org.apache.spark.sql.execution.datasources.PartitionedFile;
import org.apache.spark.sql.sources.Filter;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;
import org.apache.spark.unsafe.types.UTF8String;
import org.apache.spark.util.SerializableConfiguration;
import org.apache.spark.util.TaskCompletionListener;

import scala.Function1;
import scala.Option;
import scala.Predef;
import scala.collection.Iterator;
import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;

/**
 * File format of the data source's relation. The QueryGrid work is done by the loaders of the
 * spark-loader jar: on the driver a read opens a session (QGRelationLoader) and builds the filter
 * text (QGFilterPushdownLoader); each run of the read's one task (Spark may run it more than once
 * for one query, e.g. a global sort samples it first) opens a new session, starts an import data
 * exec (QGFileFormatLoader) and takes the rows over its link (QGRecordReaderLoader); a write opens
 * a session in prepareWrite, QGCommitter sets up and commits the export, and each task sends the
 * rows (QGOutputWriterLoader).
 * On the remote side (tdqg.remote.* options) the tasks only move rows.
 */
public class QGFileFormat implements FileFormat {

    /**
     * The files are ignored. The columns come from the options alone, the same way DefaultSource
     * gets them when it is given no schema.
     */
    @Override
    public Option<StructType> inferSchema(SparkSession sparkSession, scala.collection.immutable.Map<String, String> options,
                                          Seq<FileStatus> files) {
        return Option.apply(loadSchema(sparkSession.sessionState().newHadoopConfWithOptions(options)));
    }

    /**
     * Columns of the remote table from a metadata request; conf holds the relation's options.
     */
    StructType loadSchema(Configuration conf) {
        // setConfigs must run before getLoader, because getLoader splits the jar list and reads
        // the library jar and cache key that setConfigs writes into conf.
        setConfigs(conf);
        // The relation loader changes conf as well as returning the columns, so the same conf
        // object must be used for any later loader call.
        return call(() -> getLoader(QGConstants.RELATION_LOADER, conf).loadSchema(conf));
    }

    /**
     * Runs on the driver once per scan. Only the returned Reader and the broadcast it holds reach
     * the task.
     */
    @Override
    public Function1<PartitionedFile, Iterator<InternalRow>> buildReader(SparkSession sparkSession, StructType dataSchema,
            StructType partitionSchema, StructType requiredSchema, Seq<Filter> filters,
            scala.collection.immutable.Map<String, String> options, Configuration hadoopConf) {
        setConfigs(hadoopConf);
        // A remote read skips the driver-side session, because its conf already holds what the
        // task needs.
        if (hadoopConf.get(QGConstants.TDQG_REMOTE_INITIATOR_FORMAT) == null) {
            call(() -> {
                // Opens this read's session. Its keys, including the full initiator format that is
                // pruned below, land in hadoopConf.
                getLoader(QGConstants.RELATION_LOADER, hadoopConf).loadSchema(hadoopConf);
                // The loader interface takes a Java array, so Spark's Seq of pushed filters is
                // converted first.
                Filter[] pushed = JavaConverters.seqAsJavaList(filters).toArray(new Filter[0]);
                hadoopConf.set(QGConstants.CONF_FILTER_TEXT_STR,
                        getLoader(QGConstants.FILTER_PUSHDOWN_LOADER, hadoopConf).getFilterText(pushed, hadoopConf));
                // The format keeps the requested columns only; none (a count) gives "".
                hadoopConf.set(QGConstants.INITIATOR_FORMAT, QGLoaderCache.pruneJSONString(
                        hadoopConf.get(QGConstants.INITIATOR_FORMAT), dataSchema, requiredSchema.fieldNames()));
                return null;
            });
        }
        // The finished conf, with the filter text and the pruned format, is broadcast once instead
        // of travelling with every task closure. Reader copies it before making changes for its
        // own task.
        Broadcast<SerializableConfiguration> conf = JavaSparkContext.fromSparkContext(sparkSession.sparkContext())
                .broadcast(new SerializableConfiguration(hadoopConf));
        return new Reader(conf, requiredSchema);
    }

    /**
     * Runs on the driver before the write job starts. The CONF_CACHE_KEY that setConfigs puts into
     * the job conf is the value QGFileCommitProtocol checks when it chooses QGCommitter for this
     * write.
     */
    @Override
    public OutputWriterFactory prepareWrite(SparkSession sparkSession, Job job,
                                            scala.collection.immutable.Map<String, String> options, StructType dataSchema) {
        // The job's configuration reaches QGCommitter.setupJob and every task.
        Configuration conf = job.getConfiguration();
        setConfigs(conf);
        if (conf.get(QGConstants.TDQG_REMOTE_INITIATOR_FORMAT) == null) {
            // Opens the write's session. Its keys stay in the job conf, where QGCommitter and
            // every Writer read them.
            call(() -> getLoader(QGConstants.RELATION_LOADER, conf).loadSchema(conf));
        }
        // The factory holds no state. Each Writer takes everything from its own task attempt
        // context.
        return new WriterFactory();
    }

    /**
     * Puts into conf what the loaders read: the connector settings the remote connector passes in
     * tdqg.remote.configs, or those of the link file named by the link and version options (with the
     * session's &lt;fsname&gt;.override applied), and the jars the loaders are defined from.
     */
    static void setConfigs(Configuration conf) {
        // Collects every setting first and copies them into conf only at the end, so both branches
        // share the same null filter and jar lookup.
        Map<String, String> configs = new HashMap<>();
        String remoteConfigs = conf.get(QGConstants.TDQG_REMOTE_CONFIGS);
        if (remoteConfigs != null) {
            // "key:value|" pairs, with ";;" sent as [semicolon]
            for (String pair : remoteConfigs.split("\\|")) {
                // The limit of 2 keeps colons inside a value. For example, "a:1|b:x[semicolon]y|"
                // gives a=1 and b=x;;y. The trailing empty piece and any piece without a colon are
                // skipped.
                String[] kv = pair.split(":", 2);
                if (kv.length == 2) {
                    configs.put(kv[0], kv[1].replace("[semicolon]", ";;"));
                }
            }
            // The log level mirrors the link's logging setting. If that setting is absent the
            // value is null and is skipped below.
            configs.put(QGConstants.CONF_LOG_LEVEL, configs.get(QGConstants.LINK_ENABLE_LOGGING));
        } else {
            String link = conf.get(QGConstants.SH_LINK);
            String version = conf.get(QGConstants.SH_VERSION, QGConstants.MISC_LINK_DEFAULT_VERSION);
            // Both link and version are lower-cased, so the options match the file name in any
            // case. For example, link "Sales" with version "Active" reads MISC_LINK_FILE_PATH +
            // "sales" + MISC_FILE_SEPARATOR + "active" + MISC_FILE_EXT.
            String configPath = QGConstants.MISC_LINK_FILE_PATH + link.toLowerCase() + QGConstants.MISC_FILE_SEPARATOR
                    + version.toLowerCase() + QGConstants.MISC_FILE_EXT;
            Properties properties = new Properties();
            try (FileInputStream inputStream = new FileInputStream(configPath)) {
                properties.load(inputStream);
            } catch (IOException e) {
                throw new RuntimeException("Config file: " + configPath
                        + " does not exist, check the table's link and version options", e);
            }
            for (String key : properties.stringPropertyNames()) {
                configs.put(key, properties.getProperty(key));
            }
            // The override key is the fsname option followed by ".override" and is read from the
            // same conf. For example, fsname "fs1" reads "fs1.override".
            applyOverrides(configs, conf.get(conf.get(QGConstants.FS_NAME) + ".override"));
        }
        configs.forEach((k, v) -> {
            // Configuration.set does not accept null values, so settings without a value leave
            // conf unchanged.
            if (v != null) {
                conf.set(k, v);
            }
        });

        // Each matching path is prefixed with ":", so the list begins with a colon, for example
        // ":/c/a-loader.jar:/f/b.jar". File.listFiles gives no fixed order, so the order within a
        // directory may vary.
        String connPath = configs.get(QGConstants.LINK_CONN_PATH);
        String fabPath = configs.get(QGConstants.LINK_FABRIC_PATH);
        StringBuilder jars = new StringBuilder();
        String soJar = "";
        for (File file : listFiles(connPath)) {
            if (file.getName().contains(QGConstants.MISC_LOADER)) {
                jars.append(":").append(file.getAbsolutePath());
            }
        }
        for (File file : listFiles(fabPath)) {
            if (file.getName().contains(QGConstants.MISC_TDQGI)) {
                // If several files match, the last one listed becomes the library jar, while every
                // match is still added to the list.
                soJar = file.getAbsolutePath();
                jars.append(":").append(soJar);
            } else if (file.getName().startsWith(QGConstants.JSON_JAR)) {
                // org.json is taken child-first, ahead of the different org.json that comes with Hive.
                jars.append(":").append(file.getAbsolutePath());
            }
        }
        conf.set(QGConstants.CONF_JARS, jars.toString());
        // Both keys get the same library jar path, which is "" when the fabric directory holds no
        // match.
        conf.set(QGConstants.CONF_SO_JAR, soJar);
        conf.set(QGConstants.TDQGI_JAR_PATH, soJar);
        // Also set on the remote path, so QGFileCommitProtocol recognizes remote writes too.
        // Because this uses string concatenation, the key is never null, even when both directory
        // settings are missing.
        conf.set(QGConstants.CONF_CACHE_KEY, connPath + fabPath);
    }

    /**
     * Overrides are "name=value" pairs separated by commas; only names listed in
     * overridablePropertyNames (separated by semicolons, any case) change, and a disablePushdown
     * that the link sets to true stays.
     */
    private static void applyOverrides(Map<String, String> configs, String overrides) {
        // Example: with overridable names "foo; Bar" and link key "Foo", the overrides "FOO = 2,
        // bar=3, baz=4" set Foo=2, add Bar=3 and ignore baz.
        String overridables = configs.get(QGConstants.LINK_OVERRIDE_PROP);
        if (overridables == null || overrides == null) {
            return;
        }
        Map<String, String> names = new HashMap<>();
        for (String key : configs.keySet()) {
            // This maps each lower-cased key to the link's own spelling, so an override replaces
            // the existing entry rather than adding a second key in another case.
            names.put(key.toLowerCase(), key);
        }
        Map<String, String> allowed = new HashMap<>();
        for (String name : overridables.split(";")) {
            // A name the link does not define keeps its spelling from the overridable list.
            allowed.put(name.trim().toLowerCase(), names.getOrDefault(name.trim().toLowerCase(), name.trim()));
        }
        for (String pair : overrides.split(",")) {
            // The limit of 2 lets a value contain "=". A pair with no "=" has only one part and is
            // ignored.
            String[] kv = pair.split("=", 2);
            String name = allowed.get(kv[0].trim().toLowerCase());
            if (name != null && kv.length == 2
                    && !(QGConstants.DISABLE_PUSHDOWN.equals(name) && "true".equals(configs.get(name)))) {
                configs.put(name, kv[1].trim());
            }
        }
    }

    private static File[] listFiles(String dir) {
        // File.listFiles returns null for a path that is not a readable directory. An empty array
        // therefore stands for both a missing setting and an unreadable directory.
        File[] files = dir == null ? null : new File(dir).listFiles();
        return files == null ? new File[0] : files;
    }

    static QGSparkLoader getLoader(String className, Configuration conf) throws Exception {
        // The conf must have passed through setConfigs, since CONF_JARS is split here without a
        // null check.
        return QGLoaderCache.getLoader(className, conf.get(QGConstants.CONF_JARS).split(":"),
                conf.get(QGConstants.CONF_SO_JAR), conf.get(QGConstants.CONF_CACHE_KEY));
    }

    /**
     * Runs a loader call from a Spark method that declares no checked exceptions.
     */
    static <T> T call(Callable<T> loaderCall) {
        try {
            // A Callable lets the loader lambdas throw checked exceptions, which are converted
            // below.
            return loaderCall.call();
        } catch (Exception e) {
            Throwable t = crossable(e);
            // Runtime exceptions go on unchanged. Checked ones are wrapped and keep their message
            // and converted cause.
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * A loader's exception may hold classes of the loader jars (QGIException) that Spark cannot
     * deserialize on the driver, which then reports a failed task as "UnknownReason"; those cross
     * as RuntimeExceptions with the same text and stack.
     */
    private static Throwable crossable(Throwable t) {
        if (t == null) {
            return null;
        }
        // The chain is converted from the deepest cause upward, so each level knows whether
        // anything below it was replaced.
        Throwable cause = crossable(t.getCause());
        boolean fromLoader = t.getClass().getClassLoader() instanceof QGClassLoader;
        // The exception itself is returned only when neither it nor any cause needed replacing, so
        // ordinary exceptions keep their own types.
        if (!fromLoader && cause == t.getCause()) {
            return t;
        }
        // A cause that is already set cannot be replaced through initCause, so a changed chain
        // needs a new outer exception. For a loader class, toString keeps the class name in the
        // text.
        RuntimeException r = new RuntimeException(fromLoader ? t.toString() : t.getMessage(), cause);
        r.setStackTrace(t.getStackTrace());
        return r;
    }

    static scala.collection.immutable.Map<String, String> toScalaMap(Map<String, String> map) {
        // Spark's relation options and expression options are immutable Scala maps.
        // Predef.$conforms supplies the implicit evidence that Scala's toMap needs when called
        // from Java.
        return JavaConverters.mapAsScalaMapConverter(map).asScala().toMap(Predef.$conforms());
    }

    private static String timeZone(Configuration conf) {
        // This is the zone that the JSON conversions below use for dates and timestamps inside
        // complex values. It is the session's zone if the conf has one, and otherwise the JVM's
        // default.
        return conf.get("spark.sql.session.timeZone", TimeZone.getDefault().getID());
    }

    private static boolean isComplex(DataType type) {
        return type instanceof ArrayType || type instanceof MapType || type instanceof StructType;
    }

    /**
     * Per task: the record reader of one link, its rows turned into Spark's internal form. Array,
     * map and struct values arrive as JSON text.
     */
    static class Reader extends AbstractFunction1<PartitionedFile, Iterator<InternalRow>> implements Serializable {
        private final Broadcast<SerializableConfiguration> broadcastConf;
        private final StructType schema;

        Reader(Broadcast<SerializableConfiguration> broadcastConf, StructType schema) {
            this.broadcastConf = broadcastConf;
            this.schema = schema;
        }

        @Override
        public Iterator<InternalRow> apply(PartitionedFile file) {
            TaskContext task = TaskContext.get();
            // This copies the broadcast value, so the keys set for this task do not change the
            // shared configuration.
            Configuration conf = new Configuration(broadcastConf.value().value());
            // Stage, partition and attempt number together give each run of the task its own id,
            // including each re-run for the same query.
            TaskAttemptID attemptId = new TaskAttemptID("qg", task.stageId(), TaskType.MAP, task.partitionId(),
                    task.attemptNumber());
            conf.set(QGConstants.SYS_MAPPER_ID, attemptId.toString());
            if (conf.get(QGConstants.TDQG_REMOTE_INITIATOR_FORMAT) == null) {
                // A new session, so this run's import has its own uuid; the format stays pruned.
                call(() -> {
                    // loadSchema rewrites INITIATOR_FORMAT with the full format, so the pruned
                    // value is saved before the call and put back after it.
                    String format = conf.get(QGConstants.INITIATOR_FORMAT);
                    getLoader(QGConstants.RELATION_LOADER, conf).loadSchema(conf);
                    conf.set(QGConstants.INITIATOR_FORMAT, format);
                    getLoader(QGConstants.FILE_FORMAT_LOADER, conf).buildReader(schema, conf);
                    return null;
                });
            }
            // The record reader gets this context, whose configuration holds the session keys set
            // just above.
            TaskAttemptContext context = new TaskAttemptContextImpl(conf, attemptId);
            QGSparkLoader loader = call(() -> {
                QGSparkLoader l = getLoader(QGConstants.RECORD_READER_LOADER, conf);
                l.initializeReader(context, schema);
                return l;
            });
            // A completion listener runs when the task ends, whether it succeeds or fails, so
            // closeReader still runs when Spark stops pulling rows early, as under a LIMIT. The
            // cast picks the listener overload that accepts a lambda.
            task.addTaskCompletionListener((TaskCompletionListener) t -> call(() -> {
                loader.closeReader();
                return null;
            }));
            return new Rows(loader, schema, timeZone(conf));
        }
    }

    private static class Rows extends scala.collection.AbstractIterator<InternalRow> {
        private final QGSparkLoader loader;
        private final DataType[] types;
        /**
         * Catalyst converters turn the loader's Java values, such as BigDecimal, java.sql.Date or
         * Timestamp, into Spark's internal forms.
         */
        private final Function1<Object, Object>[] converters;
        /**
         * The entry is null unless the column is an array, map or struct.
         */
        private final Expression[] fromJson;
        /**
         * Reused for every row: the list is cleared and then filled by nextValue.
         */
        private final ArrayList<Object> values = new ArrayList<>();
        private boolean fetched;
        /**
         * fetched makes hasNext repeatable. Calling it again reads no further row until next
         * consumes the current one.
         */
        private boolean more;

        @SuppressWarnings("unchecked")
        Rows(QGSparkLoader loader, StructType schema, String timeZone) {
            this.loader = loader;
            int n = schema.fields().length;
            types = new DataType[n];
            converters = new Function1[n];
            fromJson = new Expression[n];
            for (int i = 0; i < n; i++) {
                types[i] = schema.fields()[i].dataType();
                converters[i] = CatalystTypeConverters.createToCatalystConverter(types[i]);
                if (isComplex(types[i])) {
                    // Parses the column's JSON from position 0 of a one-column string row, which
                    // next builds for each value, using no JSON options.
                    fromJson[i] = new JsonToStructs(types[i], toScalaMap(new HashMap<>()),
                            new BoundReference(0, DataTypes.StringType, true), Option.apply(timeZone));
                }
            }
        }

        @Override
        public boolean hasNext() {
            if (!fetched) {
                values.clear();
                // nextValue fills the list and returns false once the link has no more rows.
                more = call(() -> loader.nextValue(values));
                fetched = true;
            }
            return more;
        }

        @Override
        public InternalRow next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            fetched = false;
            // A count reads one constant column per row and asks for no columns.
            Object[] row = new Object[types.length];
            // The row takes its width from the schema, so extra values from the loader are
            // ignored. An empty schema gives empty rows.
            for (int i = 0; i < types.length; i++) {
                Object v = values.get(i);
                if (v == null) {
                    row[i] = null;
                } else if (types[i] instanceof StringType && v instanceof byte[]) {
                    // String columns delivered as bytes become UTF8String straight from those
                    // bytes, with no Java String in between.
                    row[i] = UTF8String.fromBytes((byte[]) v);
                } else if (fromJson[i] != null && v instanceof String) {
                    // A complex value that arrives as a String is parsed as JSON. Complex values
                    // of any other Java type fall through to the converter.
                    row[i] = fromJson[i].eval(new GenericInternalRow(new Object[] {UTF8String.fromString((String) v)}));
                } else {
                    row[i] = converters[i].apply(v);
                }
            }
            return new GenericInternalRow(row);
        }
    }

    static class WriterFactory extends OutputWriterFactory {
        @Override
        public String getFileExtension(TaskAttemptContext context) {
            // No extension, because the rows go to the loader and the path is never written.
            return "";
        }

        @Override
        public OutputWriter newInstance(String path, StructType dataSchema, TaskAttemptContext context) {
            return new Writer(path, dataSchema, context);
        }
    }

    /**
     * Per task: hands each row to the output writer of one link as Java objects; array, map and
     * struct values go as JSON text.
     */
    static class Writer extends OutputWriter {
        private final String path;
        private final TaskAttemptContext context;
        private final QGSparkLoader loader;
        private final DataType[] types;
        private final Expression[] toJson;

        Writer(String path, StructType dataSchema, TaskAttemptContext context) {
            this.path = path;
            this.context = context;
            int n = dataSchema.fields().length;
            types = new DataType[n];
            toJson = new Expression[n];
            for (int i = 0; i < n; i++) {
                types[i] = dataSchema.fields()[i].dataType();
                if (isComplex(types[i])) {
                    // Bound at position i, so eval(row) reads column i straight from the row being
                    // written, with no one-column row needed.
                    toJson[i] = new StructsToJson(toScalaMap(new HashMap<>()), new BoundReference(i, types[i], true),
                            Option.apply(timeZone(context.getConfiguration())));
                }
            }
            // The loader is set up in the constructor, so a failure there fails the task before
            // any row is written.
            loader = call(() -> {
                QGSparkLoader l = getLoader(QGConstants.OUTPUT_WRITER_LOADER, context.getConfiguration());
                l.initializeWriter(dataSchema);
                return l;
            });
        }

        @Override
        public void write(InternalRow row) {
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                DataType t = types[i];
                if (row.isNullAt(i)) {
                    values[i] = null;
                } else if (t instanceof StringType) {
                    // String columns become Java Strings, and decimals become BigDecimal with the
                    // column's own precision and scale.
                    values[i] = row.getUTF8String(i).toString();
                } else if (t instanceof DecimalType) {
                    values[i] = row.getDecimal(i, ((DecimalType) t).precision(), ((DecimalType) t).scale()).toJavaBigDecimal();
                } else if (t instanceof DateType) {
                    // Spark stores a date as a day count and a timestamp as microseconds since the
                    // epoch. These calls turn them into java.sql.Date and Timestamp.
                    values[i] = DateTimeUtils.toJavaDate(row.getInt(i));
                } else if (t instanceof TimestampType) {
                    values[i] = DateTimeUtils.toJavaTimestamp(row.getLong(i));
                } else if (toJson[i] != null) {
                    values[i] = toJson[i].eval(row).toString();
                } else {
                    // Other types, such as integers, doubles, booleans and binary, go in the form
                    // Spark stores internally.
                    values[i] = row.get(i, t);
                }
            }
            // A new array is built for each row. None is reused across calls.
            call(() -> {
                loader.write(values, context);
                return null;
            });
        }

        @Override
        public void close() {
            // The task's rows are finished here, which is why QGCommitterLoader.commitTask has
            // nothing to do.
            call(() -> {
                loader.closeWriter();
                return null;
            });
        }

        @Override
        public String path() {
            return path;
        }
    }
}
