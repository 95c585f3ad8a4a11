/*
 * A serializable bean for the app-server directory reply. Fields are filled through setters and
 * read back as stored, with no parsing or checking here.
 */
package com.wh2007.common.resolution;

import java.io.Serializable;
import java.util.List;

/**
 * One element of the app-server directory's answer: an error (code and message) or a list of
 * app servers.
 */
public class AppServerInfo implements Serializable {
    /**
     * Kept as text, so codes compare as strings rather than numbers.
     */
    private String errorCode;
    private String errorMessage;
    /**
     * Stays null until setAppSrv is called, because no empty list is created here.
     */
    private List<AppServerEntry> appSrv;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<AppServerEntry> getAppSrv() {
        return appSrv;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getAppSrv.
     */
    public void setAppSrv(List<AppServerEntry> appSrv) {
        this.appSrv = appSrv;
    }

    /**
     * An app server: name (e.g. containing "confsrv" or "updatesrv") and its addresses
     * "host:port;host:port".
     */
    public static class AppServerEntry implements Serializable {
        private String id;
        private String appSrvName;
        /**
         * A single raw string; splitting it on ';' and ':' is left to the reader.
         */
        private String appSrvAddress;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAppSrvName() {
            return appSrvName;
        }

        public void setAppSrvName(String appSrvName) {
            this.appSrvName = appSrvName;
        }

        public String getAppSrvAddress() {
            return appSrvAddress;
        }

        public void setAppSrvAddress(String appSrvAddress) {
            this.appSrvAddress = appSrvAddress;
        }
    }
}
