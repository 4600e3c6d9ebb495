/*
 * Reads and controls a device through a cloud HTTP API, using a signed request helper and a cached
 * access token. execute signs every call, turns transport errors into ConnectException and turns
 * unsuccessful replies into Exception. getToken fetches a token through execute with an empty
 * token and reuses it until shortly before it expires. batchRead maps status codes to property
 * ids, and control sends one command.
 */
package com.jalnedex.edgehvac.core.device;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 涂鸦云设备：协议扩展 host、clientId、secret（及涂鸦的 deviceId）；属性扩展 rFieldName / wFieldName 为涂鸦的功能码
 */
public class TuyaHttpOperator implements IOOperator {

    private final TuyaHttpProtocol protocol;
    /**
     * Operator-level expands, which are only stored and returned; request settings come from the
     * protocol's expands.
     */
    private Map<String, Object> expands;
    /**
     * Token cache shared by all calls on this operator and guarded by getToken's lock; expireAt is
     * in epoch milliseconds.
     */
    private String accessToken;
    private long expireAt;

    private TuyaHttpOperator(TuyaHttpProtocol protocol) {
        this.protocol = protocol;
    }

    public static TuyaHttpOperator create(TuyaHttpProtocol protocol) {
        return new TuyaHttpOperator(protocol);
    }

    private String expand(String key) {
        return (String) protocol.getExpands().get(key);
    }

    // 签名：HMAC-SHA256(clientId + accessToken + t, secret) 大写
    private JSONObject execute(HttpRequest request, String token) throws Exception {
        // The same millisecond timestamp goes into the t header and into the signed string, so the
        // two always match.
        String t = String.valueOf(System.currentTimeMillis());
        request.header("client_id", expand("clientId")).header("t", t).header("sign_method", "HMAC-SHA256")
                .header("sign", SecureUtil.hmacSha256(expand("secret")).digestHex(expand("clientId") + token + t).toUpperCase());
        // The token request passes an empty token, so it is signed without one and sends no
        // access_token header.
        if (!token.isEmpty()) {
            request.header("access_token", token);
        }
        JSONObject result;
        try {
            result = JSONUtil.parseObj(request.execute().body());
        } catch (IORuntimeException e) {
            throw new ConnectException("tuya connect failure, " + e.getMessage());
        }
        // A reply without success true throws with the reply's msg; this includes a reply with no
        // success key at all.
        if (!result.getBool("success", false)) {
            throw new Exception("tuya request failure, " + result.getStr("msg"));
        }
        return result;
    }

    private synchronized String getToken() throws Exception {
        // Refreshes when no token is cached or the expiry time has passed. Because the method is
        // synchronized, concurrent callers wait for a single refresh.
        if (accessToken == null || System.currentTimeMillis() > expireAt) {
            JSONObject result = execute(HttpRequest.get(expand("host") + "/v1.0/token?grant_type=1"), "").getJSONObject("result");
            accessToken = result.getStr("access_token");
            // Expiry is set 60 s early: expire_time 7200 gives now + 7,140,000 ms. A missing
            // expire_time puts the expiry in the past, so the next call fetches a new token.
            expireAt = System.currentTimeMillis() + result.getLong("expire_time", 0L) * 1000 - 60000;
        }
        return accessToken;
    }

    private String getDevicesUrl(Device device) {
        // A deviceId in the protocol expands takes precedence over the device's own id.
        String tuyaId = expand("deviceId");
        return expand("host") + "/v1.0/devices/" + (tuyaId != null ? tuyaId : device.getDeviceId());
    }

    @Override
    public Object batchRead(Device device, List<PropertyMetadata> metas) throws Exception {
        JSONArray status = execute(HttpRequest.get(getDevicesUrl(device) + "/status"), getToken()).getJSONArray("result");
        Map<String, Object> codes = new HashMap<>();
        // Builds a code-to-value map from the status list; a repeated code keeps its last value.
        status.jsonIter().forEach(item -> codes.put(item.getStr("code"), item.get("value")));
        Map<String, Object> results = new HashMap<>();
        metas.forEach(p -> {
            // The code is rFieldName when present, otherwise the property id. Properties with no
            // matching code, or with a null value, are left out.
            Object value = codes.get(String.valueOf(p.getExpands().getOrDefault(ExpandType.RFIELDNAME.getName(), p.getId())));
            if (value != null) {
                results.put(p.getId(), value);
            }
        });
        return results;
    }

    @Override
    public void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception {
        // Writes use the same lookup, with wFieldName first and the property id as fallback.
        Object code = propertyMetadata.getExpands().getOrDefault(ExpandType.WFIELDNAME.getName(), propertyMetadata.getId());
        JSONObject command = new JSONObject().set("code", code).set("value", value);
        JSONObject body = new JSONObject().set("commands", Collections.singletonList(command));
        // Sends a commands array with a single entry; only success is checked, and the result body
        // is not used.
        execute(HttpRequest.post(getDevicesUrl(device) + "/commands").body(body.toString()), getToken());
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
