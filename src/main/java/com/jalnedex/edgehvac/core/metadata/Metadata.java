package com.jalnedex.edgehvac.core.metadata;

import java.util.Map;

public interface Metadata {

    /**
     * 定义的唯一标识
     *
     * @return 全局唯一标识
     */
    String getId();

    /**
     * 定义的名称
     *
     * @return 名称
     */
    String getName();

    /**
     * setName and setRemark do nothing by default; implementations that don't override them
     * silently ignore the new value.
     */
    default void setName(String name) {
    }

    /**
     * 定义的描述
     *
     * @return 描述
     */
    String getRemark();

    default void setRemark(String remark) {
    }

    /**
     * 定义扩展的定义
     *
     * @return 扩展的定义 key value的形式
     */
    Map<String, Object> getExpands();
}
