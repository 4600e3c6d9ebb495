/*
 * Passes reads and writes for one device to the shared YYUtils, adding the gateway serial taken
 * from the protocol expands.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.YYUdpProtocol;
import com.jalnedex.edgehvac.core.server.yunying.YYUtils;

import java.util.List;
import java.util.Map;

/**
 * 云英网关设备：交给 YYUtils，网关由协议扩展 gwSn 指定
 */
public class YYUdpOperator implements IOOperator {

    private final YYUdpProtocol protocol;
    /**
     * Operator-level expands, which are only stored and returned; the gateway serial comes from
     * the protocol's expands.
     */
    private Map<String, Object> expands;

    private YYUdpOperator(YYUdpProtocol protocol) {
        this.protocol = protocol;
    }

    public static YYUdpOperator create(YYUdpProtocol protocol) {
        return new YYUdpOperator(protocol);
    }

    private String getGwSn() {
        // gwSn must be stored as a String, because it is cast; a missing key gives null.
        return (String) protocol.getExpands().get("gwSn");
    }

    @Override
    public Object batchRead(Device device, List<PropertyMetadata> metas) throws Exception {
        // The metas list is not passed on: YYUtils receives only the device and the gateway
        // serial, and decides there what is read.
        return YYUtils.getInstance().batchRead(device, getGwSn());
    }

    @Override
    public void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception {
        YYUtils.getInstance().control(device, propertyMetadata, getGwSn(), value);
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
