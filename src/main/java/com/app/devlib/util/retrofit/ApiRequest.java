/*
 * Wraps a singleton Retrofit client that sends GET, JSON POST and multipart upload requests and
 * hands each raw string response to an OnResponeListener. init must run first: it stores the
 * context and builds the main service, whose interceptor adds client, app-version and device
 * headers to every request. For GET and JSON POST calls that check expiry, the saved expire time
 * is tested with TokenUtils. When that time is near or past, refreshToken logs in again with the
 * static username and password, saves the new token and expire time, and pushes new MQTT
 * credentials. It then retries the request, which picks up the saved token. A second client, built
 * lazily with longer timeouts, serves calls to a fixed external base URL and takes its token
 * exactly as given.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.MD5;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiRequest {

    /**
     * Login credentials read by refreshToken; they must be set before any expiry-checked call
     * needs to refresh the token.
     */
    public static String username;
    public static String password;
    public static int timeStampExtra;
    /**
     * Prefix that getToken puts before the saved token to form the value passed to the service.
     */
    public static String HTTPREQUEST_HEADER_TOKEN = "Bearer ";
    /**
     * Main service built by init; while it is null, requestGet and requestPost return without ever
     * calling the listener.
     */
    private ApiService service;
    private Retrofit retrofit;

    /**
     * Second service for the fixed external base URL, built on first use by the separate JSON post
     * method below.
     */
    private ApiService serviceOfDeepSeek;//DeepSeek的api服务
    private Retrofit retrofitOfDeepSeek;//DeepSeek的api服务

    /**
     * Context saved by init and used by refreshToken and the upload methods, which take no context
     * argument.
     */
    private Context context;

    /**
     * Holder class: the instance is created only when getInstace first touches it, and class
     * initialization makes that happen once even across threads.
     */
    private static final class ApiRequestInstance {
        private static final ApiRequest instance = new ApiRequest();
    }

    public static ApiRequest getInstace() {
        return ApiRequestInstance.instance;
    }

    public void init(Context context, String baseUrl) {
        this.context = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context), SSLSocketClient.getTrustManager(context)).hostnameVerifier(SSLSocketClient.getHostnameVerifier());
        // Interceptor adds three headers to each request on this client; the version code is read
        // again for every request.
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request newRequest = request.newBuilder()
                    .addHeader("x-client", "12")
                    .addHeader("app-version", String.valueOf(obtainCurrentVersionCode(context)))
                    .addHeader("device-uuid", App.androidId)
                    .build();
            return chain.proceed(newRequest);
        });
        // 10-second connect and read timeouts apply to every call of the main service, uploads
        // included.
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(builder.build()).build();
        service = retrofit.create(ApiService.class);
    }

    public static int obtainCurrentVersionCode(Context context) {
        // Stays 0 if context is null or the package lookup fails, so the header then carries 0.
        int currentVersionCode = 0;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                currentVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return currentVersionCode;
    }


    private String getToken(Context context) {
        // Reads the saved "token" entry on each call, so a token saved by refreshToken is seen by
        // the next request.
        return HTTPREQUEST_HEADER_TOKEN + SharedPrefUtils.obtainData(context, "token", null);
    }

    public void getCall(Context context, String url, OnResponeListener listener) {
        requestGetCall(context, url, true, getToken(context), listener);
    }

    public void getCall(Context context, String url, boolean isSecretKey, String token, OnResponeListener listener) {
        requestGetCall(context, url, isSecretKey, token, listener);
    }

    /**
     * token是否需要刷新，token失效后会自动刷新
     *
     * @param isSecretKey 是否检查过期时间
     */
    public void requestGetCall(Context context, String url, boolean isSecretKey, String token, OnResponeListener listener) {
        if (isSecretKey) {
            // checkIsExpire returns 0 when the saved time is past or at most 60 seconds away. A
            // result of -1 (nothing saved, so the default 0 is read) or 1 skips the refresh and
            // uses the given token.
            int expire = TokenUtils.checkIsExpire(SharedPrefUtils.obtainLongData(context, "expire", 0));
            if (expire == 0) {
                refreshToken(new OnResponeListener() {
                    @Override
                    public void onFailure(int code, String msg) {
                        // A failed login reaches the caller as code -1 with a null message, and
                        // the original request is not sent.
                        listener.onFailure(-1, null);
                    }

                    @Override
                    public void onSuccess(int code, String value) {
                        // Passing a null token makes requestGet fall back to getToken, which now
                        // reads the token that refreshToken just saved.
                        requestGet(context, url, isSecretKey, null, listener);
                    }
                });
            } else {
                requestGet(context, url, isSecretKey, token, listener);
            }
        } else {
            requestGet(context, url, isSecretKey, token, listener);
        }
    }

    public void requestGet(Context context, String url, boolean isSecretKey, String token, OnResponeListener listener) {
        if (service == null || TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return;
        }
        Call<String> call;
        // getUrl leaves the URL unchanged; an empty token is replaced by the saved one with its
        // prefix.
        call = service.getCall(getUrl(url, null, isSecretKey), TextUtils.isEmpty(token) ? getToken(context) : token);
        call.enqueue(new MyCallBack(url, listener));
    }

    public void postJsonCall(Context context, String url, JSONObject json, OnResponeListener listener) {
        requestPostJsonCall(context, url, json, true, getToken(context), listener);
    }

    public void postJsonCall(Context context, String url, boolean isSecretKey, String token, JSONObject json, OnResponeListener listener) {
        requestPostJsonCall(context, url, json, isSecretKey, token, listener);
    }

    /**
     * Same expiry check and single retry as requestGetCall, but with a JSON body.
     */
    public void requestPostJsonCall(Context context, String url, JSONObject json, boolean isSecretKey, String token, OnResponeListener listener) {
        if (isSecretKey) {
            int expire = TokenUtils.checkIsExpire(SharedPrefUtils.obtainLongData(context, "expire", 0));
            if (expire == 0) {
                refreshToken(new OnResponeListener() {
                    @Override
                    public void onFailure(int code, String msg) {
                        listener.onFailure(-1, null);
                    }

                    @Override
                    public void onSuccess(int code, String value) {
                        // The null token again makes the retried post use the freshly saved token.
                        requestPost(context, url, json, isSecretKey, null, listener);
                    }
                });
            } else {
                requestPost(context, url, json, isSecretKey, token, listener);
            }
        } else {
            requestPost(context, url, json, isSecretKey, token, listener);
        }
    }

    public void requestPostJsonCallOfDeepSeek(Context context, String url, JSONObject json, String token, OnResponeListener listener) {
        // Built once on the first call and reused afterwards; unlike init, only a socket factory
        // is passed here, and requireNonNull throws if SSLSocketClient returns null.
        if (retrofitOfDeepSeek == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(Objects.requireNonNull(SSLSocketClient.getSSLSocketFactory(context))).hostnameVerifier(SSLSocketClient.getHostnameVerifier());
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                Request newRequest = request.newBuilder()
                        .addHeader("Content-Type", "application/json")
                        .build();
                return chain.proceed(newRequest);
            });
            // Longer timeouts than the main client: 30 s to connect and 120 s to read.
            builder.connectTimeout(30, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS);

            retrofitOfDeepSeek = new Retrofit.Builder()
                    .baseUrl("https://openrouter.ai/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(builder.build()).build();
            serviceOfDeepSeek = retrofitOfDeepSeek.create(ApiService.class);
        }
        if (serviceOfDeepSeek == null || TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json.toString());
        // The token goes through unchanged: no prefix is added, and this path does no expiry check
        // or refresh.
        Call<String> call = serviceOfDeepSeek.postJsonCall(url, body, token);
        call.enqueue(new MyCallBack(url + "****" + json, listener));
    }

    /**
     * token已过期
     * 重新登录获取token
     */
    private void refreshToken(OnResponeListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);
            // Sent with isSecretKey false, so the login request skips the expiry check and cannot
            // start another refresh; the null token makes it carry the currently saved token.
            postJsonCall(context, "https://login.example/system/passport/login", false, null, json, new OnResponeListener() {
                @Override
                public void onFailure(int code, String msg) {
                    listener.onFailure(-1, null);
                }

                @Override
                public void onSuccess(int code, String value) {
                    try {
                        String token = null;
                        JSONObject object = SystemBiz.getJSONObject(value);
                        // A "code" of 0 in the reply marks success; any other value, or any
                        // exception while reading the data, ends in onFailure(-1, null), which
                        // reports to the caller's listener.
                        if (JsonUtils.validIntIsNull(object, "code") == 0) {
                            JSONObject dataObj = object.getJSONObject("data");
                            String salt = JsonUtils.validStringIsNull(dataObj, "salt");
                            String secret = JsonUtils.validStringIsNull(dataObj, "secret");
                            String ts = JsonUtils.validStringIsNull(dataObj, "ts");
                            token = JsonUtils.validStringIsNull(dataObj, "token");
                            SharedPrefUtils.saveData(context, "token", token);
                            String mqttUser = JsonUtils.validStringIsNull(dataObj, "username");
                            // MQTT password: getSHA256StrJava applied to secret, followed by ts
                            // and salt, then passed to MD5.Md5.
                            String mqttPassword = MD5.Md5(MD5.getSHA256StrJava(secret) + ts + salt);
//新的mqtt参数
                            MqttBiz.getInstance().updateMqttParams(mqttUser, mqttPassword);

                            // Stored as absolute seconds. With the clock at 1000 s and an expire
                            // field of 7200, the value 8200 is saved, and checkIsExpire treats the
                            // token as expired from 8140 s on.
                            long expire = System.currentTimeMillis() / 1000 + JsonUtils.validIntIsNull(dataObj, "expire");
                            SharedPrefUtils.saveLongData(context, "expire", expire);
                        } else {
                            onFailure(-1, null);
                            return;
                        }
                        // The token is passed as the value, but the retry paths ignore it and read
                        // the saved copy instead.
                        listener.onSuccess(0, token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void requestPost(Context context, String url, JSONObject json, boolean isSecretKey, String token, OnResponeListener listener) {
        if (service == null || TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json.toString());
        // Same URL and token rules as requestGet.
        Call<String> call = service.postJsonCall(getUrl(url, json, isSecretKey), body, TextUtils.isEmpty(token) ? getToken(context) : token);
        call.enqueue(new MyCallBack(url + "****" + json.toString(), listener));
    }

    public void upload(String url, String partKey, String path, OnResponeListener listener) {
        File file = new File(path);
        upload(url, partKey, file, listener);
    }

    /**
     * Uses the context saved by init to get the token, with no expiry check or refresh.
     */
    public void upload(String url, String partKey, File file, OnResponeListener listener) {
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The part carries the given field name and the file's own name; the file contents are
        // read when the request is written.
        MultipartBody.Part body = MultipartBody.Part.createFormData(partKey, file.getName(), requestFile);
        Call<String> call = service.upload(url, body, getToken(context));
        call.enqueue(new MyCallBack(url, listener));
    }

    public void upload(String url, File file, OnResponeListener listener) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // Same as the overload above, with the part name fixed to "file".
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        Call<String> call = service.upload(url, body, getToken(context));
        call.enqueue(new MyCallBack(url, listener));
    }

    /**
     * Returns url unchanged; data and isSecretKey have no effect on the result.
     */
    private String getUrl(String url, JSONObject data, boolean isSecretKey) {
        return url;
    }

    /**
     * Receives either the HTTP status with the raw body, or -1 with a message.
     */
    public interface OnResponeListener {
        void onSuccess(int code, String value);

        void onFailure(int code, String msg);
    }

    private class MyCallBack implements Callback<String> {
        String url;
        OnResponeListener listener;
        private int requestTime;

        public MyCallBack(String url, OnResponeListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (listener != null) {
                // Every HTTP reply lands here, including error statuses; Retrofit gives a null
                // body for non-2xx statuses, so value can be null.
                listener.onSuccess(response.code(), response.body());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            if (listener != null) {
                // Network or conversion failures arrive as code -1 with the throwable's message,
                // which may be null.
                listener.onFailure(-1, t.getMessage());
            }
        }
    }

}
