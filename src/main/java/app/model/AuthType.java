/*
 * Login authentication modes, each carrying a lowercase string value that can be read through the
 * public field or through getValue.
 */
package app.model;

public enum  AuthType{
    /**
     * 使用用户名、密码、用户邮箱、手机号认证
     */
    CUSTOMERID("customerId"),
    /**
     * 使用用户名、密码、邮箱、手机号认证
     */
    USER("user"),

    /**
     * 使用Oauth2 认证
     */
    OAUTH2("oauth2");

    public String value;

    AuthType(String typeName) {
        value = typeName;
    }

    public String getValue() {
        return value;
    }
}
