/*
 * Describes an enumeration metadata type holding an ordered list of value/text/key elements parsed
 * from JSON. addElement creates the list lazily. getElementKey finds the key for a raw value by
 * comparing string forms, and convert simply turns the input into a string.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Description: 标识类型
 */
public class EnumType implements MetaDataType {


    /**
     * type
     */
    public static final String TYPE = "enum";

    /**
     * Stays null until the first addElement. An EnumType parsed from an empty "elements" array
     * therefore returns null here, not an empty list.
     */
    @Getter
    private volatile List<Element> elements = null;

    public static EnumType of(JsonNode jsonNode) {
        EnumType type = new EnumType();
        // Each entry needs "value" and "text". "key" is optional and becomes "" when absent.
        Iterator<JsonNode> it = jsonNode.get("elements").elements();
        while (it.hasNext()) {
            JsonNode node = it.next();
            Element element = new Element();
            element.setValue(node.get("value").asText());
            element.setKey(node.get("key") != null ? node.get("key").asText() : "");
            element.setText(node.get("text").asText());
            type.addElement(element);
        }

        return type;
    }

    /**
     * Scale and offset are ignored, and a null input becomes the string "null".
     */
    public String convert(Object scale, Object offset, Object obj) {
        return String.valueOf(obj);
    }


    /**
     * 添加元素
     *
     * @param e 元素
     */
    @SuppressWarnings("all")
    public void addElement(Element e) {
        // 延迟创建元素列表
        if (elements == null) {
            // Double-checked locking on the volatile field makes racing first callers share one
            // list instead of each creating its own.
            synchronized (this) {
                if (elements == null) {
                    elements = new ArrayList<>();
                }
            }
        }

        elements.add(e);
    }

    public String getElementKey(Object obj) {
        if (obj == null || this.elements == null) {
            return null;
        }

        // The AtomicReference is a holder the lambda can write to. The result is null when no
        // element matches or when the matching element's key is null.
        AtomicReference<String> ref = new AtomicReference<>();
        // Compares string forms, so Integer 1 matches an element whose value is "1". With
        // duplicate values, the first element added wins.
        this.elements.stream()
                .filter(e -> e.getValue().equals(String.valueOf(obj)))
                .findFirst()
                .ifPresent(e -> ref.set(e.getKey()));

        return ref.get();
    }

    @Override
    public ValidateResult validate(Object value) {
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Element {
        /**
         * 枚举值
         */
        private String value;

        /**
         * 描述
         */
        private String text;

        /**
         * 键
         */
        private String key;


        /**
         * Takes its arguments in (value, key, text) order, while the Lombok all-args constructor
         * follows field order (value, text, key).
         */
        public static Element of(String value, String key, String text) {
            Element element = new Element();
            element.setKey(key);
            element.setText(text);
            element.setValue(value);
            return element;
        }
    }

}
