package com.jalnedex.edgehvac.core.metadata.types;

import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;

import lombok.Data;

/**
 * Description: 数字类型
 */
@Data
public abstract class NumberType<N extends Number> implements MetaDataType, Converter {

    /**
     * 最小值
     */
    private String min;

    /**
     * 最大值
     */
    private String max;

    /**
     * 步长
     */
    private String step;

    /**
     * 单位
     */
    private String unit;


}
