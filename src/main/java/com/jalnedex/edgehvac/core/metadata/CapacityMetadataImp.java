/*
 * Bit-range metadata built from a JSON node. The of factory reads the id, name, start, num, swap
 * flags and scaling factor, then picks a concrete data type from dataType.type. The start and num
 * fields are exposed as getBitStart and getBitNum, which the inherited getValue uses to cut out
 * the bit range.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;
import lombok.Data;

import java.util.Map;

@Data
public class CapacityMetadataImp implements CapacityMetadata{
    private String id;
    private String name;
    private Integer start;
    private Integer num;
    /**
     * These fields are Boolean wrappers, so Lombok generates getSwapByte and getSwapOrder, the
     * names the interface asks for. A primitive boolean would get is-prefixed getters instead.
     */
    private Boolean swapByte;
    private Boolean swapOrder;
    private Double scalingFactor;
    private MetaDataType metaDataType;

    public static CapacityMetadataImp of(JsonNode node){
        CapacityMetadataImp capacityMetadata = new CapacityMetadataImp();
        // Each key must be present, because a missing key makes get return null and the next call
        // then fails. Values of the wrong type fall back to Jackson defaults such as 0 or false.
        capacityMetadata.setId(node.get("id").asText());
        capacityMetadata.setName(node.get("name").asText());
        capacityMetadata.setStart(node.get("start").asInt());
        capacityMetadata.setNum(node.get("num").asInt());
        capacityMetadata.setSwapByte(node.get("swapByte").asBoolean());
        capacityMetadata.setSwapOrder(node.get("swapOrder").asBoolean());
        capacityMetadata.setScalingFactor(node.get("scalingFactor").asDouble());
        JsonNode typeNode = node.get("dataType");
        MetaDataType dataType;
        // Seven type names are accepted, and each is handed the whole dataType node. Any other
        // name throws IllegalStateException, so no object is returned without a data type.
        switch (typeNode.get("type").asText()){
            case "string":
                dataType = StringType.of(typeNode);
                break;
            case "struct":
                dataType = StructType.of(typeNode);
                break;
            case "int":
                dataType = IntType.of(typeNode);
                break;
            case "enum":
                dataType = EnumType.of(typeNode);
                break;
            case "boolean":
                dataType = BooleanType.of(typeNode);
                break;
            case "array":
                dataType = ArrayType.of(typeNode);
                break;
            case "float":
                dataType = FloatType.of(typeNode);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + typeNode.get("type").asText());
        }
        capacityMetadata.setMetaDataType(dataType);
        return capacityMetadata;
    }

    @Override
    public Integer getBitStart() {
        return start;
    }

    @Override
    public Integer getBitNum() {
        return num;
    }

    @Override
    public Map<String, Object> getExpands() {
        return null;
    }

    @Override
    public String getRemark() {
        return null;
    }

}
