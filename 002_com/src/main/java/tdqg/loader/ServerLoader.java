/*
 * Keeps a map from local Spark table names to foreign table names reached through one link and
 * version, and mirrors it to a file on the Hadoop file system. The constructor and the create and
 * drop methods each finish by calling save, so after each successful call the file holds the
 * current persisted entries. A name containing a dot is a persisted table; a name without one is a
 * temporary view that lives only in the map and is never written. help runs two link contexts in
 * turn: a metadata request yields the column list and session details, then a data request reuses
 * that session to fetch and print rows.
 */
package tdqg.loader;

import com.pribedex.querygrid.qgc.spark.loader.util.QGUtils;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.ImportDataHandle;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

import tdqg.ServerLoaderI;

// Each Foreign Server has a map of native_table -> foreign table
// mappings; the non-temporary mappings are persisted to file.
public class ServerLoader implements ServerLoaderI {
    private SparkSession spark;
    private String link;
    private String version;
    private String file;
    private Map<String,String> configs;
    /**
     * Keys are local table names and values are foreign table names; the reference passed to the
     * constructor is stored and changed in place.
     */
    private Map<String,String> map;
    /**
     * Created on first use inside save from a default Hadoop Configuration.
     */
    private FileSystem fs = null;

    public ServerLoader(SparkSession spark, String link, String version, String file, Map<String,String> configs, Map<String,String> map) throws IOException {
        this.link = link;
        this.version = version;
        this.configs = configs;
        this.spark = spark;
        this.map = map;
        this.file = file;

        QGUtils.checkForLoaderFactoryJarVersionMismatch(configs);
        // Rewrites the file right away with the link, the version and the non-temporary entries
        // already in the map.
        save();
    }

    // implement help using executeMetaDataRequest
    public void help(String database, String schema, String table) {
        // Declared outside the try so the catch block can close whichever context was opened last.
        QGIContext context = null;
            try {
                QueryInfo queryInfo = QueryInfo.builder().build();
                String user = UserGroupInformation.getCurrentUser().getUserName();
                UserInfo userInfo = UserInfo.builder(user).build();
                QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
                        configs, "spark",
                        QGIChannelConfigParameters.LogLevel.valueOf(configs.get("enableLogging")))
                        .addUserName(user)
                        .buildMetadataConfig(link, version,
                                QGIContext.RequestFlow.SCHEMA_META_REQ, userInfo,
                                queryInfo);
                context = QGIContext.openContext(qgiContextConfig);
                SessionResponse sessResponse = context.initializeSession();
                String uuid = sessResponse.getUUID();
                String nodeConfig = sessResponse.getSessionConfigInfo();

                context.setLink();

                // Obtain the table specific metadata
                QueryRequest request = new QueryRequest();
                String dbName = database;
                String schemaName = schema;
                String tableName = table;
                // Chooses the request kind from the arguments: schema and table both null gives
                // listSchemas, only table null gives listTables, otherwise listColumns; database
                // never affects this choice.
                if (schema == null && table == null) {
                    request.setRequestType(RequestType.listSchemas);
                } else if (table == null) {
                    request.setRequestType(RequestType.listTables);
                } else {
                    request.setRequestType(RequestType.listColumns);

                    // A qualified table name overrides the separate arguments: "db.sch.t" sets all
                    // three names, "sch.t" replaces only schema and table, and four or more parts
                    // throw.
                    String[] tableParts = table.split("\\.");
                    if (tableParts.length == 1) {
                        tableName = tableParts[0];
                    } else if (tableParts.length == 2) {
                        schemaName = tableParts[0];
                        tableName = tableParts[1];
                    } else if (tableParts.length == 3) {
                        dbName = tableParts[0];
                        schemaName = tableParts[1];
                        tableName = tableParts[2];
                    } else {
                        throw new RuntimeException("Invalid table name format: " + table);
                    }
                }
                TableMetadata metadata = new TableMetadata(null, dbName, schemaName, tableName, Constants.EMPTY_LIST, null);
                request.setQueryImportMetadata(Arrays.asList(metadata));
                request.setSchemaHierarchy(SchemaType.SCHEMA);

                QueryResponse metaResponse = context.executeMetaDataRequest(request);
                context.closeLink();

                // Only the first returned table entry is read; its columns define both the Spark
                // schema and the row converter used by the second context.
                List<Column> columnList = metaResponse.getTableMetadata().get(0).getColumnList();

                StructType structType = new StructType();
                for (Column col : columnList) {
                    structType = structType.add(col.getName(), QGUtils.globalToSparkType(col));
                }

                Column[] columns = columnList.toArray(new Column[columnList.size()]);
                QGRowConverter rowConverter = new QGRowConverter(columns, columns, RCType.BINARY_TO_JAVA);
                // The second config reuses the uuid and nodeConfig from the first session and
                // names the local host as the receiving node.
                qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
                        configs, "spark",
                        QGIChannelConfigParameters.LogLevel.valueOf(configs.get("enableLogging")))
                        .buildSchemaDataExecConfig(uuid, nodeConfig,
                                new String[]{InetAddress.getLocalHost().getHostName()},
                                rowConverter, userInfo);

                context = QGIContext.openContext(qgiContextConfig);
                context.setLink();

                // The same request object is sent again, this time through the data execution path
                // that returns rows.
                context.startDataExecRequest(request);
                ImportDataHandle writeHandle = context.fetchSchemaDataExecResponse();

                // On a remote failure the link is closed in error mode and the stored exception is
                // rethrown into the catch block below.
                if (writeHandle.wasException()) {
                    context.closeLinkOnError();
                    throw writeHandle.getException();
                } else {
                    context.closeLink();

                    List<Row> rows = new ArrayList<Row>();
                    // Each element is cast to an Object array and becomes one Row whose values
                    // follow the column order of structType.
                    while (writeHandle.hasNext()) {
                        Object[] dataObjs = (Object[]) writeHandle.next();
                        Row row = RowFactory.create(dataObjs);
                        rows.add(row);
                    }

                    Dataset<Row> df = spark.createDataFrame(rows, structType);
                    // The row count is cast to int so that every row is printed, and false turns
                    // off cell truncation.
                    df.show((int) df.count(), false);
                }
            } catch (Exception e) {
                if (context != null) {
                    context.closeLink();
                }

                String errorMessage = e.getMessage();
                // Adds a hint to the message when the link name is not recognised.
                if (e.getMessage() != null && e.getMessage().contains("doesn't match any known link")) {
                    errorMessage = e.getMessage() + " Creating a new ForeignServer object in Scala shell may remedy this";
                }

                // The rebuilt exception keeps the original stack trace and is printed to standard
                // error; the caller only receives a RuntimeException with a fixed message.
                Exception modifiedException = new Exception(errorMessage, e.getCause());
                modifiedException.setStackTrace(e.getStackTrace());
                modifiedException.printStackTrace();
                throw new RuntimeException("Aborting metadata request");
            }
    }

    public void drop(String name) throws IOException {
        // Only names in this server's map are dropped; the map entry is removed and the file
        // rewritten after the SQL runs.
        if (map.containsKey(name)) {
            spark.sql("DROP TABLE " + quoteIdentifier(name)).show(false);
            map.remove(name);
            save();
        } else {
            System.out.println("Non-native table " + name  + " does not exist for this Foreign Server");
        }
    }

    public void show() {
        // Prints the link and version joined by a dot, then one row per mapped table, with
        // is_temporary computed from the name.
        System.out.println("LINK: " + link + "." + version);

        StructType structType = new StructType()
                .add("local_table", DataTypes.StringType)
                .add("remote_table", DataTypes.StringType)
                .add("is_temporary", DataTypes.BooleanType);

        List<Row> rows = new ArrayList<Row>();

        for (Map.Entry<String, String> table: map.entrySet()) {
            rows.add(RowFactory.create(table.getKey(), table.getValue(), isTemp(table.getKey())));
        }

        Dataset<Row> df = spark.createDataFrame(rows, structType);
        df.show((int)df.count(), false);
    }

    public void describe(String name) {
        if (map.containsKey(name)) {
            // Shows up to 1000 rows of the description without truncation.
            spark.sql("DESCRIBE FORMATTED " + quoteIdentifier(name)).show(1000, false);
        } else {
            System.out.println("Non-native table " + name  + " does not exist for this Foreign Server");
        }
    }

    public void show(String name) {
        if (map.containsKey(name)) {
            // Temporary views are reported rather than sent to SHOW CREATE TABLE.
            if (isTemp(name)) {
                System.out.println("SHOW CREATE TABLE is not supported for temporary tables");
            } else {
                spark.sql("SHOW CREATE TABLE " + quoteIdentifier(name)).show(false);
            }
        } else {
            System.out.println("Non-native table " + name  + " does not exist for this Foreign Server");
        }
    }

    public void create(String name, String ftbl) throws IOException {
        // "sales" becomes CREATE TEMPORARY VIEW `sales`, while "db.sales" becomes CREATE TABLE
        // `db`.`sales`.
        String tempKeyword = (isTemp(name)) ? " TEMPORARY VIEW " : " TABLE ";

        // The options carry the link, the version, the foreign table and the short file name, each
        // escaped to sit inside single quotes.
        String createSql = "CREATE" + tempKeyword + quoteIdentifier(name) + " USING com.pribedex.querygrid.qgc.spark OPTIONS ( link '" +
                escapeLiteral(link) + "', version '" + escapeLiteral(version) + "', table '" + escapeLiteral(ftbl) +
                "', fsname '" + escapeLiteral(getFSName(file)) + "')";

        spark.sql(createSql).show(false);
        // The map changes only after the SQL call returns, so a failed CREATE leaves the map and
        // the file as they were.
        map.put(name, ftbl);
        save();
    }

    /**
     * Replaces the file contents: link on the first line, version on the second, then every
     * persisted entry as "local:foreign;" joined on one line.
     */
    private void save() throws IOException {
        if (fs == null) {
            fs = FileSystem.get(new Configuration());
        }
        // FileSystem.create(Path) overwrites an existing file by default, so each save discards
        // the previous contents.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                fs.create(new Path(file))));

        writer.write(link + "\n");
        writer.write(version + "\n");

        for (Map.Entry<String, String> table: map.entrySet()) {
            if (!isTemp(table.getKey())) {
                writer.write(table.getKey() + ":" + table.getValue() + ";");
            }
        }

        writer.close();
    }

    private static String quoteIdentifier(String name) {
        StringBuilder sb = new StringBuilder();
        // Each dot-separated part is wrapped in backticks, with inner backticks doubled: "db.my`t"
        // gives `db`.`my``t`; the -1 limit keeps empty parts, so "a." gives `a`.``.
        for (String part : name.split("\\.", -1)) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append('`').append(part.replace("`", "``")).append('`');
        }
        return sb.toString();
    }

    private static String escapeLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // unqualified names (no schema prefix) are treated as temporary views
    private boolean isTemp(String name) {
        // Any dot marks a qualified, persisted table; "sales" is temporary, "db.sales" is not.
        return !(name.contains("."));
    }

    public void setSessionOverride(String value) {
        // Sets a session key named after the file, for example srv1.override; value is inserted
        // into the statement as given.
        spark.sql("SET " + getFSName(file) + ".override = " + value).show(false);
    }

    private String getFSName(String file) {
        // For "/user/x/srv1.conf", start points just past the last slash and the name runs to the
        // next dot, giving "srv1"; with no dot after start, indexOf returns -1 and substring
        // throws.
        int start = file.lastIndexOf('/') + 1;
        return file.substring(start, file.indexOf('.', start));
    }
}
