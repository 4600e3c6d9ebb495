/*
 * Contract for protocol-specific device I/O: batch reads, single-point writes, open and close,
 * plus an extension map.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import java.util.List;
import java.util.Map;

/**
 * All but the extension accessors have no-op defaults, and batchRead returns null unless
 * overridden.
 */
public interface IOOperator {
    // 批量读取点位
    default Object batchRead(Device device, List<PropertyMetadata> metas) throws Exception { return null; }
    // 写入点位
    default void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception {}
    // 打开设备
    default void openDevice() {}
    // 关闭设备
    default void closeDevice() {}
    // 获取扩展信息
    Map<String, Object> getExpands();
    //设置扩展信息
    void setExpands(Map<String, Object> expands);
}
