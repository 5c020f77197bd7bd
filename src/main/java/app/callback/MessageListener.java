package app.callback;

/**
 * 消息监听回调方法。
 */
public interface MessageListener {

    /**
     * 消息回调方法。
     * @param versionKey 过滤规则版本
     * @param errorCode 错误码
     * @param content 消息内容
     * @param url 下载地址
     */
    void onMessage(String versionKey, int errorCode, String content, String url);

}
