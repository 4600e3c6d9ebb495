/*
 * Abstract command message aimed at a device, adding a protocol and an extension map to the base
 * message contract; subclasses supply both.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.message.Message;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.Map;

/**
 * 表示对物的一个命令操作.
 */
public abstract class Command implements Message {

    /**
     * 获取协议.
     *
     * @return 协议
     */
    public abstract Protocol getProtocol();

    /**
     * 获取拓展信息.
     *
     * @return 拓展信息
     */
    public abstract Map<String, Object> getExpands();

    /**
     * Commands carry no timestamp of their own, so this returns null unless a subclass overrides
     * it.
     */
    @Override
    public String getTimestamp() {
        return null;
    }
}
