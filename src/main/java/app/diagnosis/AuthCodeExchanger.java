/*
 * Turns an OAuth2 browser redirect into a login result on a worker thread. It reads the shared
 * config JSON for a PKCE flag, the query keys that carry the code and the error, and an optional
 * state template. It then checks the redirect against them, and either exchanges the code for a
 * token through the client or reports why it could not. Each path through run ends in an
 * onUserValidated call on the callback.
 */
package app.diagnosis;

import com.dalraria.R;
import android.util.Pair;

import app.util.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.dialog.AppConfig;
import app.callback.LoginCallback;
import app.model.AuthType;
import app.model.ErrorCode;

/**
 * Inputs are held in final fields set by the constructor, so the Runnable can be handed to a
 * thread and run only reads them.
 */
public class AuthCodeExchanger implements Runnable {

    public final ApiContext client;
    public final LoginCallback callback;
    public final String customerId;
    /**
     * The full redirect string from the browser; run calls isEmpty and contains on it, so it must
     * not be null.
     */
    public final String redirect;

    public AuthCodeExchanger(ApiContext client, LoginCallback callback, String customerId, String redirect) {
        this.client = client;
        this.callback = callback;
        this.customerId = customerId;
        this.redirect = redirect;
    }

    @Override
    public void run() {
        // The serial is read once and passed in every callback report, whichever path is taken.
        String serialNumber = AppUtils.getDeviceSerial(client.context);
        String responseCodeKey = "";
        String responseErrorKey = "";
        String authUrl = AppUtils.getSetting("AUTHURL", "");
        boolean pkceEnable = false;
        JSONObject stateParam = null;
        boolean containState = false;
        boolean jsonParsed = true;
        try {
            // The config is the static ApiContext.configJson; a top-level value that is not an
            // object throws ClassCastException, which is caught together with JSONException.
            JSONObject configObj = (JSONObject) (new JSONTokener(ApiContext.configJson)).nextValue();
            if (configObj.has("pkceEnable") && configObj.getBoolean("pkceEnable")) {
                pkceEnable = true;
            }
            JSONObject authCodeConfig = configObj.has("authCodeConfig") ? configObj.getJSONObject("authCodeConfig") : null;
            if (authCodeConfig != null && authCodeConfig.has("responseCodeKey")) {
                responseCodeKey = authCodeConfig.getString("responseCodeKey");
            }
            if (authCodeConfig != null && authCodeConfig.has("responseErrorKey")) {
                responseErrorKey = authCodeConfig.getString("responseErrorKey");
            }
            if (authCodeConfig != null && authCodeConfig.has("stateParam")) {
                stateParam = authCodeConfig.getJSONObject("stateParam");
            }
            if (stateParam != null) {
                // State checking is switched on only when the serialized stateParam contains the
                // placeholder text "%state"; the actual check happens later against
                // ApiContext.stateMarker.
                containState = stateParam.toString().contains("%state");
            }
        } catch (JSONException | ClassCastException e) {
            // A config parse failure is reported as AuthType.USER with the raw config text in the
            // content slot, unlike the OAUTH2 reports below, and run stops.
            this.callback.onUserValidated(AuthType.USER, ErrorCode.JSONERROR.getValue(), this.customerId, "", "", authUrl, ApiContext.configJson, serialNumber);
            jsonParsed = false;
        }

        if(!jsonParsed){
            return;
        }

        // An empty redirect means the browser returned nothing, so no code lookup is tried.
        if (this.redirect.isEmpty()) {
            this.callback.onUserValidated(AuthType.OAUTH2, ErrorCode.NO_RESULT_RETURN_BROWSER.getValue(), this.customerId, "", "", authUrl, "", serialNumber);
        } else {
            Logger.debug(this.redirect);
            // When state is expected but the marker is absent, the redirect is rejected before any
            // code is extracted, so no token request is made.
            if (containState && !this.redirect.contains(ApiContext.stateMarker)) {
                this.callback.onUserValidated(AuthType.OAUTH2, ErrorCode.INVALID_STATE_PARAM.getValue(), this.customerId, "", "", authUrl, "", serialNumber);
                return;
            }
            // With no responseCodeKey configured the key is the empty string, which every redirect
            // contains, so this branch is always taken.
            if (this.redirect.contains(responseCodeKey)) {
                String authCode = AppUtils.getQueryParameter(this.redirect, responseCodeKey);
                // A code key that is present but has no value is reported the same way as an empty
                // redirect.
                if (!authCode.isEmpty()) {
                    HashMap<String, String> parameters = new HashMap<>();
                    // The verifier is sent only when pkceEnable was true in the config.
                    if (pkceEnable) {
                        parameters.put("codeVerifier", ApiContext.pkceVerifier);
                    }
                    parameters.put("authorizationCode", authCode);
                    if (AppConfig.isStandardBrand) {
                        parameters.put("redirectUri", "com.dalraria://redirect");
                    } else {
                        parameters.put("redirectUri", "com.dalraria://redirect");
                    }
                    parameters.put("identityProvider", ApiContext.identityProvider);
                    // The (code, content) pair from requestAuthToken is forwarded unchanged as the
                    // callback's code and content.
                    Pair<Integer, String> authResult = client.requestAuthToken(authUrl, "", "", this.customerId, serialNumber, "", "", "", "", null, false, parameters, this.callback);

                    this.callback.onUserValidated(AuthType.OAUTH2, authResult.first, this.customerId, "", "", authUrl, authResult.second, serialNumber);

                } else {
                    this.callback.onUserValidated(AuthType.OAUTH2, ErrorCode.NO_RESULT_RETURN_BROWSER.getValue(), this.customerId, "", "", authUrl, "", serialNumber);
                }
            } else {
                // This branch is reached only when a non-empty responseCodeKey is missing from the
                // redirect. The error text comes from responseErrorKey, or falls back to a
                // localized message when that is empty.
                String errorMsg = AppUtils.getQueryParameter(this.redirect, responseErrorKey);
                if (errorMsg.isEmpty()) {
                    errorMsg = this.client.context.getString(R.string.oauth2_failed);
                }
                Logger.debug(errorMsg);
                this.callback.onUserValidated(AuthType.OAUTH2, ErrorCode.OAUTH2_FAILED.getValue(), this.customerId, "", "", authUrl, errorMsg, serialNumber);
            }
        }
    }
}
