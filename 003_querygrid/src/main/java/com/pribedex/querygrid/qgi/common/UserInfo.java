/*
 * Immutable holder of a local user name and optional authentication name and password, created
 * only through the nested builder because the constructor is private. builder rejects a null local
 * name with NullPointerException. Authentication fields that are never set read back as null.
 */
package com.pribedex.querygrid.qgi.common;

import java.util.Objects;

public class UserInfo {
    private final String localUserName;
    private final String authUserName;
    private final String authPassword;

    private UserInfo(String localUserName, String authUserName, String authPassword) {
        this.localUserName = localUserName;
        this.authUserName = authUserName;
        this.authPassword = authPassword;
    }

    public String getLocalUserName() {
        return localUserName;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public static UserInfoBuilder builder(String localUserName) {
        Objects.requireNonNull(localUserName, "localUserName is null");
        return new UserInfoBuilder(localUserName);
    }

    /**
     * Mutable staging object; each add method overwrites the earlier value and returns the same
     * builder so calls can be chained.
     */
    public static class UserInfoBuilder {
        private String localUserName;
        private String authUserName;
        private String authPassword;

        private UserInfoBuilder(String localUserName) {
            this.localUserName = localUserName;
        }

        public UserInfoBuilder addAuthUserName(String authUserName) {
            this.authUserName = authUserName;
            return this;
        }

        public UserInfoBuilder addAuthPassword(String authPassword) {
            this.authPassword = authPassword;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new UserInfo from the builder's current
         * values.
         */
        public UserInfo build() {
            return new UserInfo(localUserName, authUserName, authPassword);
        }
    }
}
