package app.diagnosis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callback.AuthResultCallback;
import app.callback.EventMarker;
import app.callback.LoginCallback;
import app.callback.MessageListener;
import app.callback.StateListener;
import app.callback.StateMarker;
import app.dialog.UpgradeDialog;
import app.model.AuthType;
import app.model.ErrorCode;
import app.model.LoginUiStyle;
import app.param.ValidateUserParam;
import app.ui.model.ErrResContent;
import app.ui.model.UpgradeInfo;
import app.util.AppUtils;

import com.dalraria.BaseActivity;
import com.dalraria.BaseMainActivity;
import com.dalraria.LoginActivity;
import com.dalraria.OtpCodeVerify;
import com.dalraria.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The app's requests to the orchestrator and to its lookup service. Every address of an
 * orchestrator hangs off the saved auth URL ({@code <orchestrator>/api/mobile/v2/auth}); the
 * blocking calls run on the caller's thread, the others on a thread of their own and answer
 * through the callback they are given.
 */
public class ApiContext {

    /** The OAuth2 login settings of the last browser login, as the orchestrator sent them. */
    public static String configJson;
    /** The state sent with the last authorization request. */
    public static String stateMarker;
    /** The PKCE code verifier whose challenge went with the last authorization request. */
    public static String pkceVerifier;
    /** The identity provider of the last browser login. */
    public static String identityProvider;
    /** The text of the last device-binding refusal. */
    public static String bindingHint;
    /** The OTP recovery codes that came with the last device-binding refusal. */
    public static String recoveryCode;
    /** The last login sent, redone against the new orchestrator after a 502. */
    private static ValidateUserParam lastLogin;

    /**
     * The application context, so that a long-lived client never holds on to an activity.
     */
    public final Context context;
    public final HttpParams httpParams;
    /** The last orchestrator lookup reply. */
    private JSONObject orchInfo;
    /** The last error reply, and its text. */
    private JSONObject errorBody;
    /**
     * orchInfo, errorBody and lastError belong to this instance and are overwritten by each
     * request, so two requests at once on one instance would mix them.
     */
    private ErrResContent lastError;

    /**
     * The orchestrator found for a customer, url being its auth URL: code 0 with its login style
     * (ORCH or MIXED) in content, or the error code and text.
     */
    public static class OrchResult {
        public int code;
        public String content;
        public String url;
    }

    public ApiContext(Context context) {
        this.context = context.getApplicationContext();
        this.httpParams = new BasicHttpParams();
        // 10 s to connect and 20 s between reads; either timeout ends as ErrorCode.TIMEOUT in
        // execute.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
    }

    /**
     * The orchestrator lookup: POST {customerId, sn} to url; (0, auth URL) on success.
     */
    public static Pair<Integer, String> fetchOrchInfo(ApiContext client, String customerId, String sn, String url) {
        Pair<Integer, String> reply = client.post(url, body("customerId", customerId, "sn", sn), null, null);
        if (reply.first != 200) {
            return reply;
        }
        try {
            // A reply that is not a JSON object fails the cast, and one without authUrl fails
            // getString; both give JSONERROR.
            client.orchInfo = (JSONObject) new JSONTokener(reply.second).nextValue();
            return new Pair<>(0, client.orchInfo.getString("authUrl"));
        } catch (JSONException | ClassCastException e) {
            Logger.debug(e.getMessage() + reply.second);
            return new Pair<>(ErrorCode.JSONERROR.getValue(), "");
        }
    }

    /**
     * The login style that the last lookup gave for authUrl.
     */
    public OrchResult parseOrchResult(String authUrl) {
        OrchResult result = new OrchResult();
        result.url = authUrl;
        try {
            // Needs a successful fetchOrchInfo on this instance first, so that orchInfo is set. A
            // URL other than the looked-up one gives JSONERROR.
            if (authUrl.equals(orchInfo.getString("authUrl"))) {
                result.content = orchInfo.getString("loginMode");
                return result;
            }
        } catch (JSONException e) {
            Logger.debug(e.getMessage() + orchInfo);
        }
        result.code = ErrorCode.JSONERROR.getValue();
        result.content = context.getString(R.string.invalid_content);
        return result;
    }

    /**
     * Signs in. Without an auth URL the orchestrator is looked up first: on the customer-id
     * screen that ends in CHANGE_LOGIN_UI with the login style and the forgot-password mode;
     * otherwise the login goes on there, unless the customer's style no longer allows the
     * screen's (ORCH_CONFIG_CHAGNE). With an AuthResultCallback the version check comes
     * first and answers through it, the caller then calls loginWithParam; otherwise the login is
     * sent straight away. The result comes through callback.onUserValidated.
     */
    public void login(final String customerId, final String password, final String username, String authUrl, String token,
                      final LoginCallback callback, String validation, String otpMiddleToken, boolean changePass,
                      final LoginUiStyle uiStyle, boolean isManualLogin, final AuthResultCallback authCallback,
                      Map<String, String> mapParam, EventMarker events, StateMarker state) {
        final ValidateUserParam param = new ValidateUserParam(customerId, password, username, authUrl, token, callback,
                AppUtils.getDeviceSerial(context), validation, otpMiddleToken, changePass, uiStyle, isManualLogin, mapParam);
        // Kept before any lookup, so handleServerError can redo this login after a 502.
        lastLogin = param;
        if (authUrl != null && !authUrl.isEmpty()) {
            verify(param, authCallback);
            return;
        }
        lookupOrch(customerId, "login", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String content = msg.getData().getString("content");
                // Overwritten even when the lookup failed, so param.authUrl then holds whatever
                // the reply carried.
                param.authUrl = msg.getData().getString("url");
                int code = msg.getData().getInt("code");
                if (code == 0) {
                    AppUtils.saveSetting("EnableForgetPassword", content.contains("ENABLE") ? "1" : "0");
                    // Order matters: the customer-id screen always stops here, and an ORCH style
                    // stops every screen except username-only.
                    if (uiStyle == LoginUiStyle.CUSTOMER_UI) {
                        code = ErrorCode.CHANGE_LOGIN_UI.getValue();
                    } else if (content.startsWith("ORCH") && uiStyle != LoginUiStyle.USERNAME_ONLY_UI) {
                        code = ErrorCode.ORCH_CONFIG_CHAGNE.getValue();
                    } else {
                        // The auth URL is saved only when the login goes on.
                        AppUtils.saveSetting("AUTHURL", param.authUrl);
                        callback.onForgetPasswordEnabled(content.contains("ENABLE"));
                        verify(param, authCallback);
                        return true;
                    }
                }
                callback.onUserValidated(AuthType.CUSTOMERID, code, customerId, password, username, param.authUrl, content, param.id);
                return true;
            }
        });
    }

    private void verify(ValidateUserParam p, AuthResultCallback authCallback) {
        // With a callback, loginWithParam is left to the caller once the version check answers.
        if (authCallback != null) {
            checkUpdate(p.customerId, AppUtils.getVersionName(context), p.authUrl, authCallback, p);
        } else {
            loginWithParam(p.authUrl, p.uiStyle, p.customerId, p.isManualLogin, p.activity, p.id, p.token, p.changePass,
                    p.password, p.username, p.validation, p.otpMiddleToken, p.mapParam);
        }
    }

    /**
     * Sends the login to authUrl; a third-party login typed in by the user opens the browser
     * instead. id is the device serial.
     */
    public void loginWithParam(final String authUrl, final LoginUiStyle uiStyle, final String customerId, final boolean isManualLogin,
                               final LoginCallback callback, final String id, final String token, final boolean changePass,
                               final String password, final String username, final String validation,
                               final String otpMiddleToken, final Map<String, String> mapParam) {
        // The callback is answered on this worker thread, not on the main thread.
        new Thread(() -> {
            if (uiStyle == LoginUiStyle.MIX_THIRD_PART_UI && isManualLogin) {
                Pair<Integer, String> opened = openBrowser(authUrl, customerId);
                callback.onUserValidated(AuthType.OAUTH2, opened.first, customerId, password, username, authUrl, opened.second, id);
                return;
            }
            // Username screens log in as USER, every other style as OAUTH2.
            AuthType type = uiStyle == LoginUiStyle.USERNAME_ONLY_UI || uiStyle == LoginUiStyle.MIX_USER_NAME_UI
                    ? AuthType.USER : AuthType.OAUTH2;
            Pair<Integer, String> result = requestAuthToken(authUrl, password, username, customerId, id, token, validation,
                    otpMiddleToken, type.getValue(), mapParam, changePass, new HashMap<>(), callback);
            callback.onUserValidated(type, result.first, customerId, password, username, authUrl, result.second, id);
        }).start();
    }

    /**
     * Fetches the orchestrator's OAuth2 settings and opens the browser on the authorization
     * address, with the state and PKCE challenge that AuthCodeExchanger checks on the way back.
     */
    private Pair<Integer, String> openBrowser(String authUrl, String customerId) {
        Pair<Integer, String> reply = post(base(authUrl) + "/oauth2/config", body("customerId", customerId), null, null);
        if (reply.first != 200) {
            return reply;
        }
        try {
            JSONObject config = (JSONObject) new JSONTokener(reply.second).nextValue();
            configJson = reply.second;
            identityProvider = config.getString("identityProvider");
            // 16 random bytes give 22 base64url characters, and 32 bytes give 43, the least length
            // PKCE allows for a verifier.
            stateMarker = randomText(16);
            pkceVerifier = randomText(32);
            Uri.Builder uri = Uri.parse(config.getString("authorizeUrl")).buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", config.getString("clientId"))
                    .appendQueryParameter("redirect_uri", "com.dalraria://redirect");
            JSONObject stateParam = config.getJSONObject("authCodeConfig").getJSONObject("stateParam");
            for (Iterator<String> keys = stateParam.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each "%state" in the configured values is replaced by this login's state.
                uri.appendQueryParameter(key, stateParam.getString(key).replace("%state", stateMarker));
            }
            if (config.optBoolean("pkceEnable")) {
                // S256 challenge: the SHA-256 of the ASCII verifier, base64url-encoded without
                // padding.
                byte[] challenge = MessageDigest.getInstance("SHA-256").digest(pkceVerifier.getBytes(StandardCharsets.US_ASCII));
                uri.appendQueryParameter("code_challenge", Base64.encodeToString(challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                        .appendQueryParameter("code_challenge_method", "S256");
            }
            // Set before the browser opens and cleared again if no activity can take the intent.
            LoginActivity.awaitingBrowserResult = true;
            // NEW_TASK is required because this is the application context, not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Not a failure: the login result comes back later through the redirect.
            return new Pair<>(ErrorCode.OPEN_BROWSER.getValue(), "");
        } catch (JSONException | ClassCastException | NoSuchAlgorithmException e) {
            Logger.debug(e.getMessage() + reply.second);
            return new Pair<>(ErrorCode.JSONERROR.getValue(), "");
        } catch (ActivityNotFoundException e) {
            LoginActivity.awaitingBrowserResult = false;
            return new Pair<>(ErrorCode.UNKNOWNERROR.getValue(), e.getMessage());
        }
    }

    /**
     * Sends a login, the token exchange of a browser login included (its fields in params), and
     * waits for it: (0, reply) on success, otherwise the HTTP status or ErrorCode with the error
     * text. A client too old for the server is told to callback.onValidateFailed and ends in
     * CLIENT_VERSION_LOW.
     */
    public Pair<Integer, String> requestAuthToken(String url, String password, String username, String customerId, String sn,
                                                  String token, String validation, String otpMiddleToken, String authType,
                                                  Map<String, String> headers, boolean changePass, Map<String, String> params,
                                                  LoginCallback callback) {
        // params go in first, so the named fields below win over the same keys in params.
        Map<String, Object> fields = new HashMap<String, Object>(params);
        fields.put("customerId", customerId);
        fields.put("username", username);
        fields.put("password", password);
        fields.put("sn", sn);
        fields.put("verifyCode", validation);
        fields.put("otpMiddleToken", otpMiddleToken);
        fields.put("authType", authType);
        fields.put("changePass", changePass);
        fields.put("mobileVersion", AppUtils.getVersionName(context));
        Pair<Integer, String> reply = post(url, new JSONObject(fields), token, headers);
        if (reply.first == 200) {
            return new Pair<>(0, reply.second);
        }
        // errorBody and lastError are those of the post above, as execute clears them at its
        // start.
        JSONObject parameters = errorBody == null ? null : errorBody.optJSONObject("parameters");
        // Updated only when the reply carries a hint; otherwise the previous hint and codes
        // remain.
        if (parameters != null && parameters.has("bindingHint")) {
            bindingHint = parameters.optString("bindingHint");
            recoveryCode = parameters.optString("recoveryCode");
        }
        if (lastError != null && lastError.clientVersionLow) {
            callback.onValidateFailed(reply.second);
            return new Pair<>(ErrorCode.CLIENT_VERSION_LOW.getValue(), reply.second);
        }
        return reply;
    }

    /**
     * The version check. Answers onAuthResult(code, customerId, authUrl, forceUpgrade,
     * description, new version or null, download address, checked, param) and records the
     * check's time and the server's interval for the next one.
     */
    public void checkUpdate(final String customerId, final String versionName, final String authUrl,
                            final AuthResultCallback callback, final ValidateUserParam param) {
        new Thread(() -> {
            Pair<Integer, String> reply = post(base(authUrl) + "/version",
                    body("customerId", customerId, "sn", AppUtils.getDeviceSerial(context), "version", versionName), null, null);
            int code = reply.first;
            if (code == 200) {
                try {
                    JSONObject version = (JSONObject) new JSONTokener(reply.second).nextValue();
                    // A missing updateInterval or forceUpgrade makes the whole reply a JSONERROR.
                    AppUtils.saveSetting("UPDATE_INTERVAL", String.valueOf(version.getInt("updateInterval")));
                    AppUtils.saveSetting("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis()));
                    String newVersion = version.optString("newVersion");
                    callback.onAuthResult(0, customerId, authUrl, version.getBoolean("forceUpgrade"), version.optString("description"),
                            newVersion.isEmpty() ? null : newVersion, version.optString("downloadUrl"), true, param);
                    return;
                } catch (JSONException | ClassCastException e) {
                    Logger.debug(e.getMessage() + reply.second);
                    code = ErrorCode.JSONERROR.getValue();
                }
            }
            // Any failure answers with no upgrade and checked false.
            callback.onAuthResult(code, customerId, authUrl, false, "", null, "", false, param);
        }).start();
    }

    /**
     * After a 502: looks the orchestrator up again. When it has moved, saves the new auth URL
     * and redoes there what failed for the caller: the diagnosis upload, the OTP recovery, the
     * last login, the connect, or the version check. Otherwise the session has expired.
     */
    public void handleServerError(final String customerId, final String authUrl, final BaseActivity activity) {
        lookupOrch(customerId, "502", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String found = msg.getData().getString("url");
                // A failed lookup, or an orchestrator that has not moved, ends the session. The
                // failed lookup is tested first, so base is never given its missing URL.
                if (msg.getData().getInt("code") != 0 || authUrl.startsWith(base(found))) {
                    activity.handleSessionExpired();
                    return true;
                }
                AppUtils.saveSetting("AUTHURL", found);
                // Order matters, as an activity can match more than one branch. The last branch
                // casts to AuthResultCallback and fails for any other activity.
                if (authUrl.endsWith("/log/url")) {
                    DiagnosisManager.start(context, false, "1".equals(AppUtils.getSetting("IsMobileUpload", "0")),
                            activity instanceof StateListener ? (StateListener) activity : null);
                } else if (activity instanceof OtpCodeVerify && ((OtpCodeVerify) activity).lostPhoneDialog != null
                        && ((OtpCodeVerify) activity).lostPhoneDialog.isShowing()) {
                    OtpCodeVerify otp = (OtpCodeVerify) activity;
                    otp.url = found;
                    // replace changes every "/auth" in the URL, not only the last one.
                    new Thread(new RecoverCodeVerifyTask(ApiContext.this, found.replace("/auth", "/recoverOtpKey"), customerId,
                            otp.otpMiddleToken, otp.lostPhoneDialog.recoverCode, otp)).start();
                } else if (activity instanceof LoginCallback) {
                    if (activity instanceof OtpCodeVerify) {
                        ((OtpCodeVerify) activity).url = found;
                    }
                    // lastLogin is static and set by the last login call, so a login must have run
                    // in this process before.
                    lastLogin.authUrl = found;
                    verify(lastLogin, activity instanceof AuthResultCallback ? (AuthResultCallback) activity : null);
                } else if (activity instanceof BaseMainActivity) {
                    BaseMainActivity main = (BaseMainActivity) activity;
                    new Thread(new OrchRegistrar(ApiContext.this, base(found) + "/connect", AppUtils.getSetting("TOKEN", ""),
                            AppUtils.getVersionName(context), main.sessionListenerRef.get(), main)).start();
                } else {
                    checkUpdate(customerId, AppUtils.getVersionName(context), found, (AuthResultCallback) activity, null);
                }
                return true;
            }
        });
    }

    /**
     * Looks the orchestrator up for the customer, with the backup lookup, and hands the reply to
     * next on the main thread: code 0 with the auth URL in "url" and the login style and
     * forgot-password mode in "content", or the error.
     */
    private void lookupOrch(String customerId, String tag, Handler.Callback next) {
        // The handler is on the main looper, so next always runs on the main thread.
        new Thread(new OrchInfoFetcher(this, customerId, new Handler(Looper.getMainLooper(), next), tag)).start();
    }

    /**
     * Downloads the traffic filter: onMessage(versionKey, HTTP status or ErrorCode, filter or
     * error text, url).
     */
    public void downloadFilter(final String versionKey, final String url, final MessageListener listener) {
        new Thread(() -> {
            // The token is the saved one, not one passed by the caller.
            Pair<Integer, String> reply = execute(new HttpGet(url), AppUtils.getSetting("TOKEN", ""));
            listener.onMessage(versionKey, reply.first, reply.second, url);
        }).start();
    }

    /**
     * Uploads the diagnosis zip: asks url for an upload address, then puts the file there.
     * Gives (uploaded, HTTP status or ErrorCode). A 401 tells the listener that the password
     * must change (onPasswordChangeRequired) or that the token is no longer valid (onTokenInvalid).
     */
    public Pair<Boolean, Integer> uploadLog(String url, String token, String customerId, int cpeId, String fileName,
                                            long fileLength, String filePath, boolean uploadEnabled, StateListener listener) {
        Pair<Integer, String> reply = post(url, body("customerId", customerId, "cpeId", cpeId, "fileName", fileName,
                "fileLength", fileLength, "mobileUpload", uploadEnabled), token, null);
        if (reply.first == 200) {
            try {
                HttpPut put = new HttpPut(((JSONObject) new JSONTokener(reply.second).nextValue()).getString("uploadUrl"));
                put.setEntity(new FileEntity(new File(filePath), ContentType.create("application/zip")));
                // The PUT also goes through execute, so it carries the device headers and the
                // token.
                reply = execute(put, token);
            } catch (JSONException | ClassCastException e) {
                Logger.debug(e.getMessage() + reply.second);
                reply = new Pair<>(ErrorCode.JSONERROR.getValue(), "");
            }
        }
        // A 401 from either step reaches the listener; which one is told depends on whether the
        // error text contains "password".
        if (reply.first == 401 && listener != null) {
            if (reply.second.contains("password")) {
                listener.onPasswordChangeRequired();
            } else {
                listener.onTokenInvalid();
            }
        }
        if (reply.first == 200) {
            // Cleared only on success; a failed upload leaves the setting as it was.
            AppUtils.saveSetting("DIAGNOSIS_FAIL", "0");
        }
        return new Pair<>(reply.first == 200, reply.first);
    }

    /**
     * Asks for the SMS code of the login waiting under middleToken; the handler gets 12288 with
     * "code" (200 when sent) and "content" (the error text).
     */
    public void sendSms(final String url, final int customerId, final String userName, final String phoneNumber, boolean bySms,
                        final String middleToken, String email, final Handler handler, final Map<String, String> headers,
                        boolean fromLogin) {
        new Thread(() -> {
            Pair<Integer, String> reply = post(url, body("customerId", customerId, "username", userName,
                    "phoneNumber", phoneNumber, "middleToken", middleToken), null, headers);
            Bundle data = new Bundle();
            data.putInt("code", reply.first);
            // The error text is passed only when the request failed.
            data.putString("content", reply.first == 200 ? "" : reply.second);
            Message msg = handler.obtainMessage(12288);
            msg.setData(data);
            handler.sendMessage(msg);
        }).start();
    }

    /**
     * Sets a new password without a session (forgot password). The result goes out as the local
     * broadcast "ResetPasswordResult" with "code" (200 when done) and "content".
     */
    public void resetPassword(final String resetUrl, final String userName, final String oldPassword, final String newPassword,
                              boolean changePass, final String confirmPassword, final String customerId, boolean isManual) {
        new Thread(() -> {
            Pair<Integer, String> reply = post(resetUrl, body("customerId", customerId, "username", userName,
                    "oldPassword", oldPassword, "newPassword", newPassword, "confirmPassword", confirmPassword), null, null);
            Intent result = new Intent("ResetPasswordResult").putExtra("code", reply.first).putExtra("content", reply.second);
            // A local broadcast, so only receivers inside this app get the result.
            LocalBroadcastManager.getInstance(context).sendBroadcast(result);
        }).start();
    }

    /**
     * The orchestrator's upgrade notice for the customer: records when to ask again
     * (NOTICE_TIME, LAST_NOTICE_TIME) and shows the notice, if there is one, on the activity.
     */
    public void fetchUpgradeNotice(String authUrl, String customerId, StateMarker marker) {
        Pair<Integer, String> reply = post(base(authUrl) + "/upgrade/notice",
                body("customerId", customerId, "sn", AppUtils.getDeviceSerial(context)), null, null);
        if (reply.first != 200) {
            Logger.debug("upgrade notice: " + reply.first + " " + reply.second);
            return;
        }
        try {
            JSONObject answer = (JSONObject) new JSONTokener(reply.second).nextValue();
            // The timing is saved before the notice is checked, so it is recorded even when there
            // is no notice.
            AppUtils.saveSetting("NOTICE_TIME", String.valueOf(answer.getInt("noticeTime")));
            AppUtils.saveSetting("LAST_NOTICE_TIME", String.valueOf(System.currentTimeMillis()));
            JSONObject notice = answer.optJSONObject("notice");
            // The notice can only be shown when the marker is an activity.
            if (notice == null || !(marker instanceof BaseActivity)) {
                return;
            }
            final UpgradeInfo info = new UpgradeInfo();
            info.setId(notice.optString("id"));
            info.setTitle(notice.optString("title"));
            info.setMessage(notice.optString("message"));
            info.setContent(notice.optString("content"));
            info.setTemplate(notice.optString("template"));
            info.setStartTime(notice.optString("startTime"));
            info.setEndTime(notice.optString("endTime"));
            info.setUpgrading(notice.optBoolean("isUpgrading"));
            info.setState(notice.optString("state"));
            final BaseActivity activity = (BaseActivity) marker;
            activity.runOnUiThread(() -> {
                // A finishing activity gets no dialog, as showing one there could fail.
                if (!activity.isFinishing()) {
                    // Replaces any earlier forceDialog reference on the activity.
                    activity.forceDialog = new UpgradeDialog(activity, info, "expire".equals(info.getState()));
                    activity.forceDialog.show();
                }
            });
        } catch (JSONException | ClassCastException e) {
            Logger.debug(e.getMessage() + reply.second);
        }
    }

    /**
     * POSTs a JSON body; see execute.
     */
    public Pair<Integer, String> post(String url, JSONObject body, String token, Map<String, String> headers) {
        HttpPost request = new HttpPost(url);
        request.addHeader("content-type", "application/json");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // The body is always encoded as UTF-8, matching the JSON content type.
        request.setEntity(new StringEntity(body.toString(), "UTF-8"));
        return execute(request, token);
    }

    /**
     * Sends a request with the device's headers (and the token when there is one): (200, body)
     * on success, (502, gateway text), (HTTP status, error text) for other replies and the
     * ErrorCode of a failure to get one.
     */
    public Pair<Integer, String> execute(HttpRequestBase request, String token) {
        // Cleared first, so after the call both describe only this request.
        errorBody = null;
        lastError = null;
        request.addHeader("sn", AppUtils.getDeviceSerial(context));
        request.addHeader("type", "android");
        if (token != null && !token.isEmpty()) {
            request.addHeader("X-LW-AUTH-HEADER", token);
        }
        String content = "";
        try {
            // A new client for each request, all sharing the timeouts in httpParams.
            HttpResponse response = new DefaultHttpClient(httpParams).execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so error replies can be parsed.
            content = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status == 200) {
                return new Pair<>(status, content);
            }
            if (status == 502) {
                // The 502 body is replaced by a fixed text; handleServerError is what reacts to
                // this status.
                return new Pair<>(status, context.getString(R.string.gateway_err));
            }
            // An error body that is not a JSON object turns the reply into JSONERROR, whatever its
            // HTTP status.
            errorBody = (JSONObject) new JSONTokener(content).nextValue();
            // Without a nonzero code the status is returned with no text.
            if (!errorBody.has("code") || errorBody.getInt("code") == 0) {
                return new Pair<>(status, "");
            }
            lastError = ErrorResourceManager.buildErrorResult(content, context);
            return new Pair<>(status, lastError.content);
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            Logger.debug(e.getMessage());
            return new Pair<>(ErrorCode.TIMEOUT.getValue(), "");
        } catch (JSONException | ClassCastException e) {
            Logger.debug(e.getMessage() + content);
            return new Pair<>(ErrorCode.JSONERROR.getValue(), "");
        } catch (UnknownHostException e) {
            Logger.debug(context.getString(R.string.no_internet_connection_log));
            return new Pair<>(ErrorCode.UNKNOWNHOST.getValue(), "");
        } catch (HttpHostConnectException e) {
            Logger.debug(e.getMessage());
            return new Pair<>(ErrorCode.CONNECTERROR.getValue(), "");
        } catch (IOException e) {
            AppUtils.logIoError(e.getMessage());
            Logger.debug(e.getMessage());
            return new Pair<>(ErrorCode.UNKNOWNERROR.getValue(), e.getMessage());
        }
    }

    /** A JSON object of name, value pairs. */
    public static JSONObject body(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Takes name, value pairs: an odd count runs past the end, and each name must be a String.
        // A repeated name keeps its last value.
        for (int n = 0; n < pairs.length; n += 2) {
            map.put((String) pairs[n], pairs[n + 1]);
        }
        return new JSONObject(map);
    }

    /** The orchestrator address of an auth URL: all before its last '/'. */
    public static String base(String authUrl) {
        return authUrl.substring(0, authUrl.lastIndexOf('/'));
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        // Base64url without padding or line breaks, so the text can go into a URL as it is.
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
