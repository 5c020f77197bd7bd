/*
 * Sends a logout request as a Runnable. The constructor captures the endpoint and the header
 * values. run() builds a new HTTP client from the ApiContext parameters and posts an empty
 * JSON-typed body carrying the auth, serial-number and platform headers. The response is ignored,
 * and failures are only logged, so nothing is reported back to the caller.
 */
package app.diagnosis;

import com.dalraria.R;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Description: 注销登录
 */
public class LogoutTask implements Runnable {
    public final ApiContext provider;

    public final String url;
    public final String authHeader;
    public final String serialNumber;

    public LogoutTask(ApiContext provider, String url, String authHeader, String serialNumber) {
        this.provider = provider;
        this.url = url;
        this.authHeader = authHeader;
        this.serialNumber = serialNumber;
    }

    @Override
    public void run() {
        AbstractHttpClient client = new DefaultHttpClient(provider.httpParams);

        // A null or empty url skips the request entirely.
        if (url != null && url.length() != 0) {
            HttpPost requestLogout = new HttpPost(url);
            requestLogout.addHeader("content-type", "application/json");
            requestLogout.addHeader("X-LW-AUTH-HEADER", authHeader);
            requestLogout.addHeader("sn", serialNumber);
            requestLogout.addHeader("type", "android");

            try {
                // If the thread is interrupted during this one-second wait, control jumps to the
                // catch below and the request is never sent.
                Thread.sleep(1000);

                requestLogout.setEntity(new StringEntity(""));

                client.execute(requestLogout);

            } catch (UnknownHostException e) {// 网络异常
                Logger.error(provider.context.getString(R.string.error_nonetwork));
            } catch (IOException | ClassCastException | InterruptedException e) {
                Logger.error(e.getMessage());
            } finally {
                Logger.debug("jumped from the homepage and logged out.");
                // This runs after success or any caught failure, releasing the client's
                // connections.
                client.getConnectionManager().shutdown();
            }
        }


    }
}
