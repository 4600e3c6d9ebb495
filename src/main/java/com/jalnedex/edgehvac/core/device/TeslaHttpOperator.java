/*
 * Reads and controls a vehicle over its HTTP API, sending the protocol's token with every request.
 * batchRead fetches the full vehicle data once and picks each requested property out of it by a
 * dotted field path. control posts to a command path chosen per property and throws unless the
 * reply reports success.
 */
package com.jalnedex.edgehvac.core.device;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.server.tesla.CarDataDetailsBean;
import com.jalnedex.edgehvac.core.server.tesla.TResponseBean;
import com.jalnedex.edgehvac.core.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 特斯拉车辆：协议扩展 host、token、carId；属性扩展 rFieldName（车辆数据中的字段，以 . 分隔），
 * 写入路径 path（布尔量为 openPath / closePath）与参数名 wFieldName
 */
public class TeslaHttpOperator implements IOOperator {

    /**
     * One shared Gson, used both to parse replies and to build the JSON tree.
     */
    private final static Gson gson = new Gson();
    private final TeslaHttpProtocol protocol;
    /**
     * Operator-level expands, which are only stored and returned; URLs and the token come from the
     * protocol's expands.
     */
    private Map<String, Object> expands;

    private TeslaHttpOperator(TeslaHttpProtocol protocol) {
        this.protocol = protocol;
    }

    public static TeslaHttpOperator create(TeslaHttpProtocol protocol) {
        return new TeslaHttpOperator(protocol);
    }

    private String getUrl(Object path) {
        // Gives host + "/api/1/vehicles/" + carId + "/" + path; reads use the path "vehicle_data".
        return protocol.getExpands().get("host") + "/api/1/vehicles/" + protocol.getExpands().get("carId") + "/" + path;
    }

    private String getToken() {
        return (String) protocol.getExpands().get("token");
    }

    @Override
    public Object batchRead(Device device, List<PropertyMetadata> metas) throws Exception {
        CarDataDetailsBean bean = gson.fromJson(OkHttpUtils.getInstance().get(getUrl("vehicle_data"), getToken()), CarDataDetailsBean.class);
        // The response object is turned back into a JSON tree, so any field path can be walked
        // without typed getters.
        JsonElement data = gson.toJsonTree(bean.getResponse());
        Map<String, Object> results = new HashMap<>();
        for (PropertyMetadata p : metas) {
            Object field = p.getExpands().get(ExpandType.RFIELDNAME.getName());
            JsonElement value = data;
            // Walks one segment at a time: "a.b" takes data.a, then its b. A missing key, or a
            // step that is not an object, leaves null for every later step.
            for (String name : String.valueOf(field).split("\\.")) {
                value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(name) : null;
            }
            if (field != null && value != null && value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                // Booleans stay Boolean, numbers become BigDecimal and other primitives become
                // strings. Objects, arrays and JSON null are skipped, so those property ids are
                // absent from the result.
                results.put(p.getId(), primitive.isBoolean() ? primitive.getAsBoolean() : primitive.isNumber() ? primitive.getAsBigDecimal() : primitive.getAsString());
            }
        }
        return results;
    }

    @Override
    public void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception {
        Map<String, Object> metaExpands = propertyMetadata.getExpands();
        Object path = metaExpands.get(ExpandType.PATH.getName());
        // A Boolean value selects openPath for true or closePath for false, but only when openPath
        // is configured; otherwise path is used.
        if (value instanceof Boolean && metaExpands.get(ExpandType.OPENPATH.getName()) != null) {
            path = metaExpands.get((Boolean) value ? ExpandType.OPENPATH.getName() : ExpandType.CLOSEPATH.getName());
        }
        Map<String, Object> params = new HashMap<>();
        // Without wFieldName, the posted parameters are an empty map.
        if (metaExpands.get(ExpandType.WFIELDNAME.getName()) != null) {
            params.put(String.valueOf(metaExpands.get(ExpandType.WFIELDNAME.getName())), value);
        }
        TResponseBean response = gson.fromJson(OkHttpUtils.getInstance().post(getUrl(path), params, getToken()), TResponseBean.class);
        // A missing reply, a missing inner response or result false each throw; the message quotes
        // the reason when the reply carried one.
        if (response == null || response.response == null || !response.response.result) {
            throw new Exception("tesla command failure, " + (response == null || response.response == null ? "no response" : response.response.reason));
        }
    }

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public void setExpands(Map<String, Object> expands) {
        this.expands = expands;
    }
}
