/*
 * Device error kinds, each with a numeric code and a display text.
 */
package com.jalnedex.edgehvac.core.common;

/**
 * 设备错误类型
 */
public enum ErrorType {
    NONE(0, "正常"),
    READ(1, "读取失败"),
    WRITE(2, "写入失败"),
    CONNECT(3, "连接失败");

    public final int code;
    public final String text;

    ErrorType(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Compares codes rather than identity, and gives false for null.
     */
    public boolean equal(ErrorType another) {
        return another != null && this.code == another.code;
    }
}
