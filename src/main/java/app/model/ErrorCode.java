package app.model;

public enum ErrorCode {

    /** 超时异常 */
    TIMEOUT(100),

    /** json解析异常 */
    JSONERROR(101),

    /** 类型转换异常 */
    CLASSCASTERROR(102),

    /** 远程主机未知异常 */
    UNKNOWNHOST(103),

    /** 连接异常 */
    CONNECTERROR(104),

    /** 其它未知异常 */
    UNKNOWNERROR(105),

    /** oauth2 获取code时，返回的code参数及code challenge 参数中有无效数据，必须使用base64URLEncoding 编码。*/
    INVALID_CODE_LENGTH(106),
    /**
     * No comment of its own; the preceding comment covers both 106 and 107. Code 112 is not used.
     */
    INVALID_CODE_CHALLENGE(107),
    /** oauth2 获取browser 登录结果时，没有返回需要的参数 */
    NO_RESULT_RETURN_BROWSER(108),
    /** oauth2 失败。 */
    OAUTH2_FAILED(109),
    /** 必须弹出浏览器登录 */
    CHANGE_LOGIN_UI(110),
    /** 打开浏览器失败 */
    OPEN_BROWSER(111),
    /** 校验字段不匹配 */
    MISSING_PARAM(113),
    /** oauth2 认证信息和请求保持时候，返回的state参数中有无效数据，必须使用base64URLEncoding 编码。 */
    INVALID_STATE_PARAM(114),

    /**
     * 套餐订购信息已经发生变化
     */
    ORCH_CONFIG_CHAGNE(115),

    /**
     * 客户端版本过低
     */
    CLIENT_VERSION_LOW(116),

    /**
     * 版本校验信息失败
     */
    CHECK_VERSION_FAILED(117),

    /**
     * 有orch升级提示
     */
    HAS_ORCH_UPGRADE(118);

    /**
     * Mutable public field; reassigning it changes the code reported for every use of the
     * constant.
     */
    public Integer value;

    private ErrorCode(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
