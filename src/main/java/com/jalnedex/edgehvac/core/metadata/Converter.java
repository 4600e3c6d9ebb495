/*
 * Single-method contract that turns obj into a T, given scale and offset values.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface Converter<T> {
    T convert(Object scale, Object offset, Object obj);
}
