/*
 * Looks up orchestration info for a customer on a worker thread, trying a primary endpoint and
 * then a failover. It parses the returned auth URL through the client. It then either starts a
 * ForgotPasswordModeFetcher thread that carries the parsed result, tag and reply handler onward,
 * or posts a failure Message to replyHandler. Fetch and parse failures use the same message what
 * value and the same bundle keys: content, code, url and customerId.
 */
package app.diagnosis;

import com.dalraria.R;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import app.util.AppUtils;


public class OrchInfoFetcher implements Runnable {

    public final ApiContext client;
    public final String customerId;
    public final Handler replyHandler;
    public final String tag;

    public OrchInfoFetcher(ApiContext client, String customerId, Handler replyHandler, String tag) {
        this.client = client;
        this.customerId = customerId;
        this.replyHandler = replyHandler;
        this.tag = tag;
    }

    @Override
    public void run() {
        Logger.debug(client.context.getString(R.string.invalid_content));
        String serialNumber = AppUtils.getDeviceSerial(client.context);
        Logger.info(this.client.context.getString(R.string.start_orch_info_log));

        // Both attempts read the same ORCHINFO_URL setting and differ only in their built-in
        // defaults, so a configured value is used for both tries.
        String marketUrl = AppUtils.getSetting("ORCHINFO_URL", "https://auth.acmenet.example/api/mobile/v1/orchinfo");
        String authUrl = "";
        // first attempt
        Pair<Integer, String> orchInfoResult = ApiContext.fetchOrchInfo(client, customerId, serialNumber, marketUrl);
        // A first value of 0 means success, and second then holds the auth URL rather than error
        // text.
        if (orchInfoResult.first == 0) {
            Logger.info(this.client.context.getString(R.string.fetch_orch_info_succ_log));
            authUrl = orchInfoResult.second;
        } else {
            Logger.info(this.client.context.getString(R.string.fetch_info_fail_failover));
            marketUrl = AppUtils.getSetting("ORCHINFO_URL", "https://authbak.acmenet.example/api/mobile/v1/orchinfo");
            // Failover attempt if first try fails
            Pair<Integer, String> failoverResult = ApiContext.fetchOrchInfo(client, customerId, serialNumber, marketUrl);
            if (failoverResult.first == 0) {
                Logger.info(this.client.context.getString(R.string.fetch_orch_info_succ_log));
                authUrl = failoverResult.second;
            } else {
                Logger.info(this.client.context.getString(R.string.fetch_orch_info_after_failover_fail_log));
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("content", failoverResult.second);
                bundle.putInt("code", failoverResult.first);
                // url is empty here because neither attempt produced an auth URL.
                bundle.putString("url", "");
                bundle.putString("customerId", customerId);
                msg.what = 12304;
                msg.setData(bundle);
                replyHandler.sendMessage(msg);
                return;
            }
        }


        // A non-zero code from parsing is reported together with the auth URL that produced it.
        ApiContext.OrchResult orchResult = client.parseOrchResult(authUrl);

        if (orchResult.code == 0) {

            // update URL to contain only up to "/api"
            String basePath = authUrl;
            String url;
            // Example: host/base/api/mobile/v1/orchinfo is cut to host/base/, then becomes
            // host/base/api/mobile/v2/forgotpassword/mode. Without "/api" the whole URL is kept
            // and gets a slash appended.
            int position = basePath.indexOf("/api");
            if (position != -1) {
                basePath = basePath.substring(0, position);
            }

            // add trailing slash to basePath
            if (!basePath.endsWith("/")) {
                basePath = basePath + "/";
            }
            url = basePath + "api/mobile/v2/forgotpassword/mode";
            // On this path run posts nothing to replyHandler itself; the handler is passed to the
            // fetcher, which runs on its own thread.
            new Thread(
                    new ForgotPasswordModeFetcher(client, url, AppUtils.getDeviceSerial(client.context), customerId, orchResult, tag, replyHandler)
            ).start();
        } else {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("content", orchResult.content);
            bundle.putInt("code", orchResult.code);
            bundle.putString("url", authUrl);
            bundle.putString("customerId", customerId);
            msg.what = 12304;
            msg.setData(bundle);
            replyHandler.sendMessage(msg);
        }
    }
}
