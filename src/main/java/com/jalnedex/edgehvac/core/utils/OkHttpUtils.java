/*
 * Sends synchronous form POST and GET requests with the OkHttp 2 client and returns the response
 * body as text. Each request gets fixed Accept, Accept-Language, User-Agent and key headers, plus
 * a "Token" Authorization header when a token is given. A lazily created shared instance holds one
 * flag, set through setInland, that picks the language header for all later requests. Statuses 200
 * and 201 return the body, 403 throws ConnectException, and any other status throws Exception with
 * the code and body.
 */
package com.jalnedex.edgehvac.core.utils;

import com.elvishew.xlog.XLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OkHttpUtils {

    private static final MediaType CONTENT_TYPE = MediaType.parse("application/json");
    /**
     * The timeouts are in seconds and are applied to every client that getHttpClient builds.
     */
    private static final int readTimeout = 30;
    private static final int connTimeout = 30;
    private static final int writeTimeout = 30;
    private static OkHttpUtils okHttpUtils;
    /**
     * Shared by every caller of getInstance, so setting it changes the language header for all
     * later requests.
     */
    private boolean isInland = false;

    private OkHttpUtils() {
    }

    /**
     * Returns this so the call can be chained, e.g. getInstance().setInland(true).get(url, token).
     */
    public OkHttpUtils setInland(boolean inland) {
        isInland = inland;
        return this;
    }

    public static OkHttpUtils getInstance() {
        if (okHttpUtils == null) {
            synchronized (OkHttpUtils.class) {
                if (okHttpUtils == null) {
                    okHttpUtils = new OkHttpUtils();
                }
            }
        }
        return okHttpUtils;
    }

    private void addHeader(Request.Builder builder) {
        // true selects Simplified Chinese (China), and false selects US English.
        String language = isInland ? "zh-Hans-CN;q=1.0,;q=1.0," : "en-US;q=1.0,;q=1.0,";
        builder.addHeader("Accept", "application/json; version=2")
                .addHeader("Accept-Language", language)
                .addHeader("User-Agent", "edge")
                .addHeader("x-tapi-secret", "YOUR_TAPI_SECRET");
    }


    /**
     * Blocks the calling thread until the response arrives; network failures surface as
     * IOException.
     */
    public static Response doRequest(Request req) throws IOException {
        return getHttpClient().newCall(req).execute();
    }


    private static OkHttpClient getHttpClient() {
        // A new client is built and configured on each call.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(connTimeout, TimeUnit.SECONDS);
        httpClient.setReadTimeout(readTimeout, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(writeTimeout, TimeUnit.SECONDS);
        return httpClient;
    }


    public String post(final String url, Map<String, Object> params, String token) throws Exception {
        if (params == null) {
            // A null map is treated as empty, which posts an empty form.
            params = new HashMap<>(16);
        }
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (params.size() > 0) {
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Values are sent through String.valueOf, so a null value is sent as the text
                // "null".
                builder.add(key, String.valueOf(params.get(key)));
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(url)
                .post(builder.build());
        if (token != null) {
            requestBuilder.addHeader("Authorization", "Token " + token);
        }
        addHeader(requestBuilder);

        Response response = doRequest(requestBuilder.build());
        // In every branch the body is read, then closed, before returning or throwing.
        if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED) {
            String body = response.body().string();
            response.body().close();
            return body;
        } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
            String error = response.body().string();
            response.body().close();
            // On 403 the URL and parameters are logged before the ConnectException is thrown.
            XLog.e("response.code() = " + HttpURLConnection.HTTP_FORBIDDEN + "，url->" + url + " params->" + params);
            throw new ConnectException("need auth, exception->" + response.code() + error);
        } else {
            String msg = response.body().string();
            response.body().close();
            XLog.e("response.code()->" + response.code() + "url->" + url + " params->" + params);
            throw new Exception("post failure, exception->" + response.code() + msg);
        }
    }


    public String get(final String url, String token) throws Exception {


        Request.Builder requestBuilder = new Request.Builder().url(url)
                .get();
        if (token != null) {
            requestBuilder.addHeader("Authorization", "Token " + token);
        }
        addHeader(requestBuilder);
        Response response = doRequest(requestBuilder.build());
        // Uses the same status handling as post, but logs nothing on failure.
        if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED) {
            String body = response.body().string();
            response.body().close();
            return body;
        } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
            String error = response.body().string();
            response.body().close();
            throw new ConnectException("need auth, exception->" + response.code() + error);
        } else {
            String msg = response.body().string();
            response.body().close();
            throw new Exception("get failure, exception->" + response.code() + msg);
        }
    }

}
