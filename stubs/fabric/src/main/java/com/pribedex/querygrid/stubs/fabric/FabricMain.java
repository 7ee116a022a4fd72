/*
 * Stand-in code: the command that starts the fabric (the node daemon, not in this code) stand-in.
 *
 *   java -Dqg.jni.library=stubs/native/target/libqgshm.so \
 *        -cp stubs/fabric/target/qg-fabric-stub-1.0.jar:$(cat stubs/fabric/target/classpath.txt) \
 *        com.pribedex.querygrid.stubs.fabric.FabricMain --shm-dir <channel dir> --config <link config file>
 *
 * The channel directory is the contexts' shmPath and the driver's --shm-dir; the link configuration file is
 * described in FabricConfig. Runs until it is killed.
 *
 * Client mode, to see that a fabric answers: --shm-dir <dir> --session <link> opens a metadata context on the
 * link, prints the session the fabric hands out (uuid, debug level, configuration string) and closes. With
 * --table <schema.table> it then sends an import metadata request for that table, which the fabric routes to the
 * link's driver and connector, and prints the columns that come back.
 */
package com.pribedex.querygrid.stubs.fabric;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FabricMain {
    private FabricMain() {
    }

    public static void main(String[] args) throws Exception {
        String dir = null;
        String config = null;
        String session = null;
        String table = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--shm-dir")) {
                dir = args[i + 1];
            } else if (args[i].equals("--config")) {
                config = args[i + 1];
            } else if (args[i].equals("--session")) {
                session = args[i + 1];
            } else if (args[i].equals("--table")) {
                table = args[i + 1];
            }
        }
        if (dir == null || (config == null) == (session == null) || table != null && session == null || args.length % 2 != 0) {
            System.err.println("usage: FabricMain --shm-dir <dir> (--config <file> | --session <link> [--table <schema.table>])");
            System.exit(2);
        }
        Path shmDir = Paths.get(dir).toAbsolutePath();
        if (session != null) {
            printSession(shmDir, session, table);
            return;
        }
        Fabric fabric = Fabric.start(shmDir, Paths.get(config));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                fabric.close();
            } catch (Exception e) {
                // exiting anyway
            }
        }));
        System.out.println("fabric ready on " + shmDir);
        Thread.currentThread().join();
    }

    private static void printSession(Path shmDir, String link, String table) {
        Map<String, String> config = FabricNode.initiatorConfig(shmDir, Paths.get(System.getProperty("java.io.tmpdir")));
        String user = System.getProperty("user.name");
        QGIContext context = QGIContext.openContext(
                new QGIContextConfig.QGIContextConfigBuilder(config, "fabric", QGIChannelConfigParameters.LogLevel.NONE)
                        .addUserName(user)
                        .buildMetadataConfig(link, "1", QGIContext.RequestFlow.META_REQ, UserInfo.builder(user).build(),
                                QueryInfo.builder().build()));
        try {
            SessionResponse response = context.initializeSession();
            System.out.println("uuid=" + response.getUUID() + " debugLevel=" + response.getDebugLevel()
                    + " configuration=" + response.getSessionConfigInfo());
            if (table != null) {
                context.setLink();
                QueryRequest request = new QueryRequest();
                String[] name = table.split("\\.", 2);
                request.setQueryImportMetadata(List.of(new TableMetadata(null, null, name.length > 1 ? name[0] : null,
                        name[name.length - 1], new ArrayList<>(), null)));
                request.setSchemaHierarchy(SchemaType.SCHEMA);
                for (Column column : context.executeMetaDataRequest(request).getTableMetadata().get(0).getColumnList()) {
                    System.out.println(column);
                }
            }
        } finally {
            context.closeLink();
        }
    }
}
