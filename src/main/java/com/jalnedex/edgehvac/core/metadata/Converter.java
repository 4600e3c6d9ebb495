package com.jalnedex.edgehvac.core.metadata;

public interface Converter<T> {
    T convert(Object data,Object obj,Object obj1);
}
