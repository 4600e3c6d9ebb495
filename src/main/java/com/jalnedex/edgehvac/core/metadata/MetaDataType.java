/*
 * A value type in the model that reports its type name and validates values.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface MetaDataType {

    /**
     * 当前物模型的类型
     *
     * @return 物模型类型
     */
    String getType();


    ValidateResult validate(Object val);


}
