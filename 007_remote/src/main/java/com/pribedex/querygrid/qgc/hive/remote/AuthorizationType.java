/*
 * Enumerates the four authorization modes a remote Hive connection can use.
 */
package com.pribedex.querygrid.qgc.hive.remote;

enum AuthorizationType
{
    NONE,
    KERBEROS,
    HS2ONLY,
    TRUSTED_KERBEROS
}
