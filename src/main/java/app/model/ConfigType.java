/*
 * Configuration kinds, each keyed by an integer code; fromInteger turns a received code back into
 * its constant.
 */
package app.model;

public enum ConfigType {

    /**
     * 开启cloudwan
     */
    ENABLE_DALRARIA(0),
    /**
     * 关闭cloudwan
     */
    DISABLE_DALRARIA(1),
    /**
     *  更新路由规则
     */
    ROUTE_CONFIG(2),
    /**
     * 更新应用白名单规则
     */
    APP_WHITE_CONFIG(4),
    /**
     * 更新应用黑名单规则
     */
    APP_BLACK_CONFIG(5),
    /**
     * 设置cloudwan的网络设备名称及ip地址
     */
    INTERFACE_IP(6),
    /**
     * 更新dns规则
     */
    DNS_CONFIG(7);


    /**
     * 配置类型代码。
     */
    public Integer value;
    private ConfigType(Integer value) {
        this.value = value;
    }

    /**
     * Searches values() in order; an undefined code such as 3, which falls between ROUTE_CONFIG 2
     * and APP_WHITE_CONFIG 4, or a null argument returns null, so callers must check.
     */
    public static ConfigType fromInteger(Integer i) {
        for (ConfigType type : values()) {
            if (type.getValue().equals(i)) {
                return type;
            }
        }
        return null;
    }

    public Integer getValue() {
        return value;
    }
}
