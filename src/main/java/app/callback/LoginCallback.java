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
     * Whether the customer's login offers "forgot password".
     */
    void onForgetPasswordEnabled(boolean enabled);

    /**
     * 验证用户失败回调方法
     * @param message 验证失败信息
     */
    void onValidateFailed(String message);
}
