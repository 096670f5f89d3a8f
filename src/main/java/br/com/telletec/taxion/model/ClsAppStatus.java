/*
 * Serializable bundle of the app's running state, with plain getters and setters. Two separate
 * authorization states, one for the session and one for login, use the same enum and both start at
 * NONE. crypto and timeRestore are set when the object is created and have no setters, so the only
 * way to replace them is to replace the whole status.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

import br.com.telletec.taxion.util.ClsCryptoAux;

/**
 * State of the running app kept by App: client settings, configuration, crypto helper, logged
 * user, server session and the authorization steps. Screens save it in their Bundles.
 */
public class ClsAppStatus implements Serializable {

    /**
     * A fixed serialVersionUID keeps saved Bundles readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 731203L;

    public enum typeStatusAuthorization {
        NONE, AUTHORIZING, WAITING_SLEEP, STANDBY, AUTHORIZED
    }

    private ClsClient cli;
    private ClsConfig conf;
    /**
     * The field is not transient, so ClsCryptoAux, ClsClient, ClsConfig and ClsUser must all be
     * serializable at runtime, or saving the status throws NotSerializableException.
     */
    private ClsCryptoAux crypto = new ClsCryptoAux();
    private ClsUser user;
    /**
     * null until setSessionSever is called.
     */
    private String sessionSever;
    private typeStatusAuthorization statusAuthorizationSession = typeStatusAuthorization.NONE;
    private typeStatusAuthorization statusAuthorizationLogin = typeStatusAuthorization.NONE;

    /**
     * When this status was created; a screen restoring a saved status keeps the newer one.
     */
    private long timeRestore = System.currentTimeMillis();

    public ClsClient getCli() {
        return cli;
    }

    public void setCli(ClsClient cli) {
        this.cli = cli;
    }

    public ClsConfig getConf() {
        return conf;
    }

    public void setConf(ClsConfig conf) {
        this.conf = conf;
    }

    public ClsCryptoAux getCrypto() {
        return crypto;
    }

    public ClsUser getUser() {
        return user;
    }

    public void setUser(ClsUser user) {
        this.user = user;
    }

    public String getSessionSever() {
        return sessionSever;
    }

    public void setSessionSever(String sessionSever) {
        this.sessionSever = sessionSever;
    }

    public typeStatusAuthorization getStatusAuthorizationSession() {
        return statusAuthorizationSession;
    }

    public void setStatusAuthorizationSession(typeStatusAuthorization statusAuthorizationSession) {
        this.statusAuthorizationSession = statusAuthorizationSession;
    }

    public typeStatusAuthorization getStatusAuthorizationLogin() {
        return statusAuthorizationLogin;
    }

    public void setStatusAuthorizationLogin(typeStatusAuthorization statusAuthorizationLogin) {
        this.statusAuthorizationLogin = statusAuthorizationLogin;
    }

    public long getTimeRestore() {
        return timeRestore;
    }
}
