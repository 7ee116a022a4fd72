/*
 * Resolves the Spark schema of one remote table. loadSchema splits the table name taken from the
 * configuration, opens a metadata context on the link and starts a session. It then sends one
 * import-metadata request and maps each returned column, in order, to a Spark field. Along the way
 * it writes the session's uuid, node config, log level, column format, condition codes and
 * overridden properties back into the same Configuration, so callers read those keys from it after
 * the call. On success the link is closed normally; on any Throwable it is closed with the error,
 * and the failure is rethrown with the uuid if one was obtained.
 */
package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.QGSparkLoader;
import com.pribedex.querygrid.qgc.spark.loader.util.QGUtils;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Conditions;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.rc2.qgc.ColumnFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.spark.sql.types.StructType;

/**
 * Metadata request for a table of the data source: opens a session on the link, asks for the
 * table's columns and puts the session's settings into the configuration that the data exec and
 * the tasks of the same read or write use.
 */
public class QGRelationLoader implements QGSparkLoader {

    @Override
    public StructType loadSchema(Configuration conf) {
        // Declared outside the try so the catch can close the link with the error and tag the
        // failure with the uuid; both stay null if the failure comes before they are set.
        QGIContext context = null;
        String uuid = null;
        try {
            String link = conf.get("link");
            // Defaults to "active" when the key is absent.
            String version = conf.get("version", "active");
            String database = null;
            String schema = null;
            String table = conf.get("table");
            // "t", "s.t" or "d.s.t"
            String[] tableParts = table.split("\\.");
            // Example: "d.s.t" gives database d, schema s and table t; "s.t" leaves database null;
            // a bare "t" keeps table unchanged with both others null; four or more parts throw,
            // and that exception goes to the catch like any other.
            if (tableParts.length == 2) {
                schema = tableParts[0];
                table = tableParts[1];
            } else if (tableParts.length == 3) {
                database = tableParts[0];
                schema = tableParts[1];
                table = tableParts[2];
            } else if (tableParts.length != 1) {
                throw new RuntimeException("Invalid table name format: " + table);
            }
            // The Hadoop current user names the session here and is also stored as localUser
            // below.
            String user = UserGroupInformation.getCurrentUser().getUserName();

            // enableLogging must hold the name of a LogLevel constant; a missing or unknown value
            // makes valueOf throw, which ends in the catch.
            QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
                    QGUtils.getConfigMap(conf), "spark",
                    QGIChannelConfigParameters.LogLevel.valueOf(conf.get("enableLogging")))
                    .addUserName(user)
                    .buildMetadataConfig(link, version, QGIContext.RequestFlow.META_REQ,
                            UserInfo.builder(user).build(), QueryInfo.builder().build());
            context = QGIContext.openContext(qgiContextConfig);
            SessionResponse session = context.initializeSession();
            // The uuid is captured as soon as the session exists, so any later failure is reported
            // with it.
            uuid = session.getUUID();
            context.setLink();

            QueryRequest request = new QueryRequest();
            QueryBandBuilder queryBandBuilder = new QueryBandBuilder();
            // The uuid and the link name travel to the remote side as session properties of the
            // request.
            queryBandBuilder.add("QG_UUID", uuid);
            queryBandBuilder.add("QG_LINKNAME", link);
            request.setSessionProperties(queryBandBuilder.buildSessionProperties());
            request.setQueryImportMetadata(Arrays.asList(
                    new TableMetadata(null, database, schema, table, Constants.EMPTY_LIST, null)));
            // The session override (ForeignServer.setSessionOverride): "name=value" pairs.
            String overrides = conf.get(conf.get("fsname") + ".override");
            // An absent or empty override sends no pairs; each key and value is trimmed before it
            // is sent.
            if (overrides != null && !overrides.isEmpty()) {
                Map<String, String> m = new HashMap<>();
                QGUtils.getMapFromString(overrides).forEach((k, v) -> m.put(k.trim(), v.trim()));
                request.setOverridePropertyNVPs(m);
            }
            request.setSchemaHierarchy(SchemaType.SCHEMA);

            QueryResponse metaResponse = context.executeMetaDataRequest(request);
            // Only the first table entry is read, matching the single TableMetadata sent; its
            // column order becomes the Spark field order.
            List<Column> columns = metaResponse.getTableMetadata().get(0).getColumnList();
            StructType structType = new StructType();
            for (Column col : columns) {
                // StructType.add returns a new StructType rather than changing this one, so the
                // result must be reassigned.
                structType = structType.add(col.getName(), QGUtils.globalToSparkType(col));
            }

            // Condition codes are joined with ";", so values 3 and 7 give "3;7", and no conditions
            // give an empty string.
            StringJoiner conds = new StringJoiner(";");
            if (metaResponse.getConditionList() != null) {
                for (Conditions c : metaResponse.getConditionList()) {
                    conds.add(Integer.toString(c.getValue()));
                }
            }
            Map<String, String> overridden = metaResponse.getRemoteOverriddenProperties();
            String debugLevel = session.getDebugLevel();

            conf.set("uuid", uuid);
            conf.set("nodeConfig", session.getSessionConfigInfo());
            // A debug level sent by the session takes precedence over the caller's enableLogging.
            conf.set("logLevel", debugLevel != null ? debugLevel : conf.get("enableLogging"));
            conf.set("initiator.format", ColumnFactory.generateJsonArray(columns.toArray(new Column[0])));
            conf.set("conds", conds.toString());
            // Set to an empty string rather than left unset when the response has no overridden
            // properties.
            conf.set("overridden", overridden == null ? "" : QGUtils.getStringFromMap(overridden));
            conf.set("localUser", user);
            // database and schema are set only when the name had those parts, so a value already
            // in this Configuration is otherwise kept; tableOnly always gets the bare table name.
            if (database != null) {
                conf.set("database", database);
            }
            if (schema != null) {
                conf.set("schema", schema);
            }
            conf.set("tableOnly", table);

            // Reached only after every key is written; a failure while writing them goes to the
            // catch, which closes the link with the error instead.
            context.closeLink();
            return structType;
        } catch (Throwable t) {
            t.printStackTrace();
            if (context != null) {
                context.closeLinkWithError(t.getMessage(), t);
            }
            // propagate turns the Throwable into the exception thrown to the caller, carrying the
            // uuid, which is null if the session never started.
            throw QGUtils.propagate(t, uuid);
        }
    }
}
