package app.callback;

/**
 * 错误信息监听回调方法。
 */
public interface ErrorListener {

    /**
     * 错误信息回调方法。
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    void onErrorInfo(int errorCode, String errorMsg);
}
