/*
 * Reads device descriptions and live status from the smart home API and sends property commands.
 * getDeviceProperties caches each parsed DeviceBean in the static devices map by device number, so
 * later calls for that device answer without a request; getDeviceStatus fetches every time. Nested
 * JSON objects are turned by Gson into LinkedTreeMap<String,Object>, and function and event
 * entries into generic Objects. Failures reach the listener as -1, except in setDeviceProperty,
 * which passes on the codes and messages it gets.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartHomeBiz {

    /**
     * Nothing here removes entries, so a cached description is returned for as long as the map
     * holds it.
     */
    public static Map<String, DeviceBean> devices = new HashMap();

    public static void getDeviceProperties(Context context, final String deviceNo,
                                           final OnHttpRequestListener<DeviceBean> listener) {
        // A cache hit calls the listener right away, before this method returns.
        if(devices.get(deviceNo) != null){
            listener.onResult(0, null, devices.get(deviceNo));
            return;
        }
        ApiRequest.getInstace().getCall(context,
                "https://api.homecloud.example/system/smartHome/getSkeleton?deviceNo=" + deviceNo, new ApiRequest.OnResponeListener() {
                    @Override
                    public void onFailure(int errcode, String msg) {
                        listener.onResult(-1, null, null);
                    }

                    @Override
                    public void onSuccess(int errcode, String content) {
                        try {
                            JSONObject json = SystemBiz.getJSONObject(content);
                            // A missing or non-object data field throws and is reported as -1.
                            JSONObject data = json.getJSONObject("data");
                            DeviceBean bean = new DeviceBean();
                            bean.id = JsonUtils.validStringIsNull(data, "id");
                            bean.name = JsonUtils.validStringIsNull(data, "name");
                            bean.icon = JsonUtils.validStringIsNull(data, "icon");
                            JSONArray properties = data.optJSONArray("properties");
                            // The TypeToken makes Gson build LinkedTreeMap<String,Object> instead
                            // of a typed bean.
                            Type type = new TypeToken<LinkedTreeMap<String,Object>>(){}.getType();
                            // getString makes expands and protocol required; if either is absent
                            // the parse fails, the listener gets -1 and nothing is cached.
                            bean.expands = SystemBiz.gson.fromJson(data.getString("expands"), type);
                            bean.protocol = SystemBiz.gson.fromJson(data.getString("protocol"), type);
                            // properties, functions and events are optional; when absent, those
                            // lists stay as the new DeviceBean holds them.
                            if(properties != null) {
                                for (int i = 0; i < properties.length(); i++) {
                                    JSONObject property = properties.getJSONObject(i);
                                    PropertyBean pb = new PropertyBean();
                                    pb.id = JsonUtils.validStringIsNull(property, "id");
                                    pb.name = JsonUtils.validStringIsNull(property, "name");
                                    pb.accessMode = JsonUtils.validStringIsNull(property, "accessMode");
                                    pb.remark = JsonUtils.validStringIsNull(property, "remark");
                                    // Every property must have dataType and expands, or the whole
                                    // parse fails.
                                    pb.dataType = SystemBiz.gson.fromJson(
                                            property.getString("dataType"), type);
                                    pb.expands = SystemBiz.gson.fromJson(
                                            property.getString("expands"), type);
                                    bean.properties.add(pb);
                                }
                            }
                            JSONArray functions = data.optJSONArray("functions");
                            if(functions != null){
                                for (int i = 0; i < functions.length(); i++) {
                                    // getString returns each element's JSON text, which Gson turns
                                    // into a map, list or plain value.
                                    Object function = SystemBiz.gson.fromJson(
                                            functions.getString(i), Object.class);
                                    bean.functions.add(function);
                                }
                            }
                            JSONArray events = data.optJSONArray("events");
                            if(events != null){
                                for (int i = 0; i < events.length(); i++) {
                                    Object event = SystemBiz.gson.fromJson(
                                            events.getString(i), Object.class);
                                    bean.events.add(event);
                                }
                            }
                            // Caching happens only after the full parse succeeds, so a failed
                            // parse is retried on the next call.
                            devices.put(deviceNo, bean);
                            listener.onResult(0, null, bean);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(-1, null);
                        }
                    }
                });
    }

    public static void getDeviceStatus(Context context, String deviceNo,
                                       final OnHttpRequestListener<StatusBean> listener) {
        ApiRequest.getInstace().getCall(context,
                "https://api.homecloud.example/system/smartHome/getStatus?deviceNo=" + deviceNo, new ApiRequest.OnResponeListener() {
                    @Override
                    public void onFailure(int errcode, String msg) {
                        listener.onResult(-1, null, null);
                    }

                    @Override
                    public void onSuccess(int errcode, String content) {
                        try {
                            JSONObject json = SystemBiz.getJSONObject(content);
                            JSONObject data = json.getJSONObject("data");
                            StatusBean bean = new StatusBean();
                            Type type = new TypeToken<LinkedTreeMap<String,Object>>(){}.getType();
                            // properties and protocol are required and become string-keyed maps;
                            // this result is never cached.
                            bean.properties = SystemBiz.gson.fromJson(
                                    data.getString("properties"), type);
                            bean.protocol = SystemBiz.gson.fromJson(
                                    data.getString("protocol"), type);
                            listener.onResult(0, null, bean);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(-1, null);
                        }
                    }
                });
    }

    public static void setDeviceProperty(Context context, String edgeNo, String deviceNo, String propertyId, Object value,
                                         final OnHttpRequestListener<String> listener) {
        try {
            // Body shape is {"edgeNo":…, "deviceNo":…, "properties":{propertyId: value}}, one
            // property per call; a value org.json rejects, such as NaN, throws JSONException here.
            JSONObject jobj = new JSONObject().put("edgeNo", edgeNo).put("deviceNo", deviceNo).
                    put("properties", new JSONObject().put(propertyId, value));
            ApiRequest.getInstace().postJsonCall(context, "https://api.homecloud.example/system/smartHome/commands", jobj,
                    new ApiRequest.OnResponeListener() {
                        @Override
                        public void onFailure(int errcode, String msg) {
                            listener.onResult(errcode, msg, null);
                        }

                        @Override
                        public void onSuccess(int errcode, String content) {
                            try {
                                JSONObject json = SystemBiz.getJSONObject(content);
                                // A non-zero server code goes to onFailure with the transport
                                // errcode and the server's msg; a missing code or msg throws and
                                // is reported as -1.
                                Integer code = json.getInt("code");
                                String msg = json.getString("msg");
                                if(code != 0){
                                    onFailure(errcode, msg);
                                }else {
                                    JSONObject data = json.getJSONObject("data");
                                    // On success the data object is turned back into a JSON string
                                    // for the caller.
                                    listener.onResult(0, msg, data.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                onFailure(-1, null);
                            }
                        }
                    });
        } catch (Exception e) {
            // A body that fails to build is only printed; the listener is not called.
            e.printStackTrace();
        }
    }
}
