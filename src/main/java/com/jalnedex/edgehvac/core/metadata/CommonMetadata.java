/*
 * Plain metadata read from a JSON node: an id, a name and a data type chosen from the dataType
 * node's type field. Unlike CapacityMetadataImp, it has no bit range, swap flags or scaling
 * factor.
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
public class CommonMetadata implements Metadata {
    private String id;
    private String name;
    private MetaDataType metaDataType;

    public static CommonMetadata of(JsonNode node){
        CommonMetadata commonMetadata = new CommonMetadata();
        // The id, name and dataType keys must exist, because a missing key makes get return null
        // and the following call fails.
        commonMetadata.setId(node.get("id").asText());
        commonMetadata.setName(node.get("name").asText());
        JsonNode typeNode = node.get("dataType");
        MetaDataType dataType;
        // The names string, struct, int, enum, boolean, array and float map to their type
        // factories, each given the full dataType node. For example, {"type":"int"} yields
        // IntType.of of that node, and an unknown name throws IllegalStateException.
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
        commonMetadata.setMetaDataType(dataType);
        return commonMetadata;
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
