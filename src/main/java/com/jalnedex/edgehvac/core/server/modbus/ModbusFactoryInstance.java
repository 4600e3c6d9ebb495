/*
 * A single ModbusFactory, created when the class loads and returned to every caller.
 */
package com.jalnedex.edgehvac.core.server.modbus;

import com.serotonin.modbus4j.ModbusFactory;

/**
 * 全局唯一的 ModbusFactory
 */
public class ModbusFactoryInstance {

    private static final ModbusFactory modbusFactory = new ModbusFactory();

    public static ModbusFactory getInstance() {
        return modbusFactory;
    }
}
