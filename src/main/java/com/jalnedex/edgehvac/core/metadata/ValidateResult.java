/*
 * Outcome of a value check: a success carries the value and no message, while a failure carries
 * only a message.
 */
package com.jalnedex.edgehvac.core.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 值校验结果
 */
@Data
@AllArgsConstructor
public class ValidateResult {
    private boolean success;
    private Object value;
    private String errorMsg;

    public static ValidateResult success(Object value) {
        return new ValidateResult(true, value, null);
    }

    public static ValidateResult fail(String errorMsg) {
        return new ValidateResult(false, null, errorMsg);
    }
}
