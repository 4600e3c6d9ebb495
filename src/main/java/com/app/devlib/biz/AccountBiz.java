/*
 * Wraps the account endpoints: login, logout, profile fetch, avatar upload, profile edit and
 * password change. Each method sends one request through the ApiRequest singleton and answers
 * through OnHttpRequestListener.onResult(code, msg, data), using -1 with null message and data on
 * a transport failure or a parse error. Login is the one call that writes shared state: on code 0
 * it stores the credentials in ApiRequest's static fields and saves the token and an absolute
 * expiry time in shared preferences.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBiz {

    /**
     * If building the JSON body throws JSONException, it is only printed and the listener is never
     * called.
     */
    public static void login(final Context context, final String user, final String password, final OnHttpRequestListener listener) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("username", user);
            jobj.put("password", password);
            ApiRequest.getInstace().requestPostJsonCall(context, "https://api.homecloud.example/system/passport/login", jobj, false, null, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int errcode, String msg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int errcode, String content) {
                    try {
                        // A non-zero server code skips the storing block but still reaches the
                        // listener with the server's msg.
                        JSONObject json = SystemBiz.getJSONObject(content);
                        int code = JsonUtils.validIntIsNull(json, "code");
                        if(code == 0){
                            ApiRequest.username = user;
                            ApiRequest.password = password;
                            JSONObject data = json.getJSONObject("data");
                            String salt = JsonUtils.validStringIsNull(data, "salt");
                            String secret = JsonUtils.validStringIsNull(data, "secret");
                            String ts = JsonUtils.validStringIsNull(data, "ts");
                            String token = JsonUtils.validStringIsNull(data, "token");
                            SharedPrefUtils.saveData(context, "token", token);
                            // expire is a number of seconds added to the current epoch seconds:
                            // now 1,700,000,000 plus expire 7,200 gives 1,700,007,200.
                            long expireAt = System.currentTimeMillis() / 1000 +
                                    JsonUtils.validIntIsNull(data, "expire");
                            SharedPrefUtils.saveLongData(context, "expire", expireAt);
                            SharedPrefUtils.saveLongData(context, "expire",
                                    System.currentTimeMillis() / 1000 + JsonUtils.validIntIsNull(data, "expire"));
                        }
                        // Both success and rejection report only the server code and msg; data is
                        // always null here.
                        listener.onResult(code, JsonUtils.validStringIsNull(json, "msg"), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors are routed through this listener's own onFailure, so the
                        // caller sees -1.
                        onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts an empty JSON object; success reports 0 with the parsed HttpResultBean whatever it
     * contains, and nothing saved by login is cleared here.
     */
    public static void logout(Context context, final OnHttpRequestListener listener) {
        JSONObject jobj = new JSONObject();
        ApiRequest.getInstace().postJsonCall(context, "https://api.homecloud.example/system/passport/loginOut", jobj , new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errcode, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int errcode, String content) {
                listener.onResult(0, null, SystemBiz.getHttpResult(content));
            }
        });
    }

    /**
     * The data field is read as a string and parsed by Gson into AccountBean; the response code is
     * not checked, so 0 is reported whenever parsing succeeds.
     */
    public static void getUserInfo(Context context, final OnHttpRequestListener<AccountBean> listener) {
        ApiRequest.getInstace().getCall(context, "https://api.homecloud.example/system/user/profile", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errcode, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int errcode, String content) {
                try {
                    JSONObject json = SystemBiz.getJSONObject(content);
                    String data = JsonUtils.validStringIsNull(json, "data");
                    AccountBean result = SystemBiz.gson.fromJson(data, AccountBean.class);
                    listener.onResult(0, null, result);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * The local file at path is sent under the multipart field name avatarfile; success reports 0
     * with the parsed HttpResultBean.
     */
    public static void modifyAvatar(Context context, String path,
                                   final OnHttpRequestListener<HttpResultBean> listener) {
        ApiRequest.getInstace().upload( "https://api.homecloud.example/system/user/avatar", "avatarfile", path,  new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errcode, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int errcode, String content) {
                listener.onResult(0, null, SystemBiz.getHttpResult(content));
            }
        } );

    }

    /**
     * The caller builds the whole JSON body; if SystemBiz.getHttpResult throws, the listener gets
     * -1 instead.
     */
    public static void modifyUserInfo(Context context, JSONObject jobj,
                                      final OnHttpRequestListener<HttpResultBean> listener) {
        ApiRequest.getInstace().postJsonCall(context, "https://api.homecloud.example/system/user/edit", jobj, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errcode, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int errcode, String content) {
                try {
                    listener.onResult(0, null, SystemBiz.getHttpResult(content));
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Unlike the other methods, success passes on the transport errcode rather than a fixed 0.
     */
    public static void modifyPassword(Context context, String oldPwd, String newPwd, final OnHttpRequestListener<HttpResultBean> listener) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("oldPassword", oldPwd);
            jobj.put("newPassword", newPwd);
            ApiRequest.getInstace().postJsonCall(context, "https://api.homecloud.example/system/user/updatePwd", jobj, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int errcode, String msg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int errcode, String content) {
                    try {
                        listener.onResult(errcode, null, SystemBiz.getHttpResult(content));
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
}
