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
    void onUserInfo(int eCode, Integer id, String name, Integer gender, Integer age,
                    String phoneNo, String email, String avatar, Integer isVip,
                    String nickName, Integer status, String customerId, JSONArray roles, JSONArray groups, boolean validated);
}
