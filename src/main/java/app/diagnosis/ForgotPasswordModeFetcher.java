/*
 * Posts the customer ID and device serial to url through client, turns the reply into a code and a
 * text, and hands both to replyHandler as one Message. An HTTP 200 whose body is a JSON object
 * holding a string "mode" becomes code 0. Any other status passes through unchanged, with the raw
 * body as content.
 */
package app.diagnosis;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.ErrorCode;

/**
 * Runnable that asks the customer's orchestrator whether its users may reset a forgotten
 * password, and replies to replyHandler: 12305 with code 0, content "<login style> <mode>"
 * (such as "ORCH ENABLE" or "MIXED DISABLE") and the auth URL in url, or 12304 with the error.
 */
public class ForgotPasswordModeFetcher implements Runnable {

    public final ApiContext client;
    public final String url;
    public final String serialNumber;
    public final String customerId;
    public final ApiContext.OrchResult orchResult;
    public final String tag;
    public final Handler replyHandler;

    public ForgotPasswordModeFetcher(ApiContext client, String url, String serialNumber, String customerId,
                                     ApiContext.OrchResult orchResult, String tag, Handler replyHandler) {
        this.client = client;
        this.url = url;
        this.serialNumber = serialNumber;
        this.customerId = customerId;
        this.orchResult = orchResult;
        this.tag = tag;
        this.replyHandler = replyHandler;
    }

    @Override
    public void run() {
        Pair<Integer, String> reply = client.post(url, ApiContext.body("customerId", customerId, "sn", serialNumber), null, null);
        int code = reply.first;
        String content = reply.second;
        if (code == 200) {
            try {
                // Casting nextValue, rather than building a JSONObject, means a body that is valid
                // JSON but not an object (an array, say) throws ClassCastException and ends as
                // JSONERROR, just like malformed text.
                JSONObject mode = (JSONObject) new JSONTokener(reply.second).nextValue();
                code = 0;
                // A missing "mode" key throws JSONException here, so code stays 0 only when both
                // the parse and the lookup succeed.
                content = orchResult.content + " " + mode.getString("mode");
            } catch (JSONException | ClassCastException e) {
                code = ErrorCode.JSONERROR.getValue();
                content = "";
            }
        }
        Logger.debug(tag + " forgot password mode: " + code + " " + content);
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putInt("code", code);
        // url and customerId go out on both outcomes, so the 12304 receiver gets them too.
        bundle.putString("url", orchResult.url);
        bundle.putString("customerId", customerId);
        msg.what = code == 0 ? 12305 : 12304;
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }
}
