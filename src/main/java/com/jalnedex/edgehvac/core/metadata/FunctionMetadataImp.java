/*
 * Function entry built either from explicit values through the of overloads or from a JSON node,
 * which DeviceMetadata.of uses for each function. In the JSON path, each element of "inputs" and
 * the single "outputs" node are parsed by CommonMetadata.of.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class FunctionMetadataImp implements FunctionMetadata {

    private String id;

    private String name;

    private String remark;

    /**
     * Starts as an empty list so the JSON parser can append to it; the all-args constructor may
     * store null instead, which getInputs turns into an empty list.
     */
    private List<Metadata> inputs = new ArrayList<>();

    private Metadata output;

    public static FunctionMetadataImp of(String id, String name, String remark, List<Metadata> inputs, Metadata output) {
        return new FunctionMetadataImp(id, name, remark, inputs, output);
    }

    public static FunctionMetadataImp of(JsonNode jsonNode) {
        FunctionMetadataImp imp = new FunctionMetadataImp();
        imp.setId(jsonNode.get("id").asText());
        imp.setName(jsonNode.get("name").asText());
        imp.setRemark(jsonNode.get("remark").asText());
        Iterator<JsonNode> iterator = jsonNode.get("inputs").elements();
        while (iterator.hasNext()) {
            JsonNode next = iterator.next();
            // Elements are appended in document order, after any inputs already in the list.
            imp.inputs.add(CommonMetadata.of(next));
        }
        // Reads the key "outputs" (plural) as one node, not a list.
        imp.setOutput(CommonMetadata.of(jsonNode.get("outputs")));
        return imp;
    }

    /**
     * Shorthand that leaves the remark null.
     */
    public static FunctionMetadataImp of(String id, String name, List<Metadata> inputs, Metadata output) {
        return of(id, name, null, inputs, output);
    }

    @Override
    public List<Metadata> getInputs() {
        List<Metadata> inputs = this.inputs;
        return inputs == null ? Collections.emptyList() : inputs;
    }

    @Override
    public Map<String, Object> getExpands() {
        return null;
    }
}
