/*
 * Describes a device's thing model: its protocol plus lists of property, function and event
 * metadata, each read through a getter.
 */
package com.jalnedex.edgehvac.core.metadata;

import java.util.List;

/**
 * 设备物模型元数据接口。
 * <p>对应设备的物模型定义（属性/功能/事件），
 * 同时承载协议元数据。</p>
 */
public interface ThingMetadata extends Metadata,Jsonable{
    public Protocol getProtocol();
    public List<PropertyMetadata> getProperties();
    public List<FunctionMetadata> getFunctions();
    public List<EventMetadata> getEvents();
}
