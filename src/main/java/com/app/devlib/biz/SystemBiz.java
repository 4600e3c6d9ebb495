/*
 * Static helpers that call the backend for launch configuration, theme images, version info, image
 * and crash-log uploads and feedback, plus a chat-completions request and the logout flow. Each
 * request goes through the ApiRequest singleton with an anonymous OnResponeListener. Its onSuccess
 * parses the body as JSON, reads the data field and reports to the caller's OnHttpRequestListener
 * with code 0. onFailure and parse exceptions report -1 with null results. getAppConfig also
 * stores the subscription list and MQTT settings on static fields of MqttBiz. getAppTheme saves
 * image URLs to shared preferences instead of returning them.
 */
package com.app.devlib.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.app.devlib.app.App;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.GsonTypeAdapterFactory;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.bumptech.glide.Glide;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import org.json.JSONObject;

public class SystemBiz {
    /**
     * Shared Gson instance with the project's type adapter factory registered; every bean parse in
     * this class (config, version, HttpResultBean) goes through it.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new GsonTypeAdapterFactory()).create();

    /**
     * Thin wrapper so that org.json parse errors surface as a checked Exception, which each
     * caller's catch turns into the -1 failure path.
     */
    public static JSONObject getJSONObject(String value)throws Exception{
        return new JSONObject(value);
    }

    /**
     * Clears the selected box, the stored token, its expiry and the saved selection, and turns
     * auto login off before tearing down the connection, so a later launch cannot sign in with the
     * old session. Saving null is how these keys are cleared here.
     */
    public static void exitLogin(Activity context, Class loginCls){
        App.selectBoxDeviceNo = null;
        SharedPrefUtils.saveData(context, "select_box", null);
        SharedPrefUtils.saveData(context, "token", null);
        SharedPrefUtils.saveData(context, "expire", null);
        SharedPrefUtils.saveBooleanData(context, "auto_login", false);
        destroyConnect(context, loginCls);
    }

    /**
     * Closes the MQTT client and opens loginCls, then finishes the calling activity so back
     * navigation does not return to the signed-in screen.
     */
    private static void destroyConnect(Activity activity, Class loginCls){
        App.selectBoxDeviceNo = null;
        MqttBiz.getInstance().close();
        activity.startActivity(new Intent(activity, loginCls));
        activity.finish();
    }

    /**
     * Calls the account logout endpoint and ignores the outcome; the empty listener discards code,
     * message and result.
     */
    private static void logout(Context context){
        AccountBiz.logout(context, new OnHttpRequestListener() {
            @Override
            public void onResult(int code, String msg, Object result) {

            }
        });
    }

    /**
     * Fetches the launch configuration; the listener receives 0 and the parsed AppConfigBean, or
     * -1 with nulls.
     */
    public static void getAppConfig(Context context, OnHttpRequestListener<AppConfigBean> listener){
        ApiRequest.getInstace().requestGetCall(context, "https://api.vendor.example/system/launch/appConfig", false, null, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String content) {
                try{
                    JSONObject jsonObject = getJSONObject(content);
                    String result = JsonUtils.validStringIsNull(jsonObject, "data");
                    AppConfigBean appConfigBean = gson.fromJson(result, AppConfigBean.class);
                    // The topic list and MQTT settings are published on MqttBiz statics before the
                    // listener is notified, so code running in the listener already sees them.
                    MqttBiz.subscriptions = appConfigBean.subscriptions;
                    MqttBiz.mqttConf = appConfigBean.mqttConf;
                    listener.onResult(0, null, appConfigBean);
                }catch (Exception ex){
                    ex.printStackTrace();
                    // Reuses the failure path so that a malformed body looks to the caller the
                    // same as a network failure: -1 and null.
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Looks up the latest theme for edgeNo, prefetches its logo and two launch images, and stores
     * their URLs; nothing is reported back to the caller, and failure only prints a line.
     */
    public static void getAppTheme(Context context, String edgeNo){
        ApiRequest.getInstace().getCall(context, "https://api.vendor.example/system/home/getLastTheme?edgeNo="+edgeNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String msg) {
                System.out.println("onFailure");
            }

            @Override
            public void onSuccess(int code, String content) {
                try{
                    JSONObject jsonObject = getJSONObject(content);
                    // Unlike getAppConfig, getJSONObject throws if data is missing or is not an
                    // object, and that lands in the catch.
                    JSONObject data = jsonObject.getJSONObject("data");

                    String appLogo = JsonUtils.validStringIsNull(data, "appLogo");
                    String androidLaunch19201080 = JsonUtils.validStringIsNull(data, "androidLaunch1080X1920");
                    String androidLaunch21601080 = JsonUtils.validStringIsNull(data, "androidLaunch1080X2160");

                    //缓存图片
                    Glide.with(context).downloadOnly().load(appLogo).preload();
                    // downloadOnly with preload fetches each image into Glide's cache without a
                    // target view, so a later screen can load the saved URL from cache.
                    Glide.with(context).downloadOnly().load(androidLaunch19201080).preload();
                    Glide.with(context).downloadOnly().load(androidLaunch21601080).preload();

                    // The preference keys match the server field names.
                    SharedPrefUtils.saveData(context, "appLogo", appLogo);
                    SharedPrefUtils.saveData(context, "androidLaunch1080X1920", androidLaunch19201080);
                    SharedPrefUtils.saveData(context, "androidLaunch1080X2160", androidLaunch21601080);
                }catch (Exception ex){
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Fetches version info; getString turns a missing data field into an exception, which is
     * reported as -1.
     */
    public static void appVersion(Context context, OnHttpRequestListener listener){
        ApiRequest.getInstace().getCall(context, "https://api.vendor.example/system/launch/appVersion", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String content) {
                try{
                    JSONObject jsonObject = getJSONObject(content);
                    String result = jsonObject.getString("data");
                    AppVersionBean appVersionBean = gson.fromJson(result, AppVersionBean.class);
                    listener.onResult(0, null, appVersionBean);
                }catch (Exception ex){
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Uploads file as a multipart part named image and returns the attachId from the data object,
     * or -1 with null.
     */
    public static void uploadImg(Context context, File file , OnHttpRequestListener<String> listener){
        ApiRequest.getInstace().upload("https://api.vendor.example/system/app/upImg", "image", file, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String msg) {
                listener.onResult(-1, null,null);
            }

            @Override
            public void onSuccess(int code, String content) {
                try{
                    JSONObject jsonObject = getJSONObject(content).getJSONObject("data");
                    listener.onResult(0, null, JsonUtils.validStringIsNull(jsonObject, "attachId"));
                }catch (Exception ex){
                   ex.printStackTrace();
                   onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Posts the feedback JSON. The whole body is parsed into HttpResultBean and reported as 0 if
     * Gson succeeds, or as -1 if getHttpResult returns null. The server's own code field is not
     * checked here.
     */
    public static void commitFeedBack(Context context, JSONObject jsonObject, OnHttpRequestListener<HttpResultBean> listener){
        ApiRequest.getInstace().postJsonCall(context, "https://api.vendor.example/system/app/feedback", jsonObject, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String content) {
                    HttpResultBean result = getHttpResult(content);
                    listener.onResult(result == null ? -1 : 0, null, result);
            }
        });
    }

    /**
     * Posts jsonObject to a chat-completions endpoint with a bearer authorization header. The raw
     * response body goes back as both the message and the result. On failure the message is passed
     * through with code -1.
     */
    public static void searchWithDeepSeek(Context context, JSONObject jsonObject, OnHttpRequestListener<String> listener){
        ApiRequest.getInstace().requestPostJsonCallOfDeepSeek(context, "https://openrouter.ai/api/v1/chat/completions", jsonObject, "Bearer <OPENROUTER_API_KEY>", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String msg) {
                listener.onResult(-1, msg, null);
            }

            @Override
            public void onSuccess(int code, String content) {
                listener.onResult(0, content, content);
            }
        });
    }

    public static void upCrashLog(String clientType, String userName, String macAddress, String appVersion, String bundleName, File file, OnHttpRequestListener<String> listener){
        // Uploads the crash log as a multipart part named file and passes the server's code and
        // msg fields through to the listener.
        ApiRequest.getInstace().upload("https://api.vendor.example/system/launch/upCrashLog", "file", file, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String msg) {
                // Unlike the other calls, the transport code and message are forwarded rather than
                // replaced by -1.
                listener.onResult(code, msg, null);
            }

            @Override
            public void onSuccess(int code, String content) {
                try{
                    XLog.i("upCrashLog result->"+content);
                    JSONObject jsonObject = getJSONObject(content);
                    // The listener decides success from the server's code; the result is always
                    // null.
                    listener.onResult(JsonUtils.validIntIsNull(jsonObject, "code"), JsonUtils.validStringIsNull(jsonObject, "msg"), null);
                }catch (Exception ex){
                    onFailure(-1, null);
                }
            }
        });
    }

    //转换成后台统一格式
    public static HttpResultBean getHttpResult(String text){
        // Returns null instead of throwing when text is not valid JSON for HttpResultBean, and
        // commitFeedBack turns that into code -1.
        try{
            return gson.fromJson(text, HttpResultBean.class);
        }catch (Exception ex){
            return null;
        }
    }
}
