/*
 * Describes an object metadata type built from the "props" array of a JSON node. Each entry is
 * parsed into a property by CommonMetadata.of and appended in order to the props list, which
 * starts empty.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.CommonMetadata;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.Metadata;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Description: 对象类型
 */
public class StructType implements MetaDataType, Converter<Boolean> {

    /**
     * type
     */
    public static final String TYPE = "struct";

    /**
     * 对象属性
     */
    private volatile List<Metadata> props = new ArrayList<>();


    public static StructType of(JsonNode jsonNode) {
        StructType structType = new StructType();

        // "props" must be present, or get returns null and a NullPointerException follows. Entries
        // are read in their JSON order.
        Iterator<JsonNode> iterator = jsonNode.get("props").elements();
        while (iterator.hasNext()) {
            // Each property is parsed by CommonMetadata.of, so a struct may nest further property
            // definitions inside its entries.
            CommonMetadata metadata = CommonMetadata.of(iterator.next());
            structType.props.add(metadata);
        }
        return structType;
    }

    @Override
    public Boolean convert(Object scale, Object offset, Object obj) {
        return null;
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
