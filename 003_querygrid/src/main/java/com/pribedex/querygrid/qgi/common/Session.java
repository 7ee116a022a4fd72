package com.pribedex.querygrid.qgi.common;

import java.util.Objects;

/**
 * The user of a request as the remote connector sees it. Two sessions with the same values are
 * equal, so connectors cached per session are shared between requests of the same user.
 */
public class Session {
    private final String userName;
    private final String proxyuser;
    private final String password;
    private final String remoteUserName;
    private final String authType;

    public Session(String userName, String proxyuser, String password, String remoteUserName, String authType) {
        this.userName = userName;
        this.proxyuser = proxyuser;
        this.password = password;
        this.remoteUserName = remoteUserName;
        this.authType = authType;
    }

    public String getUserName() {
        return userName;
    }

    public String getProxyuser() {
        return proxyuser;
    }

    public String getPassword() {
        return password;
    }

    public String getRemoteUserName() {
        return remoteUserName;
    }

    public String getAuthType() {
        return authType;
    }

    /**
     * All five fields take part, the password too. Sessions that differ in any one of them are not
     * equal and do not share a cached connector. Null fields are allowed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Session)) {
            return false;
        }
        Session other = (Session) o;
        return Objects.equals(userName, other.userName) && Objects.equals(proxyuser, other.proxyuser)
                && Objects.equals(password, other.password) && Objects.equals(remoteUserName, other.remoteUserName)
                && Objects.equals(authType, other.authType);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal sessions give equal hashes.
        return Objects.hash(userName, proxyuser, password, remoteUserName, authType);
    }
}
