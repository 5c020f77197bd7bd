/*
 * Posts a JSON body with the customer ID and serial number to url, then acts on the reply. On
 * status 200, an orch-logfile header equal to true starts a log-collecting diagnosis through
 * DiagnosisManager with upload turned off. Any other status becomes a message for callback, taken
 * from ErrorResourceManager when the body has a non-zero code. Network failures also reach
 * callback, as ErrorCode values with an empty message.
 */
package app.diagnosis;

import java.io.IOException;
import java.net.UnknownHostException;

import app.callback.ErrorListener;
import app.callback.StateListener;
import app.model.ErrorCode;
import app.ui.model.ErrResContent;

import com.dalraria.R;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DisconnectTask implements Runnable {

  public final ApiContext helper;

  public final String url;
  public final String authHeader;
  public final String serialNumber;
  public final Integer customerId;
  public final ErrorListener callback;
  public final StateListener diagnosisListener;

  public DisconnectTask(ApiContext helper, String url, String authHeader, String serialNumber, Integer customerId,
                       ErrorListener callback, StateListener diagnosisListener) {
    this.helper = helper;

    this.url = url;
    this.authHeader = authHeader;
    this.serialNumber = serialNumber;
    this.customerId = customerId;
    this.callback = callback;
    this.diagnosisListener = diagnosisListener;
  }

  @Override
  public void run() {
    AbstractHttpClient client = new DefaultHttpClient(helper.httpParams);
    HttpPost httpPost = new HttpPost(url);

    httpPost.addHeader("content-type", "application/json");
    httpPost.addHeader("X-LW-AUTH-HEADER", authHeader);
    httpPost.addHeader("sn", serialNumber);
    httpPost.addHeader("type", "android");

    JSONObject requestBody = new JSONObject();

    try {
      // org.json drops a key whose value is null, so a null customerId leaves customerId out of
      // the body.
      requestBody.put("customerId", customerId);
      requestBody.put("sn", serialNumber);

      httpPost.setEntity(new StringEntity(requestBody.toString()));

      HttpResponse response = client.execute(httpPost);

      int status = response.getStatusLine().getStatusCode();
      if (status == HttpStatus.SC_OK) {
        // The match on true is exact, so TRUE does not start a diagnosis. A 200 reply without such
        // a header reports nothing to callback or to the listener.
        Header[] headers = response.getHeaders("orch-logfile");

        for (Header header : headers) {
          if ("true".equals(header.getValue())) {
            Logger.info(helper.context.getString(R.string.diagnosis_uploading));
            // Passes collectLog true and uploadEnabled false, so the run is flagged as running
            // only when diagnosisListener is not null.
            DiagnosisManager.start(helper.context, true, false, diagnosisListener);
            return;
          }
        }
      }
      else {
        Logger.error(helper.context.getString(R.string.diagnosis_upload_fail, status));

        String result = EntityUtils.toString(response.getEntity(), "UTF-8");
        // A body with a non-zero "code" is turned into a readable message
        JSONObject resultJson;
        try {
          resultJson = (JSONObject) new JSONTokener(result).nextValue();
        } catch (JSONException | ClassCastException e) {
          // A body that is not a JSON object (empty, plain text) counts as one without code.
          resultJson = new JSONObject();
        }
        String message;

        // A code of 0 or no code shows the raw body. A code that is not numeric makes getInt
        // throw, and the catch at 579 only logs it, so callback is not called.
        if ( resultJson.has("code") && resultJson.getInt("code") != 0 ) {
          ErrResContent errorResult = ErrorResourceManager.buildErrorResult(result, helper.context);
          message = errorResult.content;
        }
        else {
          message = result;
        }
        callback.onErrorInfo(status, message);
      }
    } catch (UnknownHostException e) {
      Logger.error(helper.context.getString(R.string.log_no_connection));
      callback.onErrorInfo(ErrorCode.UNKNOWNHOST.getValue(), "");
    } catch (IOException e) {
      Logger.error(e.getMessage());
      callback.onErrorInfo(ErrorCode.UNKNOWNERROR.getValue(), "");
    } catch (JSONException | ClassCastException e) {
      Logger.error(e.getMessage());
    } finally {
      // Releases the client's connections on every path, including the early return after starting
      // a diagnosis.
      client.getConnectionManager().shutdown();
    }
  }
}
