/*
 * Reads and writes a gateway device through an HTTP service on the local host at port 9988, not by
 * talking to the device itself. The constructor copies the protocol expands into a config object
 * by matching field names. batchRead polls the service's gateway endpoint, throttled per device
 * id, and maps the gateway alarm and light fields, plus the matching sub-device's props, onto
 * property ids. control converts one value according to the property's metadata type and posts it
 * as JSON. Both calls throw with the reply's "message" when its numeric "code" is not 0, and both
 * read "category" from the map given to setExpands, so setExpands must run first.
 */
package com.jalnedex.edgehvac.core.device;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.jalnedex.edgehvac.core.config.MIPYUdpConfig;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MIPYUdpOperator implements IOOperator {

    /**
     * Filled reflectively in the constructor from the protocol expands; ip, token, device id and
     * sid are read from here on every call.
     */
    private MIPYUdpConfig deviceConfig;
    private Map<String, Object> expands;
    private final String host = "http://127.0.0.1:9988";
    private final static Gson gson = new Gson();
    /**
     * Reused across calls and cleared at the start of each batchRead, and the returned map is this
     * same instance, so a later read empties what an earlier caller still holds.
     */
    private final Map<String, Object> resultsMap = new HashMap<>();

    /**
     * Static, so the last poll time per device id is shared by every operator instance in the
     * process.
     */
    private final static HashMap<String, Long> timeStampsMap = new HashMap<>();

    private MIPYUdpOperator(MIPYUdpProtocol protocol) {
        deviceConfig = new MIPYUdpConfig();
        Map<String, Object> expands = protocol.getExpands();
        // For each declared field of MIPYUdpConfig, the expands value under the same name is
        // assigned, and a missing key sets the field to null. Only IllegalAccessException is
        // caught; it is logged and construction continues with that field unset.
        Field[] fields = MIPYUdpConfig.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                field.set(deviceConfig, expands.get(field.getName()));
            } catch (IllegalAccessException e) {
                XLog.e("create mi-py operator exception->", e);
            }
        }
    }

    public static MIPYUdpOperator create(MIPYUdpProtocol protocol) {
        return new MIPYUdpOperator(protocol);
    }

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public void setExpands(Map<String, Object> data) {
        expands = data;
    }

    @Override
    public Object batchRead(Device device, List<PropertyMetadata> properties) throws Exception {
        resultsMap.clear();
        // 两轮轮询之间间隔最小为2s
        Long lastTimeStamp = timeStampsMap.get(device.getDeviceId());
        // The first call for a device records the time and proceeds. Later calls within 2000 ms
        // return null instead of a map. Example: last poll at 10000 ms, call at 11500 gives dis
        // 1500 and returns null; call at 12100 gives 2100, stores 12100 and polls.
        if (lastTimeStamp == null) {
            timeStampsMap.put(device.getDeviceId(), System.currentTimeMillis());
        } else {
            long minInterval = 2000L;
            Long dis = System.currentTimeMillis() - timeStampsMap.get(device.getDeviceId());
            if (dis < minInterval) {
                return null;
            } else {
                timeStampsMap.put(device.getDeviceId(), System.currentTimeMillis());
            }
        }

        String hostIp = deviceConfig.getIp();
        String token = deviceConfig.getToken();
        String category = String.valueOf(expands.get("category"));
        String deviceId = deviceConfig.getDeviceId();
        // Non-empty means this device is a sub-device that must be found in the gateway's
        // subDevices list.
        String subDeviceId = deviceId == null ? "" : deviceConfig.getDeviceId();

        String apiUrl = null;
        // excludeSubDevices=false asks the service to include the subDevices list that the
        // sub-device branch below reads.
        if (category.contains("gateway") || !subDeviceId.isEmpty()) {
            apiUrl = host + "/gateway?" + "ip=" + hostIp + "&token=" + token + "&excludeSubDevices=false";
        }

        HttpRequest httpRequest = HttpRequest.get(apiUrl);

        String text = httpRequest.execute().body();
        // Gson parses untyped JSON numbers as Double, hence the Double casts for code and
        // brightness.
        LinkedTreeMap response = gson.fromJson(text, LinkedTreeMap.class);

        Double code = ((Double) response.get("code"));
        if (code.intValue() != 0) {
            throw new Exception(String.valueOf(response.get("message")));
        }

        LinkedTreeMap resultObj = (LinkedTreeMap) response.get("data");

        // Gateway category: data.alarm.status and data.light.is_on, brightness and rgb are each
        // stored under every property whose "sid" expand names that field, and only when the field
        // is non-null.
        if (category.contains("gateway")) {

            Object statusObj = ((LinkedTreeMap) resultObj.get("alarm")).get("status");
            String status = statusObj == null ? "" : String.valueOf(statusObj);

            if (statusObj != null){
                properties.forEach(p -> {
                    if (((String)p.getExpands().get("sid")).equals("status")) {
                        resultsMap.put(p.getId(), status);
                    }
                });
            }

            Object isOnObj = ((LinkedTreeMap) resultObj.get("light")).get("is_on");
            Boolean is_on = isOnObj == null ? false : (Boolean) isOnObj;

            if (isOnObj != null){
                properties.forEach(p -> {
                    if (((String)p.getExpands().get("sid")).equals("is_on")) {
                        resultsMap.put(p.getId(), is_on);
                    }
                });
            }

            Object brightnessObj = ((LinkedTreeMap) resultObj.get("light")).get("brightness");
            // Doubles are truncated to int, e.g. 75.0 becomes 75.
            Integer brightness = brightnessObj == null ? 0 : ((Double) brightnessObj).intValue();

            if (brightnessObj != null){
                properties.forEach(p -> {
                    if (((String)p.getExpands().get("sid")).equals("brightness")) {
                        resultsMap.put(p.getId(), brightness);
                    }
                });
            }

            Object rgbObj = ((LinkedTreeMap) resultObj.get("light")).get("rgb");
            String rgb = rgbObj == null ? "" : (String) rgbObj;

            if (rgbObj != null){
                properties.forEach(p -> {
                    if (((String)p.getExpands().get("sid")).equals("rgb")) {
                        resultsMap.put(p.getId(), rgb);
                    }
                });
            }

        }

        // Scans data.subDevices for the first entry whose sid text equals the configured sid text,
        // copies each property's non-null "prop" value from its props map, then stops at that
        // match.
        if (!subDeviceId.isEmpty()){
            List data = ((List) resultObj.get("subDevices"));
            String sid = String.valueOf(deviceConfig.getSid());
            for (Object o : data) {
                LinkedTreeMap m = (LinkedTreeMap) o;
                if (String.valueOf(m.get("sid")).equals(sid)){
                    LinkedTreeMap props = (LinkedTreeMap) m.get("props");
                    properties.forEach(p -> {
                        String prop = (String) p.getExpands().get("prop");
                        if (props.get(prop)!=null){
                            resultsMap.put(p.getId(), props.get(prop));
                        }
                    });
                    break;
                }
            }
        }

        // If no property got a value, the device is treated as disconnected, so a reply that
        // matched nothing also raises ConnectException.
        if(resultsMap.isEmpty())
            throw new ConnectException("device disconnect");

        return resultsMap;
    }

    @Override
    public void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception{

        String hostIp = deviceConfig.getIp();
        String token = deviceConfig.getToken();
        String category = String.valueOf(expands.get("category"));
        String method = String.valueOf(propertyMetadata.getExpands().get("method"));
        String func = String.valueOf(propertyMetadata.getExpands().get("func"));

        Map<String, Object> paramsMap = new HashMap<>();

        // Booleans are replaced by the type's configured true or false value before sending.
        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
            BooleanType booleanType = (BooleanType) propertyMetadata.getMetaDataType();
            if ((Boolean) value) {
                value = booleanType.getTrueValue();
            } else {
                value = booleanType.getFalseValue();
            }
        }

        // Numbers are divided by the property's "scalingFactor" expand, which must be present and
        // numeric, and are rounded half-up to 2 decimals. Example: 255 with factor 10 gives 25.50,
        // sent as 25.5 for FloatType or 25 for IntType.
        if (propertyMetadata.getMetaDataType() instanceof NumberType) {
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
            // 从属性定义中获取比例因子
            Double scalingFactor = ((Number) propertyMetadata.getExpands().get("scalingFactor")).doubleValue();
            // 按 比例因子 缩小或不变
            bigDecimal = bigDecimal.divide(new BigDecimal(scalingFactor), 2, BigDecimal.ROUND_HALF_UP);
            if (propertyMetadata.getMetaDataType() instanceof FloatType) {
                value = bigDecimal.floatValue();
            }
            if (propertyMetadata.getMetaDataType() instanceof IntType) {
                value = bigDecimal.intValue();
            }
        }

        paramsMap.put("ip", hostIp);
        paramsMap.put("token", token);
        paramsMap.put("method", method);

        // The service expects params as a list, so the single value is wrapped.
        List<Object> paramsList = new ArrayList<>();
        paramsList.add(value);
        paramsMap.put("params", paramsList);
        String apiUrl;

        // Gateway category posts to /gateway with the "func" expand; any other category posts to
        // /gateway/{sid} using the property's "sid" expand.
        if (category.contains("gateway")) {
            paramsMap.put("func", func);
            apiUrl = host + "/gateway";
        } else {
            apiUrl = host + "/gateway" + "/" + String.valueOf(propertyMetadata.getExpands().get("sid"));
        }

        JSONObject jsonObject = JSONUtil.createObj();
        jsonObject.putAll(paramsMap);

        // toJSONString(0) produces compact JSON with no indentation.
        HttpRequest httpRequest = HttpRequest.post(apiUrl).body(jsonObject.toJSONString(0), "application/json");

        String text = httpRequest.execute().body();
        LinkedTreeMap result = gson.fromJson(text, LinkedTreeMap.class);
        Double code = ((Double) result.get("code"));
        if (code.intValue() != 0) {
            throw new Exception(String.valueOf(result.get("message")));
        }

    }

    /**
     * Standalone entry point that posts a sample id and params to the local service, first as form
     * data through HttpUtil.post and then as a JSON body, and prints both replies.
     */
    public static void main(String[] args) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("id", "123");

        List<Object> paramsList = new ArrayList<>();
        paramsList.add(20);
        paramsMap.put("params", paramsList);

        JSONObject jsonObject = JSONUtil.createObj();
        jsonObject.putAll(paramsMap);

        try {
            String result = HttpUtil.post("http://127.0.0.1:9988/gateway", paramsMap);
            System.out.println(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = HttpRequest.post("http://127.0.0.1:9988/gateway")
                .body(jsonObject.toJSONString(0), "application/json");

        String text = httpRequest.execute().body();
        LinkedTreeMap result = gson.fromJson(text, LinkedTreeMap.class);
        System.out.println(result);
    }

}
