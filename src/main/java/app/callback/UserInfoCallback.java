package app.callback;

import org.json.JSONArray;

/**
 * 获取用户信息异步回调方法。
 */
public interface UserInfoCallback {

    /**
     * 获取用户信息回调方法。
     * @param eCode 0 表示成功. 非0 表示失败。
     */
    void onUserInfo(int eCode, Integer customerId, String commServerAddr, Integer cpeId, Integer orchId,
                    String content, String trafficUrl, String heartbeatUrl, Integer heartbeatInterval,
                    String siteTemplateId, Integer trafficVersion, String sn, JSONArray candidateCommServers, JSONArray orchDomains, boolean validated);
}
