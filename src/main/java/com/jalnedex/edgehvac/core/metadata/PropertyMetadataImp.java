/*
 * Concrete property metadata built either from an id, name and type or from a thing-model JSON
 * node. Parsing the node picks the MetaDataType implementation from dataType.type, copies expands
 * into a map and separately parses each element of expands.capabilities into CapacityMetadata
 * keyed by id, which the inherited scaling and bit-field logic then reads. The raw value is
 * normalized to the declared type on every set, while the current value is stored as given.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link PropertyMetadata} 的实现。
 *
 * <h3>两种值的区分</h3>
 * <ul>
 *   <li><b>原始值（svalue）</b>：通过 {@link #setSValue(Object)} 写入时
 *       会根据 MetaDataType 自动做类型规整</li>
 *   <li><b>当前值（value）</b>：转换后的值</li>
 * </ul>
 *
 * <h3>值类型规整（setSValue）</h3>
 * <p>{@link #setSValue(Object)} 根据物模型定义的 MetaDataType 将输入值转换为
 * 期望的 Java 类型（如转 Int 时按四舍五入取整）。</p>
 *
 * <h3>能力位（CapacityMetadata）</h3>
 * <p>同一值的不同位域可承载多个语义，通过 expands 中的 capabilities
 * 解析为 CapacityMetadata。</p>
 */
@Data
@AllArgsConstructor(staticName = "of")
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class PropertyMetadataImp implements PropertyMetadata {
    private String id;

    private String name;

    private String remark;

    /**
     * 访问模式，r 只读，w 只写，rw 读写。
     */
    private String accessMode;

    private MetaDataType metaDataType;

    /**
     * 扩展字段
     */
    private Map<String, Object> expands = new LinkedHashMap<>();

    // 转换后的值
    private Object value;
    // 原始值
    private Object svalue;

    /**
     * Filled by the JSON factory or through getCapabilities, which hands out this same map; a
     * repeated capability id replaces the earlier entry.
     */
    private Map<String, CapacityMetadata> capacityMetadatas = new LinkedHashMap<>();

    /**
     * Leaves the access mode null, so isWritable on such an instance throws until one is set.
     */
    public static PropertyMetadataImp of(String id, String name, MetaDataType dataType) {
        PropertyMetadataImp propertyMetadataImp = new PropertyMetadataImp();
        propertyMetadataImp.setId(id);
        propertyMetadataImp.setName(name);
        propertyMetadataImp.setMetaDataType(dataType);
        return propertyMetadataImp;
    }


    public static PropertyMetadataImp of(JsonNode jsonNode) {
        PropertyMetadataImp propertyMetadataImp = new PropertyMetadataImp();
        // id, name, accessMode, remark and dataType.type must all be present: a missing field
        // makes get return null and asText throw NullPointerException.
        propertyMetadataImp.setId(jsonNode.get("id").asText());
        propertyMetadataImp.setName(jsonNode.get("name").asText());
        /**
         * 读写类型判断 "accessMode": "rw",
         */
        propertyMetadataImp.setAccessMode(jsonNode.get("accessMode").asText());
        propertyMetadataImp.setRemark(jsonNode.get("remark").asText());
        // 获取并解析 dataType
        JsonNode dataTypeNode = jsonNode.get("dataType");
        String type = dataTypeNode.get("type").asText();
        MetaDataType typeSpec;
        switch (type) {
            case "struct":
                typeSpec = StructType.of(dataTypeNode);
                break;
            case "array":
                typeSpec = ArrayType.of(dataTypeNode);
                break;
            case "boolean":
                typeSpec = BooleanType.of(dataTypeNode);
                break;
            case "enum":
                typeSpec = EnumType.of(dataTypeNode);
                break;
            case "float":
                typeSpec = FloatType.of(dataTypeNode);
                break;
            case "int":
                typeSpec = IntType.of(dataTypeNode);
                break;
            case "string":
                typeSpec = StringType.of(dataTypeNode);
                break;
            default:
                // Any type name not listed above, including a differently cased one, throws.
                throw new IllegalStateException("Unexpected value: " + dataTypeNode.get("type").asText());
        }
        propertyMetadataImp.setMetaDataType(typeSpec);
        // 获取并解析 expands
        JsonNode expandsNode = jsonNode.get("expands");
        propertyMetadataImp.expands = new ObjectMapper().convertValue(expandsNode, new TypeReference<Map<String, Object>>() {
        });
        // 遍历扩展字段
        Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.get("expands").fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            // 解析 CapacityMetadata
            if (field.getKey().equals("capabilities")) {
                // elements() yields nothing if capabilities is neither an array nor an object,
                // leaving the map empty.
                Iterator<JsonNode> nodeIterator = field.getValue().elements();
                while (nodeIterator.hasNext()) {
                    CapacityMetadata capacityMetadata = CapacityMetadataImp.of(nodeIterator.next());
                    propertyMetadataImp.getCapacityMetadatas().put(capacityMetadata.getId(), capacityMetadata);
                }
            }
        }
        return propertyMetadataImp;
    }

    @Override
    public Object getSValue() {
        return svalue;
    }

    @Override
    public void setSValue(Object svalue) {
        // Null is stored as null without conversion; struct and array values pass through
        // unchanged.
        if (svalue != null) {
            // Examples: FloatType "21.46" becomes 21.46f; IntType "21.5" becomes 22 and "-21.5"
            // becomes -22 under half-up rounding; a non-numeric string throws
            // NumberFormatException.
            if (getMetaDataType() instanceof FloatType)
                svalue = new BigDecimal(String.valueOf(svalue)).floatValue();
            if (getMetaDataType() instanceof IntType)
                svalue = new BigDecimal(String.valueOf(svalue)).setScale(0, RoundingMode.HALF_UP).intValue();
            if (getMetaDataType() instanceof StringType)
                svalue = String.valueOf(svalue);
            if (getMetaDataType() instanceof EnumType)
                svalue = String.valueOf(svalue);
            // Boolean conversion is delegated to BooleanType.convert with only the value supplied.
            if (getMetaDataType() instanceof BooleanType)
                svalue = new BooleanType().convert(null, null, svalue);
        }
        // Only the raw value is set here; the current value field is left untouched.
        this.svalue = svalue;
    }

    @Override
    public Map<String, CapacityMetadata> getCapabilities() {
        // Returns the live map, so changes made by callers alter this property's capabilities.
        return capacityMetadatas;
    }
}
