package com.pribedex.querygrid.qgc.hive.remote;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hive as the initiator (hive.md 2a): tables of the storage handler (005, delegating to 006) used from Hive SQL over
 * Hive's own JDBC, their remote side the Hive connector through the fabric stand-in and the driver, on the same
 * HiveServer2 (HiveStand), so the rows are real.
 */
@ExtendWith(HiveStand.class)
class StorageHandlerTest {
    private static final String COLUMNS = "id int, name varchar(20), amt decimal(10,2), d date, ts timestamp, big bigint, "
            + "small smallint, tiny tinyint, dbl double, flt float, flag boolean, code char(3), note string";
    /**
     * \\' is a backslash-escaped quote in Hive SQL, giving the value o'neil.
     */
    private static final String ROW_1 = "(1,'o\\'neil',10.50,'2020-01-02','2020-01-02 03:04:05.123',10000000000,7,1,1.5,2.25,true,'abc','n1')";
    /**
     * 'xy' in char(3) comes back padded as "xy ", and a timestamp with no fraction comes back with
     * ".0".
     */
    private static final String ROW_2 = "(2,'bob',20.75,'2021-06-30','2021-06-30 23:59:59',-5,-7,-1,-2.5,0.5,false,'xy',null)";
    private static String jar;
    private static Connection hive;

    @BeforeAll
    static void tables() throws Exception {
        HiveStand.sql("create table sh_src(" + COLUMNS + ")", "insert into sh_src values " + ROW_1 + "," + ROW_2,
                "create table sh_sink(" + COLUMNS + ")");
        // The storage handler reads the remote table's columns through the link at create time, so
        // the driver must answer first.
        HiveStand.awaitDriver();
        // One session for the class, so the jar added below stays available to every statement on
        // it.
        hive = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + HiveStand.port + "/default", HiveStand.USER, "");
        jar = HiveStand.linkProperties().get("connectorPath") + "hive-loaderfactory-1.0.jar";
        // The jar must be in the session before a table names QGStorageHandler.
        run("add jar " + jar);
        run(create("sh_t", HiveStand.LINK, "default.sh_src"), create("sh_out", HiveStand.LINK, "default.sh_sink"));
    }

    private static String create(String table, String link, String remote) {
        return "create external table " + table + " stored by 'com.pribedex.querygrid.qgc.hive.QGStorageHandler' "
                + "tblproperties('link'='" + link + "','table'='" + remote + "')";
    }

    private static void run(String... statements) throws SQLException {
        try (Statement s = hive.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** The rows of a query, columns joined by ",", rows by "|". */
    private static String rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement s = hive.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join(",", row));
            }
        }
        return String.join("|", rows);
    }

    @Test
    void createTakesTheColumnsOfTheRemoteTable() throws Exception {
        run(create("sh_d", HiveStand.LINK, "default.sh_src"));
        // The remote string column comes back as varchar(32000); Hive's "from deserializer" column
        // comments are stripped.
        assertEquals("id,int|name,varchar(20)|amt,decimal(10,2)|d,date|ts,timestamp|big,bigint|small,smallint|tiny,tinyint|"
                + "dbl,double|flt,float|flag,boolean|code,char(3)|note,varchar(32000)", rows("describe sh_d").replace(",from deserializer", ""));
    }

    @Test
    void selectBringsTheRowsOfEachType() throws Exception {
        String expected = "1,o'neil,10.50,2020-01-02,2020-01-02 03:04:05.123,10000000000,7,1,1.5,2.25,true,abc,n1|"
                + "2,bob,20.75,2021-06-30,2021-06-30 23:59:59.0,-5,-7,-1,-2.5,0.5,false,xy ,null";
        assertEquals(expected, rows("select * from sh_t order by id"));
    }

    @Test
    void selectPushesTheSupportedPartOfTheWhereClause() throws Exception {
        String where = " from sh_t where amt > 15 and d >= '2021-01-01' and upper(name) <> 'CY'";
        // Hive keeps only the part the remote side does not support; o'neil is left out by the remote WHERE alone
        String plan = rows("explain select id" + where);
        // amt and d go to the remote WHERE; upper(name) is the only predicate Hive keeps.
        assertTrue(plan.contains("predicate:(UDFToString(upper(name)) <> 'CY')"), plan);
        assertEquals("2,bob", rows("select id, name" + where));
        // a string constant with a quote goes to the remote WHERE as a literal the remote side parses
        String quoted = " from sh_t where name = 'o\\'neil'";
        plan = rows("explain select id" + quoted);
        // No predicate line means the whole condition went to the remote side.
        assertFalse(plan.contains("predicate:"), plan);
        assertEquals("1,o'neil", rows("select id, name" + quoted));
    }

    @Test
    void insertSendsTheRowsToTheRemoteTable() throws Exception {
        // Covers both the VALUES and the INSERT ... SELECT paths; together they write the same two
        // rows as sh_src.
        run("insert into sh_out values " + ROW_2, "insert into sh_out select * from sh_src where id = 1");
        // sh_sink is read directly, so the check does not pass through the handler.
        assertEquals(rows("select * from sh_src order by id"), rows("select * from sh_sink order by id"));
    }

    @Test
    void aSelectWhoseRemoteQueryFailsGetsTheRemoteErrorBeforeTheReadTimeout() throws Exception {
        // the view's metadata holds, its query fails on the remote side; a task that opens its channel after the
        // failure (a retried one, at the latest) gets the remote error. A new session: the storage handler's
        // setting of Tez's attempts stays in a session.
        HiveStand.sql("create table sh_gone(id int)", "create view sh_view as select id from sh_gone");
        // 'version'='retries' picks the "[hivelink retries]" section, where enableHiveTaskRetries
        // is true.
        run(create("sh_failing", HiveStand.LINK, "default.sh_view").replace("tblproperties(",
                "tblproperties('version'='" + HiveStand.RETRIES + "',"));
        // Dropped only after the create, which needs the view's columns.
        HiveStand.sql("drop table sh_gone");
        // The preemptive 90 s bound fails the test when the select only ends by timing out.
        SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(90), () -> assertThrows(SQLException.class,
                () -> HiveStand.sql("add jar " + jar, "select * from sh_failing")));
        assertTrue(e.getMessage().contains("Table not found 'sh_gone'"), e.getMessage());
    }

    @Test
    void aLinkWithoutConfigurationFileGivesTheHandlersError() {
        // "nolink" has no configuration file, so the create fails with the handler's message
        // naming nolink_active.conf.
        SQLException e = assertThrows(SQLException.class, () -> run(create("sh_bad", "nolink", "default.sh_src")));
        assertTrue(e.getMessage().contains("Unable to open/load QueryGrid config file")
                && e.getMessage().contains("nolink_active.conf"), e.getMessage());
    }
}
