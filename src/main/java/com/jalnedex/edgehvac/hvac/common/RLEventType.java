/*
 * Labels system lifecycle events as a phase name plus a step name. Phase-level entries carry an
 * empty step, and step entries repeat their phase name.
 */
package com.jalnedex.edgehvac.hvac.common;

public enum RLEventType {
    INIT("系统初始化", ""),
    INIT_GETCONFIG("系统初始化", "云台请求配置"),
    INIT_CONNECTMQTT("系统初始化", "连接MQTT服务"),
    INIT_GETDEVICESSYNCCONFIG("系统初始化", "获取产品设备配置"),
    INIT_READCONFIG("系统初始化", "读取配置"),
    INIT_INITCONFIG("系统初始化", "初始化资源"),
    INIT_STARTSCHEDULETASK("系统初始化", "初始化定时任务"),

    START("系统启动", ""),
    RUNNING("系统运行中", ""),
    RUNNING_STARTPOLICYTASK("系统运行中", "执行策略任务"),

    PROTECT("系统保护中", "触发最高优先级策略保护"),

    STOP("系统停止", ""),
    STOP_EXECUTETASK("系统停止", "执行循环任务")
    ;

    String type;
    String subType;

    private RLEventType(String t, String st){
        this.type = t;
        this.subType = st;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Renders both fields, so entries sharing a phase, such as INIT and INIT_GETCONFIG, still
     * print differently by step.
     */
    @Override
    public String toString() {
        return "RLEventType{" +
                "type='" + type + '\'' +
                ", subType='" + subType + '\'' +
                '}';
    }
}
