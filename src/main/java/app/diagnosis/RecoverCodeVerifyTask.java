/*
 * Verifies a recovery code with the server and reports the outcome through SmsResultCallback.
 * run() posts customerId, the stored otpMiddleToken and the code as JSON, then maps either the
 * response or the caught exception to one result code and message. On HTTP 200 it reads
 * accountName, otpKey and a fresh otpMiddleToken from the reply. Other statuses yield a message
 * from a string resource or from the parsed error body. For every caught outcome, the client is
 * shut down and the callback is invoked once.
 */
package app.diagnosis;

import com.dalraria.R;
import app.util.AppUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.callback.SmsResultCallback;
import app.ui.model.ErrResContent;
import app.util.ErrorLogger;
import app.model.ErrorCode;

/**
 * Description: 发送短信到服务器验证短信内容
 */

public class RecoverCodeVerifyTask implements Runnable {

    //API上下文
    public final ApiContext provider;
    //短信验证码
    public final String recoverCode;
    //用户账号
    public final String customerId;
    //获取短信验证码生成
    public final String otpMiddleToken;
    //验证码验证回调接口
    public final SmsResultCallback callback;

    public final String url;

    public RecoverCodeVerifyTask(ApiContext provider, String url, String customerId,
                                 String otpMiddleToken, String recoverCode, SmsResultCallback callback) {
        this.provider = provider;
        this.url = url;
        this.customerId = customerId;
        this.otpMiddleToken = otpMiddleToken;
        this.recoverCode = recoverCode;
        this.callback = callback;
    }

    @Override
    public void run() {

        AbstractHttpClient httpClient = new DefaultHttpClient(provider.httpParams);
        HttpPost httpRequst = new HttpPost(this.url);
        JSONObject jo = new JSONObject();
        // This holds the HTTP status when a response arrives, or an ErrorCode value set by
        // whichever catch handled the exception, so the callback receives either kind in the same
        // parameter.
        int errorCode;
        String errorMsg = "";
        //错误响应内容
        String errorBody = "";
        String accountName = "";
        String otpKey = "";
        // This local shadows the field. The request sends this.otpMiddleToken, while this local
        // keeps the server's returned token and stays empty unless a 200 reply contains it.
        String otpMiddleToken = "";
        try {
            jo.put("customerId", customerId);
            jo.put("otpMiddleToken", this.otpMiddleToken);
            jo.put("recoverCode", recoverCode);
            httpRequst.setEntity(new StringEntity(jo.toString()));

            httpRequst.addHeader("content-type", "application/json");

            HttpResponse httpResponse = httpClient.execute(httpRequst);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            errorCode = statusCode;
            HttpEntity entity = httpResponse.getEntity();

            if (statusCode == HttpStatus.SC_OK) {// 请求成功
                // On success errorMsg carries the whole response body, not an error text.
                errorMsg = EntityUtils.toString(entity, "UTF-8");
                // A 200 body that parses to a non-object, such as an array, throws
                // ClassCastException. The outer catch then replaces errorCode 200 with JSONERROR.
                JSONObject root = (JSONObject) new JSONTokener(errorMsg).nextValue();
                // Missing keys fall back to empty strings instead of failing.
                accountName = root.has("accountName") ? root.getString("accountName") : "";
                otpKey = root.has("otpKey") ? root.getString("otpKey") : "";
                otpMiddleToken = root.has("otpMiddleToken") ? root.getString("otpMiddleToken") : "";
            } else {
                // For 502 the body is not read, and the message comes from a fixed string
                // resource.
                if (statusCode == 502) {
                    errorMsg = provider.context.getResources().getString(R.string
                            .error_bad_400);
                } else {
                    errorBody = EntityUtils.toString(entity, "UTF-8");
                    JSONObject errorRoot;
                    try {
                        errorRoot = (JSONObject) new JSONTokener(errorBody).nextValue();
                    } catch (JSONException | ClassCastException e) {
                        // A body that is not a JSON object (empty, an HTML page) counts as one
                        // without code.
                        errorRoot = new JSONObject();
                    }
                    // An absent code or a code of 0 leaves errorMsg empty. A non-numeric code
                    // makes getInt throw, which ends in the JSONERROR catch with errorBody logged.
                    int code = errorRoot.has("code") ? errorRoot.getInt("code") : 0;
                    if (code != 0) {
                        ErrResContent retError = ErrorResourceManager.buildErrorResult(errorBody, provider.context);
                        errorMsg = retError.content;
                    }
                }
            }
        } catch (UnknownHostException e) {//网络异常
            errorCode = ErrorCode.UNKNOWNHOST.getValue();
            Logger.debug(provider.context.getString(R.string.error_nonetwork));
        } catch (JSONException | ClassCastException e1) {
            errorCode = ErrorCode.JSONERROR.getValue();
            ErrorLogger.logException(e1, errorBody);
        } catch (SocketTimeoutException | ConnectTimeoutException e2) {
            errorCode = ErrorCode.TIMEOUT.getValue();
            Logger.error(e2.getMessage());
        } catch (HttpHostConnectException e3) {
            errorCode = ErrorCode.CONNECTERROR.getValue();
            Logger.error(e3.getMessage());
        } catch (IOException e4) {
            errorCode = ErrorCode.UNKNOWNERROR.getValue();
            errorMsg = e4.getMessage();
            AppUtils.logIoError(errorMsg);
            Logger.error(errorMsg);
        }
        // This sits outside the try, so it runs after any caught exception and before the
        // callback.
        httpClient.getConnectionManager().shutdown();

        callback.onSmsResult(errorCode, errorMsg, otpMiddleToken, accountName, otpKey);
    }
}
