/*
 * Turns a raw value into its formatted form.
 */
package com.jalnedex.edgehvac.core.metadata;

/**
 * 格式化支持接口
 */
public interface FormatSupport {

    Object format(Object value);
}
