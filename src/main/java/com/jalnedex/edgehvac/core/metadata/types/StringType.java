/*
 * Describes a string metadata type whose only setting is a length read from JSON. Its converter
 * returns the input's string form and ignores scale and offset.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import lombok.Data;

/**
 * Description: 字符串类型
 */
@Data
public class StringType implements Converter<String>, MetaDataType {

    /**
     * type
     */
    public static final String TYPE = "string";

    /**
     * 字符串长度
     */
    private String length;

    public static StringType of(JsonNode jsonNode) {
        StringType stringType = new StringType();
        // "length" must be present in the node. It is kept as text, and convert does not check it.
        stringType.setLength(jsonNode.get("length").asText());
        return stringType;
    }

    @Override
    public String convert(Object scale, Object offset, Object obj) {
        // Null stays null rather than becoming the text "null", unlike EnumType.convert.
        return obj == null ? null : String.valueOf(obj);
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
