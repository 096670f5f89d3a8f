/*
 * Callback contract for account actions: authentication, login, logout and a catch-all onOther,
 * each reporting its outcome through the enums declared here.
 */
package br.com.telletec.taxion.model;

public interface IneUser {

    void onAuthentication(boolean fromOffLine);

    enum TypeAction {NONE, LOGIN, PERFIL, FAVORITE, DISPATCH, SOLICITATION,
        LOGOUT_SESSION, FORGOT_PASSWORD, CREATE_ACCOUNT,
        VALIDATE_ACCOUNT, SMSFORWARDING, SAVE_FAVORITE, TOKEN_DEVICE, UPDATE_USER, VALIDATE_UPDATE_USER,
        CONFIG}

    enum TypeRespLogin {
        SUCESS, FAILURE, INVALID_USER, CONFIRM_SMS, PASSWORD_CHANGED, OTHER, LOGIN_FACEBOOK, LOGOUT_FACEBOOK, CANCELED_FACEBOOK
    }

    enum TypeRespLogout {
        SUCESS, FAILURE, FORCE_LOGOUT
    }

    enum TypeRespOther {
        FAILURE, RECOVERY_PASSWORD, NEW_ACCOUNT, VALIDATE_ACCOUNT, SMSFORWARDING, INVALID_USER,
        AVATAR, NEW_VERSION_APP, UPDATE_ACCOUNT, VALIDATE_UPDATE_USER
    }

    void onLogoutSessionPost(TypeRespLogout typeRespLogout);

    /**
     * Carries both the outcome and the TypeAction that led to it, along with the user-or-phone
     * string and the raw response.
     */
    void onLoginWithName(TypeRespLogin typeRespLogin, TypeAction typeAction, String userOrPhone, String resp);

    void onOther(TypeRespOther typeRespOther, Object dataResp);

}
