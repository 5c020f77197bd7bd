package app.callback;

import app.param.ValidateUserParam;

/** 获取用户权限异步回调方法 */
public interface AuthResultCallback {

    /**
     *
     * @param userName 用户名
     * @param password 密码
     */
    void onAuthResult(int eCode, String message, String userToken,
                      boolean changePass, String userName, String password,
                      String authUrl, boolean validated, ValidateUserParam userParam);

}
