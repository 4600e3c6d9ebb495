package com.jalnedex.edgehvac.core.metadata;

import java.util.Map;

/**
 * 协议元数据顶层接口。
 * <p>所有协议实现继承自此接口，
 * 统一通过 {@link #getType()} 标识协议类型，{@link #getExpands()} 提取协议参数。</p>
 */
public interface Protocol {
    /**
     * Each implementation returns its own DefaultTransport id as a constant.
     */
    String getType();

    public Map<String, Object> getExpands();
}
