/*
 * Rewrites external Hive error messages by adding hint text. Each constant pairs a trigger
 * substring with text and a flag that says whether the text goes before or after the message. The
 * static methods try one rule or a list of rules and return the message unchanged when no trigger
 * is found.
 */
package com.pribedex.querygrid.qgc.hive.remote;

import java.util.List;

public enum HiveErrorAppendRules {
    PrependTestDummy("Replace me when we have a rule",
                     "that requires prepend ", true),
    ConnectionRefused("Connection refused",
    ". Check 'Server' and 'Port' connector properties are correct and HiveServer2 is up.", false),
    HttpPort("HttpHostConnectException",
             ". Check 'Port' connector property is set to the http port if HiveServer2 is set to http.", false),
    KerberosPrincipal3Parts("Kerberos principal should have 3 parts",
                            ". Check 'Hive Kerberos Principal' connector property is of the format x/y@z", false),
    KerberosCantGetRealm("Can't get Kerberos realm",
                         ". Check 'Hive Kerberos Principal' connector property is set correctly.", false),
    KeystoreTampered("Keystore was tampered with",
                     ". SSL error, check keystore/truststore connector properties and files.", false),
    KeystoreTransport("Error creating the transport",
                      ". Check truststore connector properties and files.", false),
    ValidatingLogin("Error validating the login",
                    ". Check credentials in hive connector properties in Viewpoint.", false),
    NoProxyPrivileges("Failed to validate proxy privilege of",
                      ". Check user impersonation settings on HiveServer2.", false),
    FailedToImpersonate("is not allowed to impersonate", "Check user impersonation settings on HiveServer2. ", true);

    HiveErrorAppendRules(String errorSubStringTrigger, String newText, boolean prepend) {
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
     * Tries rules in list order and stops at the first whose trigger occurs, so at most one hint
     * is added, and an empty list or no match returns the input as is. For example, an error
     * containing Connection refused gets the Server and Port hint appended.
     */
    public static String applyErrorModification(String externalError, List<HiveErrorAppendRules> rules) {
        String newError = null;
        for (HiveErrorAppendRules rule : rules) {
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

    public static String applyErrorModification(String externalError, HiveErrorAppendRules rule) {
        String newError = applyErrorModIfNeededOrReturnNull(externalError, rule);
        if (newError == null) {
            newError = externalError;
        }
        return newError;
    }

    /**
     * Returns null to mean no match. String.contains is case-sensitive and throws
     * NullPointerException when externalError is null. Appended texts start with a period and a
     * space to close off the original message, and the prepended texts end in a space.
     */
    private static String applyErrorModIfNeededOrReturnNull(String externalError, HiveErrorAppendRules rule) {
        String newError = null;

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
