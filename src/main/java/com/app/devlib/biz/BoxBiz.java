/*
 * Wraps a smart-box backend's HTTP API and turns its JSON replies into model beans that are handed
 * to callback listeners. Each static method builds a URL or a JSON body, sends it through
 * ApiRequest as a GET or a JSON POST, and parses the reply in the success callback using org.json
 * plus the shared Gson instance on SystemBiz. Every parse exception is routed to the same
 * onFailure handler, so a listener gets code -1 with null message and data both for transport
 * errors and for malformed replies. Server-side rejections pass the reply's code and msg through
 * instead. Shared state consists of the static allAreaMap and airQualityMap caches, which
 * getAreaGroupList and getSystemState fill, and App.selectBoxDeviceNo together with the
 * "select_box" preference, which getBoxs writes.
 */
package com.app.devlib.biz;

import android.content.Context;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempSetBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 网关
 */
public class BoxBiz {

    //所有有效区域
    public static Map<String, AreaGroupBean> allAreaMap = new HashMap<>();
    /**
     * Air-quality readings keyed by AirQualityBean.key. Only getSystemState writes to this map,
     * and it never clears it, so keys from earlier replies stay until a later reply with the same
     * key overwrites them.
     */
    public static Map<String, AirQualityBean> airQualityMap = new HashMap<>();

    /**
     * 获取系统状态
     *
     * @param ctx
     * @param listener
     */
    public static void getSystemState(Context ctx, String deviceNo, final OnHttpRequestListener<SystemStateBean> listener) {
        // The device number is appended to the query string as given. The reply's "data" object
        // must contain airQuality, system and runtime objects; if any of them is absent, the
        // getJSONObject call throws and the listener receives -1.
        String url = "https://app.smartbox.example/system/home/systemState?edgeNo=" + deviceNo;

        ApiRequest.getInstace().getCall(ctx, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int statusCode, String errMsg) {
                // Failure contract shared by every method here: code -1, with null message and
                // null payload.
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    // The reply envelope is unwrapped through SystemBiz.getJSONObject and then its
                    // "data" object. Every field below is read from that object or from one of its
                    // children.
                    JSONObject json = SystemBiz.getJSONObject(response).getJSONObject("data");
                    SystemStateBean stateBean = new SystemStateBean();

                    JSONObject jsonObject = json.getJSONObject("airQuality");
                    stateBean.deviceNo = JsonUtils.validStringIsNull(jsonObject, "deviceNo");
                    JSONArray dataJsonArray = jsonObject.getJSONArray("data");

                    // Each reading is stored twice: in the static airQualityMap, where a repeated
                    // key keeps the last entry, and in this bean's list, which keeps all entries
                    // in reply order. For example, two entries with key "pm25" leave one map entry
                    // and two list items.
                    if (dataJsonArray != null && dataJsonArray.length() > 0) {
                        AirQualityBean airQualityBean;
                        for (int j = 0; j < dataJsonArray.length(); j++) {
                            airQualityBean = SystemBiz.gson.fromJson(dataJsonArray.getString(j), AirQualityBean.class);
                            airQualityMap.put(airQualityBean.key, airQualityBean);
                            stateBean.airQualitys.add(airQualityBean);
                        }
                    }

                    JSONObject systemJson = json.getJSONObject("system");

                    stateBean.systemSwitch = JsonUtils.validBooleanIsNull(systemJson, "systemSwitch");
                    stateBean.mode = JsonUtils.validStringIsNull(systemJson, "mode");
                    stateBean.scene = JsonUtils.validStringIsNull(systemJson, "scene");
                    stateBean.fanSpeed = JsonUtils.validStringIsNull(systemJson, "fanSpeed");
                    // status is read from the top-level data object, not from the nested system
                    // object that supplies the switch, mode, scene and fan-speed fields above.
                    stateBean.status = JsonUtils.validIntIsNull(json, "status");
                    stateBean.runtime = new SystemStateBean.Runtime();
                    JSONObject runtimeJson = json.getJSONObject("runtime");
                    stateBean.runtime.enable = JsonUtils.validBooleanIsNull(runtimeJson, "enable");
                    stateBean.runtime.list = new ArrayList<>();
                    JSONArray jsonArray = runtimeJson.getJSONArray("list");

                    // Each runtime window becomes its own map holding exactly startTime and
                    // endTime. getString throws if either key is missing, and that abandons the
                    // whole result with code -1 rather than skipping the one window.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject timeJson = jsonArray.getJSONObject(i);
                        String startTime = timeJson.getString("startTime");
                        String endTime = timeJson.getString("endTime");

                        Map<String, String> runtimeMap = new HashMap<>();
                        runtimeMap.put("startTime", startTime);
                        runtimeMap.put("endTime", endTime);
                        stateBean.runtime.list.add(runtimeMap);
                    }

                    listener.onResult(0, null, stateBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors reuse this listener's own onFailure, so callers can't tell a
                    // bad payload from a network failure.
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取网关List
     *
     * @param ctx
     * @param listener
     */
    public static void getBoxs(final Context ctx, final OnHttpRequestListListener<BoxBean> listener) {
        // Fetches every gateway. The call also picks which gateway is current, so other code that
        // reads App.selectBoxDeviceNo depends on this call succeeding first.
        ApiRequest.getInstace().getCall(ctx, "https://app.smartbox.example/system/home/listEdge", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int statusCode, String errMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONArray dataJsonArray = SystemBiz.getJSONObject(response).getJSONArray("data");
                    List<BoxBean> boxs = new ArrayList<>();

                    for (int i = 0; i < dataJsonArray.length(); i++) {
                        boxs.add(SystemBiz.gson.fromJson(dataJsonArray.getString(i), BoxBean.class));
                    }

                    // Keeps the saved selection if it is still in the list, and otherwise falls
                    // back to the first gateway. For example, with boxes A and B and a saved value
                    // of "C", A is selected and "A" is written back to the preference. An empty
                    // list leaves App.selectBoxDeviceNo and the preference untouched.
                    if (!boxs.isEmpty()) {
                        //判断当前选取是否有效
                        String boxDeviceNo = SharedPrefUtils.obtainData(ctx, "select_box", "");
                        boolean findSelect = false;
                        for (BoxBean box : boxs) {
                            // A box whose edgeNo is null throws here, which turns the whole call
                            // into a -1 result.
                            if (box.edgeNo.equals(boxDeviceNo)) {
                                App.selectBoxDeviceNo = boxDeviceNo;
                                findSelect = true;
                                break;
                            }
                        }

                        // Only the fallback path persists the choice, because a match already
                        // equals the stored value.
                        if (!findSelect) {
                            App.selectBoxDeviceNo = boxs.get(0).edgeNo;
                            SharedPrefUtils.saveData(ctx, "select_box", App.selectBoxDeviceNo);
                        }
                    }

                    // The list is delivered even when empty, with code 0.
                    listener.onResult(0, null, boxs);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取今日耗电量
     *
     * @param ctx
     * @param edgeNo   网关设备id
     * @param listener
     */
    public static void getTodayElecLogs(Context ctx, String edgeNo, int elecType, final OnHttpRequestListListener<TempTendBean> listener) {
        // Both edgeNo and elecType go into the query string unchanged. The type values the server
        // accepts are defined by the server, not by this code.
        String url = "https://app.smartbox.example/system/home/getElecRecord?edgeNo=" + edgeNo + "&type=" + elecType;
        ApiRequest.getInstace().getCall(ctx, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int statusCode, String errMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONArray dataJsonArray = SystemBiz.getJSONObject(response).getJSONArray("data");
                    List<TempTendBean> tendBeanList = new ArrayList<>();

                    for (int i = 0; i < dataJsonArray.length(); i++) {
                        // Each array element is Gson-parsed from its string form, and reply order
                        // is kept.
                        tendBeanList.add(SystemBiz.gson.fromJson(dataJsonArray.getString(i), TempTendBean.class));
                    }

                    listener.onResult(0, null, tendBeanList);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 更改工作模式
     *
     * @param ctx
     * @param listener
     */
    public static void changeMode(Context ctx, String edgeNo, String mode, boolean swc, final OnHttpRequestListener listener) {
        // The body carries edgeNo, mode and the caller's on/off flag under "switch".
        JSONObject params = new JSONObject();
        try {
            params.put("edgeNo", edgeNo);
            params.put("mode", mode);
            params.put("switch", swc);

            ApiRequest.getInstace().postJsonCall(ctx, "https://app.smartbox.example/system/business/changeMode", params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int statusCode, String errMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(response);
                        // A non-zero code forwards the server's msg. getInt and getString throw if
                        // those keys are absent, which ends in code -1.
                        int code = json.getInt("code");
                        if (code != 0) {
                            String msg = json.getString("msg");

                            listener.onResult(code, msg, null);
                        } else {
                            // On success the payload is null. Callers learn only that the mode
                            // change was accepted.
                            listener.onResult(0, null, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException e) {
            // If the body can't be built, the exception is printed, no request is sent, and the
            // listener is never called.
            e.printStackTrace();
        }
    }

    /**
     * 更改场景
     *
     * @param ctx
     * @param listener
     */
    public static void changeScene(Context ctx, String edgeNo, String scene, final OnHttpRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("edgeNo", edgeNo);
            params.put("scene", scene);
            // Unlike changeMode, the switch flag is always true here, so choosing a scene is
            // always sent as switching it on.
            params.put("switch", true);

            ApiRequest.getInstace().postJsonCall(ctx, "https://app.smartbox.example/system/business/changeScene", params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int statusCode, String errMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(response);
                        int code = json.getInt("code");
                        if (code != 0) {
                            String msg = json.getString("msg");

                            // Both branches pass the SystemBiz.getHttpResult view of the full
                            // reply, so on failure callers get the message and that result
                            // together.
                            listener.onResult(code, msg, SystemBiz.getHttpResult(response));
                        } else {
                            listener.onResult(0, null, SystemBiz.getHttpResult(response));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更改风速
     *
     * @param ctx
     * @param listener
     */
    public static void changeWindSpeed(Context ctx, String edgeNo, String windSpeed, final OnHttpRequestListener listener) {
        // A null or empty windSpeed returns at once. No request is made and the listener is not
        // called, so callers must not wait for a callback in that case.
        if (TextUtils.isEmpty(windSpeed)) {
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("edgeNo", edgeNo);
            params.put("windSpeed", windSpeed);
            // As in changeScene, switch is always true.
            params.put("switch", true);

            ApiRequest.getInstace().postJsonCall(ctx, "https://app.smartbox.example/system/business/changeWindSpeed", params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int statusCode, String errMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(response);
                        int code = json.getInt("code");
                        if (code != 0) {
                            String msg = json.getString("msg");

                            listener.onResult(code, msg, SystemBiz.getHttpResult(response));
                        } else {
                            listener.onResult(0, null, SystemBiz.getHttpResult(response));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取城市天气
     *
     * @param ctx
     * @param listener
     */
    public static void getWeather(Context ctx, final OnHttpRequestListener<WeatherBean> listener) {
        ApiRequest.getInstace().getCall(ctx, "https://app.smartbox.example/system/home/cityWeather", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int statusCode, String errMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONObject json = SystemBiz.getJSONObject(response);

                    // The "data" value is read as a string through JsonUtils and then parsed into
                    // WeatherBean by Gson, instead of being taken as a JSONObject.
                    WeatherBean bean = SystemBiz.gson.fromJson(JsonUtils.validStringIsNull(json, "data"), WeatherBean.class);

                    listener.onResult(0, null, bean);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 得到消息通知
     *
     * @param ctx
     * @param listener
     */
    public static void getNoticeList(Context ctx, int type, final OnHttpRequestListListener<NoticeBean> listener) {
        // Type 0 selects the system-info endpoint and any other value selects the notice list.
        // Both replies are parsed into the same NoticeBean type.
        String url = type == 0 ? "https://app.smartbox.example/system/home/systemInfo" : "https://app.smartbox.example/system/home/listNotice";

        ApiRequest.getInstace().getCall(ctx, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int statusCode, String errMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONObject json = SystemBiz.getJSONObject(response);
                    JSONArray jsonArray = json.getJSONArray("data");
                    List<NoticeBean> noticeBeans = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        NoticeBean beans = SystemBiz.gson.fromJson(jsonArray.getString(i), NoticeBean.class);

                        noticeBeans.add(beans);
                    }

                    listener.onResult(0, null, noticeBeans);
                } catch (Exception e) {
                    // Unlike the other handlers, this catch prints nothing before reporting -1.
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取当前所有区域
     *
     * @param ctx
     * @param listener
     */
    public static void getAreaGroupList(final Context ctx, String edgeNo, final OnHttpRequestListListener<AreaGroupBean> listener) {
        // Loads the groups of areas for a gateway. It rebuilds the static allAreaMap and returns a
        // list of groups, each with its devices bucketed by area name.
        ApiRequest.getInstace().getCall(ctx, "https://app.smartbox.example/system/smartHome/deviceGroups?edgeNo=" + edgeNo, new ApiRequest.OnResponeListener() {
            // A field of this listener instance, so it survives across iterations of the group
            // loop below. A device found in one group is still held while later groups are
            // processed.
            AreaGroupBean lastUseArea = null;

            @Override
            public void onFailure(int statusCode, String errMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    XLog.i("getAreaGroupList code->" + statusCode + " value->" + response);
                    JSONObject json = SystemBiz.getJSONObject(response);
                    JSONArray jsonArray = json.getJSONArray("data");
                    AreaGroupBean groupBean;
                    JSONObject jsonObject;
                    JSONArray deviceJsonArray;
                    List<AreaGroupBean> areaGroupBeans = new ArrayList<>();

                    // The code check comes after getJSONArray("data"). A failure reply that has no
                    // data array therefore throws first and surfaces as -1, not as the server's
                    // code and msg.
                    int code = json.getInt("code");
                    if (code != 0) {
                        String msg = json.getString("msg");

                        listener.onResult(code, msg, null);
                        return;
                    }

                    // The static cache is cleared only after a zero code, so a rejected reply
                    // keeps the previous contents.
                    allAreaMap.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        groupBean = new AreaGroupBean(JsonUtils.validIntIsNull(jsonObject, "id"), JsonUtils.validStringIsNull(jsonObject, "name"));

                        areaGroupBeans.add(groupBean);
                        deviceJsonArray = jsonObject.getJSONArray("list");
                        if (deviceJsonArray != null && deviceJsonArray.length() > 0) {
                            AreaGroupBean deviceAreaBean;
                            Map<String, List<AreaGroupBean>> areaMap = new HashMap<>();

                            for (int j = 0; j < deviceJsonArray.length(); j++) {
                                deviceAreaBean = SystemBiz.gson.fromJson(deviceJsonArray.getString(j), AreaGroupBean.class);
                                // Keyed by deviceNo across all groups. A device number that
                                // appears twice keeps its last occurrence.
                                allAreaMap.put(deviceAreaBean.deviceNo, deviceAreaBean);

                                // An entry with deviceId -1 is remembered for the extra "常用房间"
                                // bucket added below. If several entries have -1, the last one
                                // seen wins.
                                if (deviceAreaBean.deviceId == -1) {
                                    lastUseArea = deviceAreaBean;
                                }

                                // Devices are bucketed by areaName within the group. For example,
                                // three devices in areas "A", "A" and "B" give two keys, with list
                                // sizes 2 and 1.
                                List<AreaGroupBean> deviceAreas = areaMap.get(deviceAreaBean.areaName);
                                if (deviceAreas == null) {
                                    deviceAreas = new ArrayList<>();
                                    areaMap.put(deviceAreaBean.areaName, deviceAreas);
                                }

                                deviceAreas.add(deviceAreaBean);
                            }

                            // A group whose list is empty is not given a new map, so it keeps
                            // whatever areaMap AreaGroupBean starts with.
                            groupBean.areaMap = areaMap;
                        }

                        if (lastUseArea != null) {
                            // This runs inside the loop over groups, so once a -1 entry has been
                            // seen, every later iteration writes a fresh one-element list for it
                            // under "常用房间" in the first group's map.
                            areaGroupBeans.get(0).areaMap.put("常用房间", new ArrayList<AreaGroupBean>() {{
                                add(lastUseArea);
                            }});
                        }
                    }

                    listener.onResult(0, null, areaGroupBeans);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取区域详情
     *
     * @param ctx
     * @param listener
     */
    public static void getAreaDetail(Context ctx, int deviceId, final OnHttpRequestListener<AreaDetailBean> listener) {
        // Fetches full details for one device area. The properties section is optional, and each
        // property block inside it is also optional.
        ApiRequest.getInstace().getCall(ctx, "https://app.smartbox.example/system/smartHome/getInfo?deviceId=" + deviceId, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int statusCode, String errMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONObject json = SystemBiz.getJSONObject(response).getJSONObject("data");

                    AreaDetailBean bean = new AreaDetailBean();
                    bean.deviceId = JsonUtils.validIntIsNull(json, "deviceId");
                    bean.deviceNo = JsonUtils.validStringIsNullNoDecode(json, "deviceNo");
                    bean.coEquipType = JsonUtils.validStringIsNullNoDecode(json, "coEquipType");
                    bean.heEquipType = JsonUtils.validStringIsNullNoDecode(json, "heEquipType");
                    // The three identifier fields above use validStringIsNullNoDecode, while name
                    // uses validStringIsNull. The two helpers are kept apart on purpose.
                    bean.name = JsonUtils.validStringIsNull(json, "name");

                    JSONObject runtimeJson = json.getJSONObject("runtime");
                    bean.runtime = new AreaDetailBean.Runtime();
                    bean.runtime.enable = JsonUtils.validBooleanIsNull(runtimeJson, "enable");
                    bean.runtime.list = new ArrayList<>();
                    JSONArray jsonArray = runtimeJson.getJSONArray("list");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String startTime = jsonObject.getString("startTime");
                        String endTime = jsonObject.getString("endTime");

                        Map<String, Object> runtimeMap = new HashMap<>();
                        runtimeMap.put("startTime", startTime);
                        runtimeMap.put("endTime", endTime);
                        bean.runtime.list.add(runtimeMap);
                    }

                    // optJSONObject returns null when the key is absent, so a reply without
                    // properties still yields a bean holding only the basic fields and the
                    // runtime.
                    JSONObject properties = json.optJSONObject("properties");
                    if (properties != null) {
                        bean.humidity = JsonUtils.validStringIsNull(properties.optJSONObject("humidity"), "value");
                        bean.temperature = JsonUtils.validStringIsNull(properties.optJSONObject("temperature"), "value");

                        JSONObject modeSetOpt = properties.optJSONObject("mode");
                        if (modeSetOpt != null) {
                            String value = JsonUtils.validStringIsNull(modeSetOpt, "value");
                            JSONObject dataType = modeSetOpt.optJSONObject("dataType");
                            if (dataType != null) {
                                JSONArray elements = dataType.optJSONArray("elements");
                                if (elements != null && elements.length() > 0) {
                                    // The list is created only when elements exist. Otherwise
                                    // modeEleList stays at its default, while modeEleMap is always
                                    // written to directly.
                                    bean.modeEleList = new ArrayList<>();
                                    for (int i = 0; i < elements.length(); i++) {
                                        ModeEleBean element = SystemBiz.gson.fromJson(elements.getString(i), ModeEleBean.class);

                                        bean.modeEleMap.put(element.value, element);
                                        bean.modeEleList.add(element);

                                        // bean.mode becomes the element whose value equals the
                                        // current mode value. For example, current "2" with
                                        // elements "1", "2" and "3" selects the second one. If
                                        // nothing matches, mode keeps its default.
                                        if (element.value.equals(value)) {
                                            bean.mode = element;
                                        }
                                    }
                                }
                            }
                        }

                        JSONObject switchStateOpt = properties.optJSONObject("switch");
                        if (switchStateOpt != null) {
                            boolean value = JsonUtils.validBooleanIsNull(switchStateOpt, "value");

                            JSONObject dataType = switchStateOpt.optJSONObject("dataType");
                            if (dataType != null) {
                                bean.switchFalseValue = JsonUtils.validStringIsNull(dataType, "falseValue");
                                bean.switchTrueValue = JsonUtils.validStringIsNull(dataType, "trueValue");
                            }

                            // The boolean state is mapped to the device's own label strings. For
                            // example, a value of true with trueValue "ON" stores "ON". Without a
                            // dataType block, both labels keep their defaults.
                            bean.switchValue = value ? bean.switchTrueValue : bean.switchFalseValue;
                        }

                        // A single tempSet property takes priority. Only when it is absent is
                        // either the cooling set (coTempSet) or the heating set (heTempSet) used.
                        JSONObject tempOpt = properties.optJSONObject("tempSet");
                        if (tempOpt != null) {
                            String dataType = JsonUtils.validStringIsNull(tempOpt, "dataType");
                            if (!TextUtils.isEmpty(dataType)) {
                                bean.tempSet = SystemBiz.gson.fromJson(dataType, TempSetBean.class);
                            }

                            // The value is written into the bean created from dataType above. This
                            // therefore depends on dataType having been present, or on tempSet
                            // already being non-null.
                            bean.tempSet.value = JsonUtils.validStringIsNull(tempOpt, "value");
                        } else {
                            JSONObject coTempSetOpt = properties.optJSONObject("coTempSet");
                            JSONObject heTempSetOpt = properties.optJSONObject("heTempSet");

                            if (coTempSetOpt != null || heTempSetOpt != null) {
                                // With a known mode, a key containing "refrigeration" picks
                                // coTempSet and any other key picks heTempSet. With no mode,
                                // coTempSet is used only when heTempSet is absent. For example, a
                                // null mode with only coTempSet present reads coTempSet.
                                if (bean.mode == null ? heTempSetOpt == null : bean.mode.key.contains("refrigeration")) {
                                    String dataType = JsonUtils.validStringIsNull(coTempSetOpt, "dataType");
                                    if (!TextUtils.isEmpty(dataType)) {
                                        bean.tempSet = SystemBiz.gson.fromJson(dataType, TempSetBean.class);
                                    }

                                    bean.tempSet.value = JsonUtils.validStringIsNull(coTempSetOpt, "value");
                                } else {
                                    String dataType = JsonUtils.validStringIsNull(heTempSetOpt, "dataType");
                                    if (!TextUtils.isEmpty(dataType)) {
                                        bean.tempSet = SystemBiz.gson.fromJson(dataType, TempSetBean.class);
                                    }

                                    bean.tempSet.value = JsonUtils.validStringIsNull(heTempSetOpt, "value");
                                }
                            }
                        }

                        JSONObject windSpeedSetOpt = properties.optJSONObject("windSpeedSet");
                        if (windSpeedSetOpt != null) {
                            // Parsing of the wind-speed block is left entirely to
                            // WindSpeedSetBean.of.
                            bean.windSpeedSet = WindSpeedSetBean.of(windSpeedSetOpt);
                        }
                    }

                    listener.onResult(0, null, bean);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 调节温度
     *
     * @param ctx
     * @param listener
     */
    public static void setTemp(Context ctx, String deviceNo, String edgeNo, String temperature, final OnHttpRequestListener<String> listener) {
        // The success payload is the tempSet value that the server echoes back under
        // data.properties, not the temperature that was sent.
        JSONObject params = new JSONObject();
        try {
            params.put("deviceNo", deviceNo);
            params.put("edgeNo", edgeNo);
            params.put("temperature", temperature);

            ApiRequest.getInstace().postJsonCall(ctx, "https://app.smartbox.example/system/writeProperties/tempSet", params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int statusCode, String errMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(response);
                        int code = json.getInt("code");
                        if (code != 0) {
                            String msg = json.getString("msg");

                            listener.onResult(code, msg, null);
                        } else {
                            JSONObject data = json.getJSONObject("data").getJSONObject("properties");
                            // A successful code without data.properties throws, and that yields -1
                            // even though the write was accepted.
                            listener.onResult(0, null, JsonUtils.validStringIsNull(data, "tempSet"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调节风速
     *
     * @param ctx
     * @param listener
     */
    public static void setWindSpeed(Context ctx, String deviceNo, String edgeNo, String windSpeed, final OnHttpRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("deviceNo", deviceNo);
            params.put("edgeNo", edgeNo);
            params.put("windSpeed", windSpeed);

            ApiRequest.getInstace().postJsonCall(ctx, "https://app.smartbox.example/system/writeProperties/windSpeedSet", params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int statusCode, String errMsg) {
                    listener.onResult(-1, null, null);

                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(response);
                        int code = json.getInt("code");
                        if (code != 0) {
                            String msg = json.getString("msg");

                            listener.onResult(code, msg, null);
                        } else {
                            // The success payload is SystemBiz.getHttpResult of the reply. On
                            // rejection the payload is null, unlike changeWindSpeed.
                            listener.onResult(0, null, SystemBiz.getHttpResult(response));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调节模式
     *
     * @param ctx
     * @param listener
     */
    public static void setMode(Context ctx, String deviceNo, String edgeNo, String mode, final OnHttpRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("deviceNo", deviceNo);
            params.put("edgeNo", edgeNo);
            params.put("mode", mode);

            ApiRequest.getInstace().postJsonCall(ctx, "https://app.smartbox.example/system/writeProperties/modeSet", params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int statusCode, String errMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(response);
                        int code = json.getInt("code");
                        if (code != 0) {
                            String msg = json.getString("msg");

                            listener.onResult(code, msg, null);
                        } else {
                            JSONObject data = json.getJSONObject("data").getJSONObject("properties");
                            // The echoed mode property is returned, read the same way setTemp
                            // reads tempSet.
                            listener.onResult(0, null, JsonUtils.validStringIsNull(data, "mode"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调节电源
     *
     * @param ctx
     * @param listener
     */
    public static void setPower(Context ctx, String deviceNo, String edgeNo, String power, final OnHttpRequestListener<Boolean> listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("deviceNo", deviceNo);
            params.put("edgeNo", edgeNo);
            // power is sent as a string, but the result is read back as the boolean "switch"
            // property.
            params.put("power", power);

            ApiRequest.getInstace().postJsonCall(ctx, "https://app.smartbox.example/system/writeProperties/powerSet", params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int statusCode, String errMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(response);
                        int code = json.getInt("code");
                        if (code != 0) {
                            String msg = json.getString("msg");

                            listener.onResult(code, msg, null);
                        } else {
                            JSONObject data = json.getJSONObject("data").getJSONObject("properties");
                            listener.onResult(0, null, JsonUtils.validBooleanIsNull(data, "switch"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取温度走势
     *
     * @param ctx
     * @param listener
     */
    public static void getTempTrend(Context ctx, int deviceId, int type, final OnHttpRequestListListener<TempTendBean> listener) {
        // The reply is parsed exactly like getTodayElecLogs: a "data" array of TempTendBean in
        // reply order.
        String url = "https://app.smartbox.example/system/smartHome/tempTrend?deviceId=" + deviceId + "&type=" + type;
        ApiRequest.getInstace().getCall(ctx, url, new ApiRequest.OnResponeListener() {

            @Override
            public void onFailure(int statusCode, String errMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONArray dataJsonArray = SystemBiz.getJSONObject(response).getJSONArray("data");
                    List<TempTendBean> tendBeanList = new ArrayList<>();

                    for (int i = 0; i < dataJsonArray.length(); i++) {
                        tendBeanList.add(SystemBiz.gson.fromJson(dataJsonArray.getString(i), TempTendBean.class));
                    }

                    listener.onResult(0, null, tendBeanList);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 设置 运行时段
     *
     * @param ctx
     * @param listener
     */
    public static void setRuntime(Context ctx, String deviceNo, Boolean enable, String startTime, String endTime, final OnHttpRequestListener<Boolean> listener) {
        try {
            // The body is built as a Java map first, then wrapped in a JSONObject. The device goes
            // under "entityNo", and "runtime" always holds exactly one start and end window.
            Map<String, Object> params = new HashMap<>();
            params.put("entityNo", deviceNo);
            params.put("enable", enable);
            List<Map<String, String>> list = new ArrayList<>();
            Map<String, String> map = new HashMap<>();
            map.put("startTime", startTime);
            map.put("endTime", endTime);

            list.add(map);
            params.put("runtime", list);
            JSONObject jsonParams = new JSONObject(params);

            ApiRequest.getInstace().postJsonCall(ctx, "https://app.smartbox.example/system/config/runtime", jsonParams, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int statusCode, String errMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(response);
                        // code and msg are read through JsonUtils helpers here rather than getInt
                        // and getString. A success still delivers null data.
                        int code = JsonUtils.validIntIsNull(json, "code");
                        if (code != 0) {
                            String msg = JsonUtils.validStringIsNull(json, "msg");

                            listener.onResult(code, msg, null);
                        } else {
                            listener.onResult(0, null, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            // This catch covers every exception from building the request, and it reports nothing
            // to the listener.
            e.printStackTrace();
        }
    }
}
