/*
 * Event codes as integer values; the constants fall into two ranges, 8192 upward for traffic and
 * DNS events and 12288 upward for token and heartbeat events.
 */
package app.model;

public enum  EventCode {

    /**
     *  流量信息事件
     */
    FLOWS(8192),

    /**
     * 流量为0，所有dns测试失败
     */
    ALL_DNS_FAIL(8194),

    /** token失效事件  */
    INVALID_TOKEN(12288),

    /** token失效事件,要求修改密码  */
    INVALID_TOKEN_CHANGE_PASSWORD(12289),

    /**心跳断开事件*/
    HEART_BEAT_DISCONNECT(12293),


    /**心跳重连事件*/
    HEART_BEAT_RECONNECT(12294);


    public Integer value;

    private EventCode(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
