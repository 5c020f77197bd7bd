/*
 * Mutable holder for everything needed to validate a user, passed around as one object with public
 * fields: identity, credentials, tokens, the login callback and the UI style.
 */
package app.param;

import app.callback.LoginCallback;
import app.model.LoginUiStyle;

import java.util.Map;

/**
 * Validate user parameters.
 */
public class ValidateUserParam {

    /**
     * Receives the validation results; it is set from the constructor's callback argument and
     * returned by getActivity.
     */
    public LoginCallback activity;
    public String customerId;
    public String password;
    public String username;
    public String authUrl;
    public String token;
    public String id;
    public String validation;
    public boolean isManualLogin;
    public String otpMiddleToken;
    public boolean changePass;
    public LoginUiStyle uiStyle;
    public Map<String, String> mapParam;

    /**
     * Parameter order differs from field order: callback sits between token and id, and uiStyle
     * comes before isManualLogin near the end, so check positions when adding arguments.
     */
    public ValidateUserParam(String customerId, String password, String username, String authUrl, String token,
                             LoginCallback callback, String id, String validation, String otpMiddleToken,
                             boolean changePass, LoginUiStyle uiStyle, boolean isManualLogin, Map<String, String> mapParam) {
        this.customerId = customerId;
        this.password = password;
        this.username = username;
        this.authUrl = authUrl;
        this.token = token;
        this.activity = callback;

        this.id = id;
        this.validation = validation;
        this.isManualLogin = isManualLogin;
        this.otpMiddleToken = otpMiddleToken;
        this.changePass = changePass;
        this.uiStyle = uiStyle;
        // The map is stored as the same reference, so later changes the caller makes to it are
        // visible here.
        this.mapParam = mapParam;
    }

    public LoginCallback getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return "ValidateUserParam{" +
                "customerId='" + customerId + '\'' +
                ", password='" + password + '\'' +
                ", username='" + username + '\'' +
                ", authUrl='" + authUrl + '\'' +
                ", token='" + token + '\'' +
                ", activity=" + activity +
                ", id='" + id + '\'' +
                ", valication='" + validation + '\'' +
                ", otpMiddleToken='" + otpMiddleToken + '\'' +
                ", changePass=" + changePass +
                ", UIStyle=" + uiStyle +
                ", isManulLogin=" + isManualLogin +
                ", mapParam=" + mapParam +
                '}';
    }
}
