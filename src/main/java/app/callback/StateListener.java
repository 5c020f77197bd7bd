package app.callback;

/**
 * The connecting flag lets a listener tell a transition apart from the settled connected state.
 */
public interface StateListener {

    /**
     * 客户端连接状态变更回调方法。
     * @param connected true：已处于连接状态。false：已处于断开状态
     */
    void onConnectionChanged(boolean connected, boolean connecting);

    /**
     * The server refused the token because the password must change.
     */
    void onPasswordChangeRequired();

    /**
     * The server refused the token.
     */
    void onTokenInvalid();
}
