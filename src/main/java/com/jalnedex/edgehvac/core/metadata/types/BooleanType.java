/*
 * Describes a boolean metadata type with configurable labels and values for true and false, read
 * from JSON. convert maps any input to a Boolean: it tries the configured labels first, then the
 * input's Java type, then a fixed list of truthy words. validate reuses convert.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Description: 布尔类型
 */
@Data
public class BooleanType implements MetaDataType, Converter<Boolean> {

    /**
     * type
     */
    public static final String TYPE = "boolean";

    /**
     * 表示true的文本
     */
    private String trueText = "开启";

    /**
     * 表示false的文本
     */
    private String falseText = "关闭";

    /**
     * 布尔类型值,值为true的时候
     */
    private String trueValue = "1";

    /**
     * 布尔类型值,值为false的时候
     */
    private String falseValue = "0";

    /**
     * All four fields must be present in the node; a missing one makes get return null and throws.
     * The field defaults therefore only apply to instances made with the constructor.
     */
    public static BooleanType of(JsonNode jsonNode) {
        BooleanType booleanType = new BooleanType();
        booleanType.setTrueText(jsonNode.get("trueText").asText());
        booleanType.setTrueValue(jsonNode.get("trueValue").asText());
        booleanType.setFalseText(jsonNode.get("falseText").asText());
        booleanType.setFalseValue(jsonNode.get("falseValue").asText());
        return booleanType;
    }

    @Override
    public Boolean convert(Object scale, Object offset, Object obj) {
        // String.valueOf(null) gives "null", so a null input reaches the final word check and
        // returns false.
        String temp = String.valueOf(obj).trim();
        // Labels are checked before the Java type. With the defaults, Integer 1 gives "1" and
        // true, and 0 gives false. If trueValue were "2", an input of 2 would be true, and an
        // input of 1 would fall through to the Integer check and also be true.
        if (temp.equals(trueValue) || temp.equals(trueText)) {
            return true;
        }

        if (temp.equals(falseValue) || temp.equals(falseText)) {
            return false;
        }

        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }

        if (obj instanceof Integer) {
            return (int) obj != 0;
        }

        if (obj instanceof Float || obj instanceof Double) {
            // Floating values are true only when positive: 0.5 is true, while 0 and -0.5 are
            // false.
            return new BigDecimal(String.valueOf(obj)).floatValue() > 0;
        }

        // Matching here is case-sensitive, so "TRUE" and "Yes" give false. A Long such as 5 also
        // lands here and gives false.
        return temp.equals("1")
                || temp.equals("true")
                || temp.equals("y")
                || temp.equals("yes")
                || temp.equals("ok")
                || temp.equals("是")
                || temp.equals("正常");
    }

    @Override
    public ValidateResult validate(Object value) {
        // Every path in convert returns true or false, so this yields a success result carrying
        // the converted value.
        Boolean converted = convert(null, null, value);
        return converted == null ? ValidateResult.fail("不支持的值:" + value) : ValidateResult.success(converted);
    }


    @Override
    public String getType() {
        return TYPE;
    }

}
