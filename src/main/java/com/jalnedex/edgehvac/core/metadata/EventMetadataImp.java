/*
 * Parses one event entry from JSON, which DeviceMetadata.of calls for each event. It reads id,
 * name and remark as text, then uses the nested dataType object's "type" string to pick the type
 * class that parses the rest of that object.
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
public class EventMetadataImp implements EventMetadata {
    /**
     * 事件唯一标识
     */
    private String id;
    /**
     * 事件名称
     */
    private String name;
    /**
     * 描述
     */
    private String remark;

    private MetaDataType metaDataType;

    /**
     * A missing id, name, remark or dataType key makes get return null, so the chained call throws
     * NullPointerException.
     */
    public static EventMetadataImp of(JsonNode jsonNode) {
        EventMetadataImp imp = new EventMetadataImp();
        imp.setId(jsonNode.get("id").asText());
        imp.setName(jsonNode.get("name").asText());
        imp.setRemark(jsonNode.get("remark").asText());

        JsonNode dataType = jsonNode.get("dataType");
        MetaDataType metaDataType;
        // Matches exact lowercase strings, with no upper-casing as in protocol selection; for
        // example "Int" falls to default and throws IllegalStateException.
        switch (dataType.get("type").asText()) {
            case "int":
                metaDataType = IntType.of(dataType);
                break;
            case "float":
                metaDataType = FloatType.of(dataType);
                break;
            case "enum":
                metaDataType = EnumType.of(dataType);
                break;
            case "boolean":
                metaDataType = BooleanType.of(dataType);
                break;
            case "struct":
                metaDataType = StructType.of(dataType);
                break;
            case "string": {
                metaDataType = StringType.of(dataType);
            }
            break;
            case "array": {
                metaDataType = ArrayType.of(dataType);
            }
            break;
            default:
                throw new IllegalStateException("Unexpected value: " + dataType.get("type").asText());
        }
        imp.setMetaDataType(metaDataType);

        return imp;
    }

    @Override
    public Map<String, Object> getExpands() {
        // Events carry no expands; callers always get null here.
        return null;
    }
}
