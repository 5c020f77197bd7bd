package app.callback;

import app.param.ValidateUserParam;

/** 获取用户权限异步回调方法 */
public interface AuthResultCallback {

    /**
     *
     * @param description 新版本说明
     * @param newVersion 新版本号，没有新版本时为 null
     */
    void onAuthResult(int eCode, String customerId, String authUrl,
                      boolean forceUpgrade, String description, String newVersion,
                      String downloadUrl, boolean validated, ValidateUserParam userParam);

}
