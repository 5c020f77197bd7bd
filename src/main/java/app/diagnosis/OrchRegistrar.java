/*
 * Registers the device with an orchestration server on a worker thread and hands the registration
 * details to a UserInfoCallback. run first finds a local IPv4 address over Wi-Fi or mobile, used
 * only for a log line. It then POSTs a JSON body with the device model, serial, connect mode,
 * feature flags and mobile version, plus the auth header. The HTTP outcome or any caught exception
 * is mapped to a status code and content string, and on success the registration fields are parsed
 * from the body. A 200 response whose orch-logfile header is "true" also starts DiagnosisManager.
 */
package app.diagnosis;

import com.dalraria.R;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import app.util.AppUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.callback.StateListener;
import app.callback.UserInfoCallback;
import app.model.ErrorCode;
import app.model.NetworkType;
import app.util.ErrorLogger;

public class OrchRegistrar implements Runnable {

    public final ApiContext client;
    public final String url;
    public final String authHeader;
    public final String mobileVersion;
    public final StateListener stateListener;
    public final UserInfoCallback resultListener;

    public OrchRegistrar(ApiContext client, String url, String authHeader, String mobileVersion, StateListener stateListener, UserInfoCallback resultListener) {
        this.client = client;
        this.url = url;
        this.authHeader = authHeader;
        this.mobileVersion = mobileVersion;
        this.stateListener = stateListener;
        this.resultListener = resultListener;
    }

    @Override
    public void run() {
        // Registration fields start null and stay null unless the success body parses; the
        // listener receives them as they are.
        Integer status = null;
        Integer customerId = null;
        String commServerAddr = null;
        Integer cpeId = null;
        Integer orchId = null;
        String content = "";
        String trafficUrl = null;
        String heartbeatUrl = null;
        Integer heartInterval = null;
        String sitetemplateID = null;
        Integer trafficVersion = null;
        JSONArray candidateCommServerArray = null;
        JSONArray orchDomainArray = null;
        String localIp = "";

        String serialNumber = AppUtils.getDeviceSerial(client.context);

        // localIp only feeds the start log line, so failing to find one never stops registration.
        NetworkType curNetworkType = NetworkTypeHelper.queryNetworkType(client.context);

        if (NetworkType.WIFI.equals(curNetworkType)) {
            //get Wi-Fi IP address
            WifiManager wifiManager = (WifiManager) client.context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                //check whether wifi enable.
                if (!wifiManager.isWifiEnabled()) {
                    //wifi is disabled
                    localIp = "";
                } else {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        int ipAsInt = wifiInfo.getIpAddress();
                        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                            ipAsInt = Integer.reverseBytes(ipAsInt);
                        }

                        // toByteArray can return 5 bytes when the top bit is set (a leading 0x00
                        // sign byte) or fewer than 4 when leading octets are zero; getByAddress
                        // then throws or builds a non-IPv4 address, which leaves localIp empty.
                        byte[] ipByteArray = BigInteger.valueOf(ipAsInt).toByteArray();

                        String ipAddress;
                        try {
                            ipAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
                            if (!InetAddressUtils.isIPv4Address(ipAddress)) {
                                ipAddress = "";
                            } else {
                                localIp = ipAddress;
                            }
                        } catch (UnknownHostException e) {
                            Logger.error("getWifiIp:" + e.getMessage());
                        }
                    }
                }
            }

        } else if (NetworkType.MOBILE.equals(curNetworkType)) {
            //get Mobile link IP address
            try {
                List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
                // break leaves only the inner loop, so the outer loop goes on to later interfaces;
                // localIp ends as the first match on the last interface that has one.
                for (NetworkInterface intf : list)
                    for (InterfaceAddress addr : intf.getInterfaceAddresses()) {
                        InetAddress inetAddress = addr.getAddress();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                            String Ipv4 = inetAddress.getHostAddress().toUpperCase();
                            if (InetAddressUtils.isIPv4Address(Ipv4)) {
                                localIp = Ipv4;
                                break;
                            }
                        }
                    }
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        // An address still empty here (another network type, Wi-Fi disabled, or an error) is
        // replaced by a localized placeholder for the log.
        if (localIp.isEmpty()) {
            localIp = client.context.getString(R.string.not_available);
        }

        Logger.info(client.context.getString(R.string.start_orch_registration_log, localIp));

        // A new client is built for each run from the shared client.httpParams; its connection
        // manager is shut down after the try block.
        AbstractHttpClient httpClient = new DefaultHttpClient(client.httpParams);
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("content-type", "application/json");
        // The caller-supplied authHeader and the serial travel as headers; the serial is also
        // repeated in the body.
        httpPost.addHeader("X-LW-AUTH-HEADER", authHeader);
        httpPost.addHeader("sn", serialNumber);
        httpPost.addHeader("type", "android");

        JSONObject requestBody = new JSONObject();
        String resContent = "";
        try {
            JSONObject supportFeature = new JSONObject();
            supportFeature.put("supportHttps", true);
            supportFeature.put("supportIpFilterDownloadUrlV2", true);
            supportFeature.put("supportHeartBeat", true);
            supportFeature.put("supportCheckToken", true);

            requestBody.put("deviceModel", "android");
            requestBody.put("sn", serialNumber);
            requestBody.put("connectMode", 1);
            requestBody.put("supportFeature", supportFeature);
            requestBody.put("mobileVersion", mobileVersion);

            StringEntity stringEntity = new StringEntity(requestBody.toString());
            httpPost.setEntity(stringEntity);

            HttpResponse response = httpClient.execute(httpPost);
            status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            // Only 200 counts as success; the raw body is kept for parsing below, and status is
            // rewritten to 0, the value the rest of run tests for.
            if (status == 200) {
                Header[] headers = response.getHeaders("orch-logfile");
                for (Header h : headers) {
                    // Only the exact value "true" starts diagnosis, and break ensures
                    // DiagnosisManager.start runs at most once per response.
                    if ("true".equals(h.getValue())) {
                        Logger.info(client.context.getString(R.string.orch_restrict_log));
                        DiagnosisManager.start(client.context, true, false, stateListener);
                        break;
                    }
                }
                content = EntityUtils.toString(entity, "UTF-8");
                // success is passed on as 0
                status = 0;
            } else {
                // A 502 keeps its HTTP code and gets a localized gateway message, without reading
                // the body.
                if (status == 502) {
                    status = 502;
                    content = client.context.getResources().getString(R.string.gateway_err);
                } else {
                    // Any other status needs a JSON object body. A non-zero "code" replaces
                    // content with the message from ErrorResourceManager; a missing or zero code
                    // leaves content empty and status as the HTTP code. resContent sits outside
                    // the try so a JSON failure can log the raw body.
                    resContent = EntityUtils.toString(entity, "UTF-8");
                    //get error code and message from content
                    JSONTokener jsonTokener = new JSONTokener(resContent);
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    Integer errCode = 0;
                    if (jsonObject.has("code")) {
                        errCode = jsonObject.getInt("code");
                    }
                    if (errCode != 0) {
                        content = ErrorResourceManager.buildErrorResult(resContent, client.context).content;
                    }
                }
            }
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            status = ErrorCode.TIMEOUT.getValue();
            content = "";
            Logger.debug(e.getMessage());
        } catch (JSONException | ClassCastException e) {
            status = ErrorCode.JSONERROR.getValue();
            content = "";
            Logger.debug(e.getMessage() + resContent);
        } catch (UnknownHostException e) {
            status = ErrorCode.UNKNOWNHOST.getValue();
            content = "";
            Logger.debug(client.context.getString(R.string.no_internet_connection_log));
        } catch (HttpHostConnectException e) {
            status = ErrorCode.CONNECTERROR.getValue();
            content = "";
            Logger.debug(e.getMessage());
        } catch (IOException e) {
            status = ErrorCode.UNKNOWNERROR.getValue();
            String message = e.getMessage();
            content = message;
            AppUtils.logIoError(message);
            Logger.debug(message);
        }
        httpClient.getConnectionManager().shutdown();
        Pair<Integer, String> result = new Pair<Integer, String>(status, content);

        // Parse the registration result and pass it to the listener
        Integer statusCode = result.first;
        String responseBody = result.second;

        // All of these keys are required except candidateCommServers and orchDomains; a missing
        // one stops parsing, and the listener gets JSONERROR instead of success.
        if (statusCode == 0 && responseBody != null) {
            // All of these fields except the two arrays are required; a missing key throws and the
            // status becomes JSONERROR.
            try {
                //read the registration details from content
                JSONTokener jsonTokener = new JSONTokener(responseBody);
                JSONObject responseJSON = (JSONObject) jsonTokener.nextValue();
                customerId = responseJSON.getInt("customerId");
                commServerAddr = responseJSON.getString("commuServerAddr");
                cpeId = responseJSON.getInt("cpeId");
                orchId = responseJSON.getInt("orchId");
                trafficUrl = responseJSON.getString("mobileTrafficDownloadUrl");
                heartbeatUrl = responseJSON.getString("heartbeatUrl");
                heartInterval = responseJSON.getInt("heartbeatInterval");
                sitetemplateID = responseJSON.getString("siteTemplateId");
                trafficVersion = responseJSON.getInt("mobileTrafficVersion");
                // The arrays are optional, but a value that is present and not an array also
                // throws and turns success into JSONERROR.
                if (responseJSON.has("candidateCommServers")) {
                    candidateCommServerArray = responseJSON.getJSONArray("candidateCommServers");
                } else {
                    candidateCommServerArray = null;
                }
                if (responseJSON.has("orchDomains")) {
                    orchDomainArray = responseJSON.getJSONArray("orchDomains");
                } else {
                    orchDomainArray = null;
                }
            } catch (JSONException | ClassCastException e) {
                statusCode = ErrorCode.JSONERROR.getValue();
                ErrorLogger.logException(e, responseBody);
            }
        }


        // content is passed as is; on success it is the whole response body that was just split
        // into the separate fields.
        this.resultListener.onUserInfo(statusCode, customerId, commServerAddr, cpeId, orchId, content, trafficUrl, heartbeatUrl, heartInterval, sitetemplateID, trafficVersion, AppUtils.getDeviceSerial(this.client.context), candidateCommServerArray, orchDomainArray, false);
    }
}
