package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Runs actions as a kerberos user, logged in either from a keytab or
 * through kinit with a password.
 */
public class HiveKRBConnectionAuthenticator implements ConnectionAuthenticator {
    private final String userprincipal;
    private final String password;
    private final String keytab;
    private HadoopConfiguration hadoopConfiguration;
    private QGILogger log;

    public HiveKRBConnectionAuthenticator(String userprincipal,
                                          String pwd,
                                          String keytab,
                                          HiveConnectionConfig hiveConnectionConfig,
                                          Map<String, String> config) {
        this.userprincipal = userprincipal;
        this.password = pwd;
        this.keytab = keytab;
        this.hadoopConfiguration = hiveConnectionConfig.getHadoopConfiguration();
        this.log = QGILogger.getRCLogger(HiveKRBConnectionAuthenticator.class, "hive", config);

        // Validation runs in the constructor, so an authenticator with missing credentials or
        // principal is never created.
        checkForCompleteSetOfKerberosNvps(hiveConnectionConfig);
    }

    /**
     * Set the context class loader of the current thread to the class loader of this class
     * so that classes in the connector jar can be found.
     */
    private void setThreadContextClassLoader() {
        ClassLoader classLoader = this.getClass().getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    /**
     * Get the UserGroupInformation object from a kerberos ticket cache or a keytab based on the provided config nvp's
     * This is a synchronized method which is eventually used to generate the connection
     * @return UserGroupInformation for the user principal
     * @throws SQLException if the ugi creation fails
     * @throws IOException
     */
    private synchronized UserGroupInformation getKerberosUGI()
            throws SQLException, IOException {
        try {
            setThreadContextClassLoader();

            // Reload the hadoop configuration before logging in.
            Configuration conf = this.hadoopConfiguration.getConfiguration();
            conf.reloadConfiguration();
            // UGI configuration is static, so it must be set before either login path runs.
            UserGroupInformation.setConfiguration(conf);

            UserGroupInformation ugi;
            // A non-empty password takes priority over a keytab and logs in through kinit into a
            // fresh ticket cache file.
            if (password != null && !password.isEmpty()) {
                String tgtFile = generateKerberosTicketFileName();
                try {
                    getKerberosTGT(tgtFile);
                    ugi = UserGroupInformation.getUGIFromTicketCache(tgtFile, userprincipal);
                } finally {
                    new File(tgtFile).delete();
                }
            } else {
                ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(this.userprincipal, this.keytab);
            }
            return ugi;
        } catch (Exception e) {
            // A failure already tagged as a TGT error is rethrown as-is instead of being wrapped a
            // second time. This assumes a non-null message.
            if(e.getMessage().startsWith(HiveErrors.KerberosTGT.getMessage())){
                throw e;
            }
            throw new SQLException(HiveErrors.KerberosUGI.getMessage() + ": " + e.getMessage(), "[ConnectorException]", HiveErrors.KerberosUGI.getCode(), e);
        }
    }

    /**
     * Execute a kinit command to create a kerberos TGT for the user principal that is cached to the provided file name
     * @param krbFileName Name of the cached kerberos file.
     * @throws SQLException if something goes wrong getting a TGT
     */
    private void getKerberosTGT(String krbFileName)
            throws SQLException {
        try {
            StringBuilder sb = new StringBuilder();
            // With a file name, kinit writes to that cache using -c. Otherwise it uses its default
            // cache.
            if (krbFileName != null && !krbFileName.isEmpty()) {
                sb.append("/usr/bin/kinit ").append(userprincipal).append(" -c ").append(krbFileName);
            } else {
                sb.append("/usr/bin/kinit ").append(userprincipal);
            }
            String cmd = sb.toString();

            // We will generate a new principal TGT, passing the password on stdin
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedWriter outputStreamBufferedWriter = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
            // The password is written to kinit's stdin followed by a newline. Closing the stream
            // ends the input so kinit does not wait for more.
            outputStreamBufferedWriter.write(password + "\n");
            outputStreamBufferedWriter.flush();
            outputStreamBufferedWriter.close();
            // The exit status is not checked. A failed kinit shows up later when the ticket cache
            // is read.
            p.waitFor();
        }catch (Exception e) {
            throw new SQLException(HiveErrors.KerberosTGT.getMessage() + ": " + e.getMessage(), "[ConnectorException]", HiveErrors.KerberosTGT.getCode(), e);
        }
    }

    /**
     * Generate a file name for a kerberos ticket cache based on the current thread and unix epoch time.
     * @return String for naming a kerberos ticket cache.
     */
    public static String generateKerberosTicketFileName() {
        long threadId = Thread.currentThread().getId();

        // The file name is built from the thread id and the current time in milliseconds, for
        // example /tmp/krb5cc_42_1700000000000. This keeps concurrent logins from sharing a cache.
        return "/tmp/krb5cc_" + threadId + "_" + System.currentTimeMillis();
    }

    private SQLException createSQLException(HiveErrors error, Throwable t, String errorMsg) {
        return new SQLException(error.getMessage() + errorMsg, "[ConnectorException]", error.getCode(), t);
    }

    /**
     * Falls back to the cause's message when the exception has none. It may still return null.
     */
    private String getErrorMsg(Exception e) {
        String msg = e.getMessage();
        if (msg == null) {
            Throwable th = e.getCause();
            if (th != null) {
                msg = th.getMessage();
            }
        }
        return msg;
    }

    /**
     * Retrieves a kerberos UserGroupInformation object and runs the action as that user.
     *
     * @param action The action to be run as the generated UserGroupInformation
     * @param <T>
     * @return <T> value which is the result of the action
     * @throws SQLException
     */
    @Override
    public <T> T doAs(final SqlExceptionAction<T> action) throws SQLException {
        UserGroupInformation ugi;
        try {
            log.trace("Enter doAs");
            // Login failures are reported as KerberosAuthentication errors, kept separate from
            // failures of the action itself.
            ugi = getKerberosUGI();
        } catch (Exception e) {
            log.error("Exception thrown in getKerberosUGI", e);
            throw createSQLException(HiveErrors.KerberosAuthentication, e, getErrorMsg(e));
        }
        try {
            // The SQL action runs under the Kerberos identity. Its exceptions are reported as
            // QueryFailed.
            return ugi.doAs((PrivilegedExceptionAction<T>) action::run);
        } catch (Exception e) {
            log.error("Exception thrown in ugi.doAs", e);
            throw createSQLException(HiveErrors.QueryFailed, e, getErrorMsg(e));
        }
    }

    /**
     * Check config nvp's to see if the minimum set of values are set:
     * - a password or a keytab
     * - the hive server 2 kerberos principal name
     */
    private void checkForCompleteSetOfKerberosNvps(HiveConnectionConfig hiveConnectionConfig) {
        // Either a password or a keytab is enough. The principal is checked only after credentials
        // pass.
        if(!HiveConnectorUtils.checkNotNullOrEmpty(this.password) && !HiveConnectorUtils.checkNotNullOrEmpty(this.keytab)) {
            log.error("No password or keytab NVP specified. For kerberos authentication" +
                    " to work, the QueryGrid remote connector needs to have either a kerberos password or keytab.");
            throw new RuntimeException(HiveErrors.KerberosPasswordKeytab.getMessage());
        } if(!HiveConnectorUtils.checkNotNullOrEmpty(hiveConnectionConfig.hivePrincipal)) {
            log.error("Unable to determine principal for HiveServer2. This is needed to build a JDBC connect" +
                    " string. Typically it is read from the hive-site.xml, but this may not be possible if running on" +
                    " Cloudera. In that case, try setting the hivePrincipal NVP");
            throw new RuntimeException(HiveErrors.KerberosNoHiveServer2Principal.getMessage());
        }
    }
}
