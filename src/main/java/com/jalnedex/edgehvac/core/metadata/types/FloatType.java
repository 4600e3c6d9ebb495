/*
 * Describes a floating-point metadata type with range, step and unit read from JSON. convert
 * parses a string or number and, when a scale is given, applies value × scale + offset. It rounds
 * half-up to a number of decimals taken from the step, with a minimum of two.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Description: 浮点类型
 */
public class FloatType extends NumberType<Float> {

    /**
     * type
     */
    public static final String TYPE = "float";

    /**
     * All four fields must be present in the node, or get returns null and a NullPointerException
     * follows.
     */
    public static FloatType of(JsonNode jsonNode) {
        FloatType floatType = new FloatType();
        floatType.setMin(jsonNode.get("min").asText());
        floatType.setMax(jsonNode.get("max").asText());
        floatType.setStep(jsonNode.get("step").asText());
        floatType.setUnit(jsonNode.get("unit").asText());
        return floatType;
    }

    @Override
    public Float convert(Object scale, Object offset, Object obj) {
        // A non-numeric string makes BigDecimal throw NumberFormatException.
        if (obj instanceof String) {
            obj = new BigDecimal(String.valueOf(obj)).floatValue();
        }

        if (obj instanceof Number) {
            offset = offset == null ? 0 : offset;
            BigDecimal decimal = new BigDecimal(String.valueOf(obj));
            // Without a scale the offset is ignored and the value is returned unrounded.
            if (scale == null) {
                return decimal.floatValue();
            }

            // Example: obj 12.345, scale 1, offset 0, step "0.1" gives 1 decimal place, raised to
            // 2, so the result is 12.35.
            int step = getDecimalPlaces(getStep());
            step = step < 2 ? 2 : step;

            return decimal.multiply(new BigDecimal(String.valueOf(scale)))
                    .add(new BigDecimal(String.valueOf(offset)))
                    .setScale(step, RoundingMode.HALF_UP).floatValue();
        }

        // Null and any input that is neither a string nor a number return null.
        return null;
    }

    public static int getDecimalPlaces(Object value) {
        if (value == null) {
            return 0;
        }

        BigDecimal data = new BigDecimal(String.valueOf(value));
        // Counts digits after the point in BigDecimal's text: "0.05" gives 2, "1.50" gives 2 (the
        // trailing zero is kept), and "10" gives 0.
        String[] datas = data.toString().split("\\.");
        if (datas.length <= 1) {
            return 0;
        }
        return datas[1].length();
    }


    @Override
    public ValidateResult validate(Object value) {
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

}
