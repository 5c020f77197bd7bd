package app.callback;

import app.model.AuthType;

/**
 * Callbacks raised during user validation; they carry credentials and token as plain strings.
 */
public interface LoginCallback {

    /**
     * 验证用户时的回调方法
     */
    void onUserValidated(AuthType usertype, int code, String customerId, String password, String userName, String authUrl, String content, String serial);

    /**
     * 登录状态变更回调方法
     * @param validated true：登录成功。false：登录失败
     */
    void onLoginStateChanged(boolean validated);

    /**
     * 验证用户失败回调方法
     * @param message 验证失败信息
     */
    void onValidateFailed(String message);
}
