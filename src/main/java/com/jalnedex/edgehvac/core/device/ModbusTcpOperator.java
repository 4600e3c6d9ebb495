/*
 * Supplies a Modbus TCP master for one device from the protocol's host, port and slaveId expands.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.server.modbus.ModbusFactoryInstance;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.ip.IpParameters;

/**
 * Modbus TCP 设备：协议扩展 host、port、slaveId
 */
public class ModbusTcpOperator extends ModbusOperator {

    private final ModbusTcpProtocol protocol;

    private ModbusTcpOperator(ModbusTcpProtocol protocol) {
        this.protocol = protocol;
    }

    public static ModbusTcpOperator create(ModbusTcpProtocol protocol) {
        return new ModbusTcpOperator(protocol);
    }

    @Override
    public Integer getSlaveId() {
        return (Integer) protocol.getExpands().getOrDefault("slaveId", 1);
    }

    @Override
    protected String getMasterKey() {
        // Host and port joined by a colon: host "plc1" with port 502 gives "plc1:502".
        return protocol.getExpands().get("host") + ":" + protocol.getExpands().get("port");
    }

    @Override
    protected ModbusMaster createMaster() {
        IpParameters params = new IpParameters();
        params.setHost((String) protocol.getExpands().get("host"));
        // Port has no default and must be stored as an Integer, unlike slaveId, which falls back
        // to 1.
        params.setPort((Integer) protocol.getExpands().get("port"));
        // The true argument asks modbus4j to keep the TCP connection open between requests.
        return ModbusFactoryInstance.getInstance().createTcpMaster(params, true);
    }
}
