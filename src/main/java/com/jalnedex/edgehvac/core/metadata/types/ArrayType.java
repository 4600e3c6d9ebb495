/*
 * Describes an array metadata type whose element type is read from JSON, and a converter that
 * turns a raw number or string into a list with one element per binary digit. of picks the element
 * type from its "type" tag. convert first renders the input as a string of bits, then maps each
 * character according to that element type.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Description: 数组类型
 */
@Data
public class ArrayType implements Converter<List<Object>>, MetaDataType {

    /**
     * type
     */
    public static final String TYPE = "array";

    /**
     * 元素类型
     */
    private MetaDataType elementType;

    public static ArrayType of(JsonNode jsonNode) {
        ArrayType arrayType = new ArrayType();
        JsonNode elementType = jsonNode.get("elementType");
        MetaDataType metaDataType;
        // Any tag outside the six listed throws IllegalStateException. If "elementType" or its
        // "type" field is missing, get returns null and a NullPointerException follows.
        switch (elementType.get("type").asText()) {
            case IntType.TYPE:
                metaDataType = IntType.of(elementType);
                break;
            case FloatType.TYPE:
                metaDataType = FloatType.of(elementType);
                break;
            case StringType.TYPE:
                metaDataType = StringType.of(elementType);
                break;
            case EnumType.TYPE:
                metaDataType = EnumType.of(elementType);
                break;
            case StructType.TYPE:
                metaDataType = StructType.of(elementType);
                break;
            case BooleanType.TYPE:
                metaDataType = BooleanType.of(elementType);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + elementType.get("type").asText());
        }

        arrayType.setElementType(metaDataType);
        return arrayType;
    }

    @Override
    public List<Object> convert(Object scale, Object offset, Object obj) {
        String binary = null;
        // toBinaryString drops leading zeros, so 5 becomes "101" and then [1, 0, 1] for an int
        // element type. A negative int yields all 32 bits.
        if (obj instanceof Integer) {
            binary = Integer.toBinaryString((int) obj);
        } else if (obj instanceof Long) {
            binary = Long.toBinaryString((long) obj);
        } else if (obj instanceof Double) {
            // Floating-point inputs are expanded from their raw IEEE 754 bit pattern, not from
            // their numeric value, again without leading zero bits.
            binary = Long.toBinaryString(Double.doubleToLongBits((double) obj));
        } else if (obj instanceof Float) {
            binary = Integer.toBinaryString(Float.floatToIntBits((float) obj));
        } else if (obj instanceof String) {
            // A string is used as-is. For int or float elements every character must be a digit,
            // or Integer.valueOf throws NumberFormatException. For boolean elements any character
            // other than "1" becomes false.
            binary = (String) obj;
        }

        if (binary == null) {
            XLog.e(obj + " convert failure not support!");
            return new ArrayList<>();
        }
        // split("") yields one string per character. An empty input yields a single empty string.
        List<String> datas = Arrays.asList(binary.split(""));

        List<Object> list;
        // Enum, string and struct element types take the default branch, which logs the problem
        // and returns an empty list.
        switch (elementType.getType()) {
            case IntType.TYPE:
                list = datas.stream().map(Integer::valueOf).collect(Collectors.toList());
                break;
            case FloatType.TYPE:
                list = datas.stream().map(e -> Integer.valueOf(e).floatValue()).collect(Collectors.toList());
                break;
            case BooleanType.TYPE:
                list = datas.stream().map("1"::equals).collect(Collectors.toList());
                break;
            default:
                list = new ArrayList<>();
                XLog.e("type: (" + elementType.getType() + ") convert failure not support!");
                break;
        }

        return list;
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
