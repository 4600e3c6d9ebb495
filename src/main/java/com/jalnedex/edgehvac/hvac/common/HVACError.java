/*
 * Error codes for system phases, with zero meaning no error and each failure kind given its own
 * negative number.
 */
package com.jalnedex.edgehvac.hvac.common;

public enum HVACError {

    NONE(0),                           // 系统无异常
    UNKNOWN(-1),                       // 未知错误
    ERROR_INIT(-2),                    // 初始化错误
    ERROR_START(-3),                   // 启动本地系统错误
    ERROR_RUNNING(-4),                 // 运行循环错误
    ERROR_STOP(-5),                    // 系统停止错误
    ERROR_SYSEVENT(-6),                // 系统事件错误
    ERROR_GLOBAL(-7),                  // 全局变量错误
    ERROR_DEBUG(-8),                   // 测试模块错误
    ERROR_OTHERS(-9),                  // 其他错误
    ERROR_RULEENGINE(-10),             // 规则引擎逻辑错误
    ERROR_PROTECT(-11)                 // 最高优先级策略错误
    ;

    /**
     * Numeric code set once per constant by the constructor, for example -11 for ERROR_PROTECT.
     */
    public Integer code;

    HVACError(Integer c){
        this.code = c;
    }
}
