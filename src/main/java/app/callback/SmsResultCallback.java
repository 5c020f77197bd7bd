package app.callback;

/**
 * 发送短信异步回调方法。
 */
public interface SmsResultCallback {

    /**
     * 发送短信回调方法。
     * @param eCode 错误码，成功时值为0
     */
    void onSmsResult(int eCode, String message, String otpMiddleToken, String accountName, String otpKey);
}
