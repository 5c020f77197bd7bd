package app.callback;

/**
 * 消息监听回调方法。
 */
public interface MessageListener {

    /**
     * 消息回调方法。
     * @param eType 消息类型
     * @param errorCode 错误码
     * @param content 消息内容
     * @param info 其它信息
     */
    void onMessage(String eType, int errorCode, String content, String info);

}
