package com.pribedex.querygrid.qgc.spark.remote;

import java.util.List;

/**
 * Rules that add hints to error text when a known substring appears in it.
 */
public enum SparkErrorAppendRules {
    /**
     * Raised when the launcher cannot start bin/spark-submit under the configured Spark home.
     */
    SparkHomeNoSuchFileOrDirectory("No such file or directory",
            ". Check 'Spark Home Path' connector property is set to the Spark installation folder.", false),
    /**
     * Callers pass an ordered subset of these rules; since only the first match is applied, a
     * message holding two triggers gets only the hint of the rule listed earlier.
     */
    ConnectionRefused("Connection refused",
            ". Check 'Server' and 'Port' connector properties are correct and the Spark Thrift Server is up.", false),
    /**
     * The trigger is an exception class name, so it matches only when the error text includes that
     * name.
     */
    HttpPort("HttpHostConnectException",
            ". Check 'Port' connector property is set to the http port if the Spark Thrift Server is set to http.", false),
    KerberosPrincipal3Parts("Kerberos principal should have 3 parts",
            ". Check the Thrift Server Kerberos principal is of the format x/y@z", false),
    KerberosCantGetRealm("Can't get Kerberos realm",
            ". Check the Thrift Server Kerberos principal is set correctly.", false),
    KeystoreTampered("Keystore was tampered with",
            ". SSL error, check keystore/truststore connector properties and files.", false),
    KeystoreTransport("Error creating the transport",
            ". Check truststore connector properties and files.", false),
    ValidatingLogin("Error validating the login",
            ". Check credentials in the spark connector properties.", false);

    /**
     * prepend picks whether newText goes before or after the original error.
     */
    SparkErrorAppendRules(String errorSubStringTrigger, String newText, boolean prepend) {
        this.errorSubStringTrigger = errorSubStringTrigger;
        this.newText = newText;
        this.prepend = prepend;
    }

    public String getErrorSubStringTrigger() {
        return errorSubStringTrigger;
    }

    public String getNewText() {
        return newText;
    }

    public boolean getPrepend() {
        return prepend;
    }

    private String errorSubStringTrigger;
    private String newText;
    private boolean prepend;

    /**
     * Rules are tried in list order and only the first matching rule is applied; with no match or
     * an empty list the error comes back unchanged. A null error (an exception without a message,
     * as QGSparkLauncher may pass) also comes back unchanged.
     */
    public static String applyErrorModification(String externalError, List<SparkErrorAppendRules> rules) {
        if (externalError == null) {
            return null;
        }
        // Stays null while no rule has matched; null is the helper's no-match signal.
        String newError = null;
        for (SparkErrorAppendRules rule : rules) {
            newError = applyErrorModIfNeededOrReturnNull(externalError, rule);
            if (newError != null) {
                break;
            }
        }
        if (newError == null) {
            newError = externalError;
        }
        return newError;
    }

    /**
     * Returns null when the trigger substring is absent.
     */
    private static String applyErrorModIfNeededOrReturnNull(String externalError, SparkErrorAppendRules rule) {
        String newError = null;
        // A case-sensitive plain substring test. Every rule here appends, and each text starts
        // with ". ", so "Connection refused" becomes "Connection refused. Check 'Server' and
        // 'Port' ...".
        if (externalError.contains(rule.getErrorSubStringTrigger())) {
            if (rule.getPrepend()) {
                newError = rule.getNewText().concat(externalError);
            } else {
                newError = externalError.concat(rule.getNewText());
            }
        }
        return newError;
    }
}
