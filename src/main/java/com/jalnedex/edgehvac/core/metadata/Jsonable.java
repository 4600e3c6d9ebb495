/*
 * Default JSON helpers, each of which creates a new Jackson ObjectMapper per call.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public interface Jsonable {


    default <T> T fromJson(File filePath, Class<T> type) throws IOException {
        return new ObjectMapper().readValue(filePath, type);
    }

    default <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return new ObjectMapper().readValue(jsonStr, type);
    }

    /**
     * The argument is ignored; this object is serialized with the default pretty printer.
     */
    default <T> String toJson(T type) throws JsonProcessingException {
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(this);
    }
}
