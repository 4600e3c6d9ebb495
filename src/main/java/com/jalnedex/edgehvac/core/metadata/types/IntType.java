/*
 * Describes an integer metadata type with range, step and unit read from JSON. convert accepts
 * booleans, numbers and numeric strings. When a scale is given it applies value × scale + offset
 * and rounds half-up to a whole number.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Description: 整数类型
 */
public class IntType extends NumberType<Integer> {

    /**
     * type
     */
    public static final String TYPE = "int";

    /**
     * All four fields must be present in the node, or get returns null and a NullPointerException
     * follows.
     */
    public static IntType of(JsonNode jsonNode) {
        IntType intType = new IntType();
        intType.setMin(jsonNode.get("min").asText());
        intType.setMax(jsonNode.get("max").asText());
        intType.setStep(jsonNode.get("step").asText());
        intType.setUnit(jsonNode.get("unit").asText());
        return intType;
    }

    @Override
    public Integer convert(Object scale, Object offset, Object obj) {
        BigDecimal scaleDecimal = null;
        if (scale != null) {
            scaleDecimal = new BigDecimal(String.valueOf(scale));
        }

        // Booleans map to 1 or 0 before any other check.
        if (obj instanceof Boolean) {
            return (boolean) obj ? 1 : 0;
        }

        if (!(obj instanceof Number) && !(obj instanceof String)) {
            return null;
        }

        if (obj instanceof String) {
            // Only the exact spellings "false"/"FALSE" and "true"/"TRUE" are accepted. "True"
            // reaches BigDecimal and throws NumberFormatException.
            if (obj.equals("false") || obj.equals("FALSE")) {
                return 0;
            }

            if (obj.equals("true") || obj.equals("TRUE")) {
                return 1;
            }
        }


        offset = offset == null ? 0 : offset;
        BigDecimal decimal = new BigDecimal(String.valueOf(obj));
        if (scaleDecimal != null) {
            // Example: obj 215, scale 0.1, offset -1 gives 21.5 - 1 = 20.5, which rounds half-up
            // to 21.
            return decimal.multiply(scaleDecimal)
                    .add(new BigDecimal(String.valueOf(offset)))
                    .setScale(0, RoundingMode.HALF_UP)
                    .intValue();
        }

        // Without a scale the offset is ignored and the fraction is truncated: "3.9" gives 3.
        // Values beyond int range keep only their low-order bits.
        return decimal.intValue();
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
