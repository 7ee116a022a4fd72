package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Runs launcher work as a kerberos user, logged in from a keytab or through kinit with a password.
 * With a ticket cache file the TGT is also written there, since the launched spark-submit finds
 * its credentials through KRB5CCNAME.
 */
public class SparkKRBAuthenticator implements Authenticator {
    private final String userprincipal;
    private final String password;
    private final String keytab;
    private HadoopConfiguration hadoopConfiguration;
    private QGILogger log;

    public SparkKRBAuthenticator(String userprincipal,
                                 String pwd,
                                 String keytab,
                                 SparkConnectionConfig sparkConnectionConfig,
                                 Map<String, String> config) {
        this.userprincipal = userprincipal;
        this.password = pwd;
        this.keytab = keytab;
        this.hadoopConfiguration = sparkConnectionConfig.getHadoopConfiguration();
        this.log = QGILogger.getRCLogger(SparkKRBAuthenticator.class, "spark", config);

        // An authenticator without a password or a keytab is never created.
        if (!SparkConnectorUtils.checkNotNullOrEmpty(password) && !SparkConnectorUtils.checkNotNullOrEmpty(keytab)) {
            log.error("No password or keytab NVP specified. For kerberos authentication" +
                    " to work, the remote connector needs to have either a kerberos password or keytab.");
            throw new RuntimeException(SparkErrors.KerberosPasswordKeytab.getMessage());
        }
    }

    /**
     * A non-empty password takes priority over a keytab and logs in through kinit into a ticket
     * cache file (ticketCache, or a fresh one when it is null). A keytab login is done by UGI; kinit
     * then fills ticketCache too when one is given.
     */
    synchronized UserGroupInformation getKerberosUGI(String ticketCache) throws Exception {
        // synchronized only serialises logins through this instance; UGI's configuration is static
        // and shared by the whole JVM.
        SparkConnectorUtils.setThreadContextClassLoader(this);
        Configuration conf = hadoopConfiguration.getConfiguration();
        // Drops cached properties so the config files are read again on every login.
        conf.reloadConfiguration();
        // UGI configuration is static, so it must be set before either login path runs.
        UserGroupInformation.setConfiguration(conf);

        if (SparkConnectorUtils.checkNotNullOrEmpty(password)) {
            // A caller's ticketCache is kept for the launched process. A generated file exists
            // only for this login and is deleted in the finally, even when kinit or the cache read
            // fails.
            String tgtFile = ticketCache != null ? ticketCache : SparkConnectorUtils.generateKerberosTicketFileName();
            try {
                getKerberosTGT(tgtFile);
                return UserGroupInformation.getUGIFromTicketCache(tgtFile, userprincipal);
            } finally {
                if (ticketCache == null) {
                    new File(tgtFile).delete();
                }
            }
        }
        // Keytab path: the ticket cache is filled only when a caller gives one; the returned UGI
        // comes from the keytab either way.
        if (ticketCache != null) {
            getKerberosTGT(ticketCache);
        }
        return UserGroupInformation.loginUserFromKeytabAndReturnUGI(userprincipal, keytab);
    }

    /**
     * Runs kinit for the user principal into the given cache file, with the password on stdin or
     * with the keytab. The exit status is not checked: a failed kinit shows up when the cache is
     * read.
     */
    private void getKerberosTGT(String krbFileName) throws Exception {
        boolean withPassword = SparkConnectorUtils.checkNotNullOrEmpty(password);
        // The password form reads the password from kinit's stdin; the keytab form gets nothing
        // there.
        String[] cmd = withPassword
                ? new String[]{"/usr/bin/kinit", "-c", krbFileName, userprincipal}
                : new String[]{"/usr/bin/kinit", "-kt", keytab, "-c", krbFileName, userprincipal};
        Process p = Runtime.getRuntime().exec(cmd);
        // Closing the writer closes kinit's stdin, so kinit sees end of input after the password
        // line.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()))) {
            if (withPassword) {
                writer.write(password + "\n");
            }
        }
        // The cache file is read right after this returns, so kinit must have exited first.
        p.waitFor();
    }

    @Override
    public <T> T doAs(SqlExceptionAction<T> action) throws SQLException {
        // No ticket cache: a password login uses a temporary cache, and a keytab login runs no
        // kinit.
        return doAs(action, null);
    }

    /**
     * Login failures are KerberosAuthentication errors; failures of the action itself are
     * SparkLauncherFailed errors, as with SparkAuthenticator.
     */
    @Override
    public <T> T doAs(SqlExceptionAction<T> action, String ticketCache) throws SQLException {
        return doAs(action, ticketCache, SparkErrors.SparkLauncherFailed);
    }

    /**
     * Runs the action as the logged-in user; failures of the action itself are actionFailed errors
     * (SparkKRBConnectionAuthenticator passes its own).
     */
    <T> T doAs(SqlExceptionAction<T> action, String ticketCache, SparkErrors actionFailed) throws SQLException {
        UserGroupInformation ugi;
        try {
            // Separate try blocks keep login failures and action failures under different error
            // codes.
            ugi = getKerberosUGI(ticketCache);
        } catch (Exception e) {
            log.error("Exception thrown in getKerberosUGI", e);
            throw createSQLException(SparkErrors.KerberosAuthentication, e, getErrorMsg(e));
        }
        try {
            // Every Exception from the action, a SQLException included, is rewrapped as
            // actionFailed.
            return ugi.doAs((PrivilegedExceptionAction<T>) action::run);
        } catch (Exception e) {
            log.error("Exception thrown in ugi.doAs", e);
            throw createSQLException(actionFailed, e, getErrorMsg(e));
        }
    }
}
