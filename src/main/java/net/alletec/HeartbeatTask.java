/*
 * Polls the configured heartbeat URL in an endless loop with a POST that carries the saved token
 * and the device serial, and turns each reply into handler events. A 200 reply can switch on
 * diagnosis logging through the orch-logfile header, and its action list maps code 1 to a
 * disconnect event and code 4 to a reconnect event, each with a reason text picked by language
 * settings. A non-200 reply whose JSON "code" is 401 posts an invalid-token event. Network and
 * parse errors are only logged, the loop sleeps the configured interval between rounds, and an
 * interrupted sleep shuts the client down and ends the task.
 */
package net.alletec;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.util.AppUtils;

import app.dialog.AppConfig;
import app.callback.AbstractStateListener;
import app.diagnosis.DiagnosisManager;
import app.diagnosis.Logger;
import app.model.EventCode;
import app.service.ServiceContext;

import com.dalraria.R;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HeartbeatTask implements Runnable {
    /**
     * Shared by all instances and volatile so that a write from another thread is seen; run clears
     * it at start, and the 401 handling posts only while it is false.
     */
    public static volatile boolean tokenReported;

    public final ServiceContext host;
    public final String url;
    public final int intervalSeconds;
    public final String token;
    public final Context context;

    /**
     * URL, interval and token are read once here, so a running task does not see later changes to
     * those settings.
     */
    public HeartbeatTask(final ServiceContext host, Context context) {
        this.host = host;
        this.url = this.host.getHeartbeatUrl();
        this.intervalSeconds = this.host.getHeartbeatInterval();
        this.context = context;
        this.token = AppUtils.getSetting("TOKEN", "");
    }

    /**
     * Sends the event's numeric value as what and msg as obj; the event is dropped when host or
     * its handler is null.
     */
    public final void postStatus(EventCode evt, String msg) {
        if (host != null) {
            Handler rttMonHandler = host.getHandler();
            if (rttMonHandler != null) {
                Message message = new Message();
                message.what = evt.getValue();
                message.obj = msg;

                rttMonHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void run() {
        tokenReported = false;
        // One client and one request are built once and reused every round, so the headers stay
        // fixed for the task's lifetime.
        AbstractHttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(this.url);
        httpPost.addHeader("X-LW-AUTH-HEADER", this.token);
        httpPost.addHeader("sn", AppUtils.getDeviceSerial(context));
        String content = "";
        while (true) {
            try {
                HttpResponse response = client.execute(httpPost);
                int code = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();

                if (code == HttpStatus.SC_OK) {    //heartbeat success

                    // Any one of several header values equal to "true" enables logging; the match
                    // is case-sensitive, and diagnosis is started again on every such reply.
                    Header[] logHeader = response.getHeaders("orch-logfile");
                    boolean enableOrchlog = false;
                    for (Header logfile : logHeader) {
                        String value = logfile.getValue();
                        if ("true".equals(value)) {
                            enableOrchlog = true;
                            break;
                        }
                    }
                    if (enableOrchlog) {

                        Logger.info(context.getString(R.string.orch_xlog_enabled));

                        DiagnosisManager.start(context, true, false, new AbstractStateListener() {
                            @Override
                            public void onPasswordChangeRequired() {
                                postStatus(EventCode.INVALID_TOKEN_CHANGE_PASSWORD, "");
                            }

                            @Override
                            public void onTokenInvalid() {
                                postStatus(EventCode.INVALID_TOKEN, "");
                            }
                        });
                    }

                    content = EntityUtils.toString(entity, "UTF-8");
                    JSONTokener parser = new JSONTokener(content);
                    // A body that is a JSON array or a bare value makes this cast throw
                    // ClassCastException, which is caught below and logged with the content.
                    JSONObject contentJson = (JSONObject) parser.nextValue();

                    if (!contentJson.has("actionDataList")) {

                        // no action should be done by client; request again without waiting.
                        continue;
                    }
                    // A value under this key that is not an array throws JSONException and ends
                    // the round through the catch.
                    JSONArray actionArray = contentJson.getJSONArray("actionDataList");
                    if (actionArray.length() > 0) {
                        Logger.debug("heartbeat content：" + content);
                        for (int i = 0; i < actionArray.length(); i++) {
                            // Each element is re-parsed from its string form; a non-object element
                            // throws ClassCastException and abandons the rest of the list.
                            JSONObject action = (JSONObject) new JSONTokener(actionArray.get(i).toString()).nextValue();
                            //get the action code; action data
                            int actionCode = 0;
                            // Without an "action" key the code stays 0, which matches neither
                            // branch, so that action is skipped.
                            if (action.has("action")) {
                                actionCode = action.getInt("action");
                            }
                            String data = "";
                            //check the status of lang settings
                            if (!AppConfig.forceEnglish && action.has("reason_zh")) {
                                if (action.isNull("reason_zh")) {
                                    data = null;
                                } else {
                                    data = action.getString("reason_zh");
                                }
                            }
                            String userLangCode = Locale.getDefault().getLanguage();
                            String userCountryCode = Locale.getDefault().getCountry();
                            if (action.has("reason_en")) {
                                if (AppConfig.forceEnglish) {
                                    if (action.isNull("reason_en")) {
                                        data = null;
                                    } else {
                                        data = action.getString("reason_en");
                                    }
                                } else {
                                    // English replaces Chinese unless the locale is exactly zh
                                    // with CN: zh_TW with both reasons gives the English one,
                                    // zh_CN keeps the Chinese one; with English forced, only
                                    // reason_en counts and data stays "" if it is absent.
                                    if (!"zh".equals(userLangCode) || !"CN".equals(userCountryCode)) {
                                        if (action.isNull("reason_en")) {
                                            data = null;
                                        } else {
                                            data = action.getString("reason_en");
                                        }
                                    }
                                }
                            }
                            //deactivate action
                            if (actionCode == 1) {
                                // isEmpty covers both a JSON null reason and no reason at all, and
                                // then an empty message is posted.
                                if (TextUtils.isEmpty(data)) {
                                    //if reason does not exist in zh or en
                                    // just get default reason.
                                    Logger.error(context.getString(R.string.error_error_type_heartbeat_disconnect));
                                    postStatus(EventCode.HEART_BEAT_DISCONNECT, "");
                                } else {
                                    Logger.error(data);
                                    postStatus(EventCode.HEART_BEAT_DISCONNECT, data);
                                }
                                // a disconnect ends the handling of this heartbeat
                                break;
                            }
                            //activate action
                            else if (actionCode == 4) {
                                if (TextUtils.isEmpty(data)) {
                                    //if reason does not exist in zh or en
                                    Logger.warn(context.getString(R.string.rtt_service_started));
                                    postStatus(EventCode.HEART_BEAT_RECONNECT, "");
                                } else {
                                    Logger.warn(data);
                                    postStatus(EventCode.HEART_BEAT_RECONNECT, data);
                                }
                            }
                        }
                    }
                } else {  //heartbeat fail,return code
                    // On failure the body must be a JSON object; the status is taken from its
                    // "code" field, not from the HTTP status line, and defaults to 0.
                    content = EntityUtils.toString(response.getEntity(), "UTF-8");

                    JSONTokener parser = new JSONTokener(content);
                    JSONObject contentJson = (JSONObject) parser.nextValue();
                    int statusCode = 0;
                    if (contentJson.has("code")) {
                        statusCode = contentJson.getInt("code");
                    }
                    if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                        // The password-change event is chosen only by the substring "password"
                        // anywhere in the raw body.
                        boolean needChangePassword = content.contains("password");
                        // Both branches need tokenReported to be false; when it is true, nothing
                        // is posted.
                        if (!tokenReported && !needChangePassword) {
                            //report invalid token
                            postStatus(EventCode.INVALID_TOKEN, "");
                        } else if (!tokenReported && needChangePassword) {
                            //report invalid token AND change password
                            postStatus(EventCode.INVALID_TOKEN_CHANGE_PASSWORD, "");
                        }
                    }

                    Logger.debug(content);
                }
            } catch (UnknownHostException e) {
                // UnknownHostException is a subclass of IOException, so it must be caught first;
                // either way the round ends and the loop sleeps, then retries.
                Logger.debug(context.getString(R.string.error_heartbeat) + context.getString(R.string.error_unknown_dest));
            } catch (IOException e) {
                Logger.debug(context.getString(R.string.error_heartbeat) + e.getMessage());
            } catch (ClassCastException | JSONException e) {
                // content holds the body read in this round, so a malformed reply is logged whole
                // next to the parse error.
                Logger.debug(context.getString(R.string.error_heartbeat) + content + e.getMessage());
            }
            try {
                // The interval is in seconds; 30 gives 30 * 1000 = 30000 ms, and 0 means no pause
                // between rounds.
                Thread.sleep(this.intervalSeconds * 1000);
            } catch (InterruptedException e) {
                Logger.info(context.getString(R.string.msg_heartbeat_thread_stop));
                // An interrupt is the loop's only exit; the connection manager is shut down before
                // returning so its connections are released.
                client.getConnectionManager().shutdown();
                return;
            }
        }
    }
}
