/*
 * Supplies a serial Modbus master for one device, built from the protocol's expand map. Any serial
 * setting that is missing falls back to a default.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.server.modbus.ModbusFactoryInstance;
import com.jalnedex.edgehvac.core.server.modbus.MySerialPortWrapper;
import com.serotonin.modbus4j.ModbusMaster;

import java.util.Map;
import java.util.Objects;

/**
 * Modbus RTU 设备：串口为 commPortId + channel，协议扩展 baudRate、dataBits、stopBits、parity、slaveId
 */
public class ModbusRtuOperator extends ModbusOperator {

    private final ModbusRtuProtocol protocol;

    private ModbusRtuOperator(ModbusRtuProtocol protocol) {
        this.protocol = protocol;
    }

    public static ModbusRtuOperator create(ModbusRtuProtocol protocol) {
        return new ModbusRtuOperator(protocol);
    }

    @Override
    public Integer getSlaveId() {
        // Defaults to slave 1; a stored value must be an Integer, because it is cast.
        return (Integer) protocol.getExpands().getOrDefault("slaveId", 1);
    }

    @Override
    protected String getMasterKey() {
        // The port id with the channel appended, where a null channel adds nothing: commPortId
        // "COM3" with no channel gives "COM3". createMaster uses the same string as the serial
        // port id.
        return protocol.getExpands().get("commPortId") + Objects.toString(protocol.getExpands().get("channel"), "");
    }

    @Override
    protected ModbusMaster createMaster() {
        Map<String, Object> expands = protocol.getExpands();
        // The defaults are 9600 baud, 8 data bits, parity 0 and 1 stop bit. The arguments follow
        // the wrapper's field order: baudRate, dataBits, parity, stopBits.
        return ModbusFactoryInstance.getInstance().createRtuMaster(new MySerialPortWrapper(getMasterKey(),
                (Integer) expands.getOrDefault("baudRate", 9600), (Integer) expands.getOrDefault("dataBits", 8),
                (Integer) expands.getOrDefault("parity", 0), (Integer) expands.getOrDefault("stopBits", 1)));
    }
}
