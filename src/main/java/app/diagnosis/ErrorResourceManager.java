/*
 * Turns a server error payload into a display message and a client-version-low flag, backed by a
 * downloadable table of per-code Chinese and English texts. buildErrorResult reads code, message
 * and parameters; when the parameters carry a resource version and URL but no usable message_cn,
 * it calls downloadErrorResources, which fetches the table with an HTTP GET and passes the body to
 * parseErrorCodes. parseErrorCodes rebuilds the three shared static maps. A successful parse then
 * records the version in lastResourceVersion and saves the version and raw content as settings.
 * Lookups pick Chinese or English text from these maps by the default locale and
 * AppConfig.forceEnglish.
 */
package app.diagnosis;

import android.content.Context;
import android.text.TextUtils;

import app.util.AppUtils;

import app.dialog.AppConfig;
import app.ui.model.ErrResContent;
import app.util.ErrorLogger;

import com.dalraria.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 错误码资源管理器
 */
public class ErrorResourceManager {
    /**
     * 中文错误信息映射
     */
    public static Map<Integer, String> chineseMessages = new HashMap<>();
    
    /**
     * 英文错误信息映射
     */
    public static Map<Integer, String> englishMessages = new HashMap<>();
    
    /**
     * 客户端版本过低标志映射
     */
    public static Map<Integer, Boolean> clientVersionLowFlags = new HashMap<>();
    
    /**
     * Version of the last table that was downloaded and parsed successfully. It stays null until
     * then, so the first download with any non-empty version always goes ahead.
     */
    public static String lastResourceVersion = null;
    
    /**
     * 下载新的错误码资源
     * @param json 包含资源版本号和下载地址的JSON字符串
     * @param context 应用上下文
     */
    public static void downloadErrorResources(String json, Context context) {
        // A null payload is ignored, and no request is sent.
        if (json == null) {
            return;
        }
        
        try {
            // 解析JSON获取版本号和下载地址
            JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
            // Missing keys leave these empty, which the check below treats like empty values, so
            // both keys must be present and non-empty.
            String resourceVersion = "";
            String downloadUrl = "";
            
            if (jsonObject.has("errorResourceVersion")) {
                resourceVersion = jsonObject.getString("errorResourceVersion");
            }
            if (jsonObject.has("errorResourceDownloadUrl")) {
                downloadUrl = jsonObject.getString("errorResourceDownloadUrl");
            }
            
            // 校验版本号和下载地址不能为空
            if (resourceVersion.isEmpty() || downloadUrl.isEmpty()) {
                return;
            }
            
            // 检查版本是否有变化，如果没有变化则跳过下载
            if (resourceVersion.equals(lastResourceVersion)) {
                // The comparison is only against the in-memory version, so after the process
                // restarts the first call downloads again even if the saved setting holds the same
                // version.
                return;
            }
            
            // 使用GET方法下载
            HttpGet httpGet = new HttpGet(downloadUrl);
            
            // A new client is created for every download and shut down after it.
            HttpClient httpClient = new DefaultHttpClient();
            // The request runs synchronously, so the calling thread blocks until the response
            // arrives.
            HttpResponse response = httpClient.execute(httpGet);
            
            // Only a 200 response is parsed; any other status leaves the maps, the settings and
            // lastResourceVersion unchanged.
            if (response.getStatusLine().getStatusCode() == 200) {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                   
                // 解析下载的错误码资源
                if (parseErrorCodes(responseString)) {
                    // 保存新的资源版本号和内容
                    AppUtils.saveSetting("ORCH_RES_VERSION", resourceVersion);
                    // The unparsed body is stored, paired with the version key saved just above,
                    // and only after parseErrorCodes accepted it.
                    AppUtils.saveSetting("ORCH_RES_CONTENT", responseString);
                    
                    // 记录当前资源版本号
                    lastResourceVersion = resourceVersion;
                }
            }
            httpClient.getConnectionManager().shutdown();
        } catch (IOException e) {
            // Network failures are logged with a resource-string prefix; the version is not
            // recorded, so the next call with the same version tries again.
            Logger.error(context.getResources().getString(R.string.crash_info) + e.getMessage());
        } catch (JSONException|ClassCastException e) {
            // Input that fails JSON parsing, or is not a JSON object (the cast throws
            // ClassCastException), lands here with the raw payload appended to the log line.
            Logger.error(context.getResources().getString(R.string.crash_info) + e.getMessage() + json);
        }
    }

    /**
     * 解析错误码资源
     * @param jsonStr 错误码资源JSON字符串
     * @return 是否解析成功
     */
    public static boolean parseErrorCodes(String jsonStr) {
        // The maps are public and can be reassigned from outside, so null maps are recreated
        // before they are copied and cleared below.
        if (chineseMessages == null) {
            chineseMessages = new HashMap<>();
        }
        if (englishMessages == null) {
            englishMessages = new HashMap<>();
        }
        if (clientVersionLowFlags == null) {
            clientVersionLowFlags = new HashMap<>();
        }

        // The maps are cleared before parsing; a malformed document puts the old data back.
        Map<Integer, String> oldChinese = new HashMap<>(chineseMessages);
        Map<Integer, String> oldEnglish = new HashMap<>(englishMessages);
        Map<Integer, Boolean> oldFlags = new HashMap<>(clientVersionLowFlags);
        // 清空旧的映射
        chineseMessages.clear();
        englishMessages.clear();
        clientVersionLowFlags.clear();

        try {
            // 解析JSON数据
            JSONObject jsonObject = (JSONObject) new JSONTokener(jsonStr).nextValue();
            // Each top-level key holds one entry; the key text itself is ignored, and the
            // error_Code inside the entry becomes the map key.
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // A top-level value that is not an object throws JSONException and rolls back the
                // whole parse, even if earlier entries were already read.
                JSONObject errorObj = jsonObject.getJSONObject(key);
                // Entries missing any of the three fields are skipped without failing the parse.
                if (errorObj.has("error_Code") && errorObj.has("clientVersionLow") && errorObj.has("error_Desc")) {
                    // 获取错误码
                    Integer code = errorObj.getInt("error_Code");
                    
                    // 获取客户端版本过低标志
                    Boolean clientVersionLow = errorObj.getBoolean("clientVersionLow");
                    // The flag is stored before the texts are checked, so a code can have a flag
                    // but no text; when two entries share a code, whichever the iterator returns
                    // last overwrites the earlier values.
                    clientVersionLowFlags.put(code, clientVersionLow);
                    
                    // 获取中英文消息
                    JSONObject errorDesc = errorObj.getJSONObject("error_Desc");
                    // Both languages must be present; an entry with only one keeps its flag but
                    // adds no text.
                    if (errorDesc.has("en") && errorDesc.has("cn")) {
                        // Because of the trim, a whitespace-only text counts as empty and is left
                        // out below.
                        String chineseMessage = errorDesc.getString("cn").trim();
                        String englishMessage = errorDesc.getString("en").trim();
                        
                        // 只将非空的消息放入Map
                        if (!englishMessage.isEmpty()) {
                            englishMessages.put(code, englishMessage);
                        }
                        if (!chineseMessage.isEmpty()) {
                            chineseMessages.put(code, chineseMessage);
                        }
                    }
                }
            }
            // An empty object "{}" also succeeds, leaving all three maps empty.
            return true;
        } catch (JSONException|ClassCastException e) {
            ErrorLogger.logException(e, jsonStr);
            // The saved copies replace the maps rather than refilling them, so entries put in
            // before the failure are discarded.
            chineseMessages = oldChinese;
            englishMessages = oldEnglish;
            clientVersionLowFlags = oldFlags;
            return false;
        }
    }
    
    /**
     * 构建错误结果
     * @param jsonData 错误数据JSON字符串
     * @param context 应用上下文
     * @return ErrResContent 对象
     */
    public static ErrResContent buildErrorResult(String jsonData, Context context) {
        ErrResContent errResContent = new ErrResContent();
        // Null or empty input gives an empty message with the flag false and leaves the resource
        // maps untouched.
        if (jsonData == null || jsonData.isEmpty()) {
            errResContent.content = "";
            errResContent.clientVersionLow = false;
            return errResContent;
        }

        // An empty errorMessage means no rule has chosen the text yet; the later steps test for
        // exactly that.
        String errorMessage = "";
        // 解析失败时错误码保持为 -1
        int errorCode = -1;
        String defaultMsg = "";
        
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(jsonData).nextValue();
            
            // A missing or non-integer code throws and jumps to the catch with errorCode still -1,
            // which ends with empty content.
            errorCode = jsonObject.getInt("code");
            // If message is missing, errorCode is already set, so the lookup below still runs with
            // an empty fallback; for example, code 42 with no table entry gives "42 ".
            defaultMsg = jsonObject.getString("message");

            
            // 从JSON中获取中英文消息
            if (jsonObject.has("parameters")) {
                Object parametersObj = jsonObject.get("parameters");
                // An explicit JSON null is skipped by comparing its string form; any other
                // non-object value makes getJSONObject throw.
                if (!parametersObj.toString().equals("null")) {
                    JSONObject paramObj = jsonObject.getJSONObject("parameters");
                    
                    // 如果包含errorResourceVersion和errorResourceDownloadUrl
                    if (paramObj.has("errorResourceVersion") && paramObj.has("errorResourceDownloadUrl")) {
                        // 检查是否存在message_cn字段
                        if (paramObj.has("message_cn") 
                            && !TextUtils.isEmpty(defaultMsg)
                            && !TextUtils.isEmpty(paramObj.getString("message_cn"))) {
                            // On this path the server supplied both languages, so the table is not
                            // consulted and the method returns at once with the flag false; for
                            // example, a zh-CN locale with forceEnglish off gives "2001 " followed
                            // by message_cn.
                            String message_cn = paramObj.getString("message_cn");
                            String language = Locale.getDefault().getLanguage();
                            String country = Locale.getDefault().getCountry();
                            Logger.debug("dynamic error");
                            // forceEnglish takes priority over the locale, so a zh-CN device still
                            // gets the English message.
                            if (AppConfig.forceEnglish) {
                                errResContent.content = errorCode + " " + defaultMsg;
                            } else {
                                if ("zh".equals(language) && "CN".equals(country)) {
                                    errResContent.content = errorCode + " " + message_cn;
                                } else {
                                    errResContent.content = errorCode + " " + defaultMsg;
                                }
                            }
                            errResContent.clientVersionLow = false;
                            return  errResContent;

                        } else {
                            // 不存在message_cn字段或为空，执行相关的处理逻辑
                            Logger.debug("static error");
                            
                            String resourceVersion = paramObj.getString("errorResourceVersion");
                            String resourceDownloadUrl = paramObj.getString("errorResourceDownloadUrl");
                            
                            // 版本一致性检查和资源下载逻辑
                            boolean isVersionConsistent = resourceVersion.equals(lastResourceVersion);
                            // An empty map, for example before anything has been parsed, forces a
                            // download even when the version matches.
                            boolean isMessagesNull = englishMessages == null 
                                    || englishMessages.size() == 0 
                                    || chineseMessages == null 
                                    || chineseMessages.size() == 0;
                                    
                            // 如果版本不一致或消息为空，且有下载地址，则尝试下载资源
                            if (!isVersionConsistent || isMessagesNull) {
                                if (!resourceDownloadUrl.isEmpty()) {
                                    // The whole parameters object is passed on, and
                                    // downloadErrorResources reads only the version and URL keys
                                    // from it. The call blocks, so the lookup below already sees
                                    // any newly parsed table.
                                    downloadErrorResources(paramObj.toString(), context);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException|ClassCastException e) {
            // After a parse error, errorCode and defaultMsg keep whatever was read before the
            // failure, so the special-code and lookup steps still run on them.
            ErrorLogger.logException(e, jsonData);
        }
        
        // 如果是特殊错误码，直接使用预定义的消息
        if (errorCode == 1007) {
            // Code 1007 uses a local string resource and ignores both the server text and the
            // table.
            errorMessage = errorCode + " " + context.getString(R.string.INTERNAL_ERROR);
            errResContent.clientVersionLow = false;
        } else if (errorCode == 1999) {
            // 只保留第一个句号之前的内容
            errorMessage = errorCode + " " + defaultMsg;
            // The search includes the code prefix, so the first period anywhere cuts the text; for
            // example, "1999 Timeout. Retry later" becomes "1999 Timeout".
            int dotIndex = errorMessage.indexOf('.');
            if (dotIndex != -1) {
                errorMessage = errorMessage.substring(0, dotIndex);
            }
            errResContent.clientVersionLow = false;
        }
        
        // 其他错误码动态获取资源文件中的错误提示消息
        if (errorCode != -1 && errorMessage.isEmpty()) {
            
            // 获取当前语言设置
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // 根据语言设置选择消息
            if ("zh".equals(language) && "CN".equals(country) && chineseMessages != null && chineseMessages.containsKey(errorCode)) {
                // 中文环境
               if (AppConfig.forceEnglish) {
                   // With forceEnglish on, a zh-CN locale whose code has only a Chinese entry
                   // keeps the server's message.
                   if (englishMessages != null && englishMessages.containsKey(errorCode)) {
                       defaultMsg = englishMessages.get(errorCode);
                       // parseErrorCodes puts a code's flag before its text, so a code found in a
                       // text map also has a flag.
                       errResContent.clientVersionLow = clientVersionLowFlags.get(errorCode);
                   } else {
                       errResContent.clientVersionLow = false;
                   }
               } else {
                   defaultMsg = chineseMessages.get(errorCode);
                   errResContent.clientVersionLow = clientVersionLowFlags.get(errorCode);

               }
            } else if (englishMessages != null && englishMessages.containsKey(errorCode)) {
                // 英文环境或没有中文消息
                defaultMsg = englishMessages.get(errorCode);
                // This branch is reached for non-zh-CN locales, and also for zh-CN when the code
                // has no Chinese text, so English is the fallback.
                errResContent.clientVersionLow = clientVersionLowFlags.get(errorCode);
            } else {
                // 如果资源文件中没有找到对应的错误码，使用默认消息
                errResContent.clientVersionLow = false;
            }

            // Code 1107 shows the text without the numeric prefix; every other code gets "code
            // message", for example "42 Not found".
            if (errorCode ==1107) {
                errorMessage = defaultMsg;
            } else {
                errorMessage =  errorCode + " " +defaultMsg;
            }

        }
        
        // When the code could not be read (-1), the content ends up empty and the flag is not set
        // on this path.
        errResContent.content = errorMessage;
        return errResContent;
    }
}
