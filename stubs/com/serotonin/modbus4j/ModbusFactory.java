/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.serial.SerialPortWrapper;

public class ModbusFactory {

    public ModbusMaster createTcpMaster(IpParameters params, boolean keepAlive) {
        // The timeout is fixed at 3000 ms, where modbus4j masters default to 500 ms.
        return new ModbusMaster(new ModbusTCPMaster(params.getHost(), params.getPort(), 3000, !keepAlive));
    }

    public ModbusMaster createRtuMaster(SerialPortWrapper wrapper) {
        return new ModbusMaster(new ModbusSerialMaster(serialParameters(wrapper)));
    }

    public ModbusSlaveSet createRtuSlave(SerialPortWrapper wrapper) {
        return new ModbusSlaveSet() {
            @Override
            protected ModbusSlave createSlave() throws com.ghgande.j2mod.modbus.ModbusException {
                return ModbusSlaveFactory.createSerialSlave(serialParameters(wrapper));
            }
        };
    }

    /**
     * Only port settings are read from the wrapper; its own open and streams go unused, unlike in
     * modbus4j.
     */
    private static SerialParameters serialParameters(SerialPortWrapper wrapper) {
        SerialParameters params = new SerialParameters();
        params.setPortName(wrapper.getCommPortId());
        params.setBaudRate(wrapper.getBaudRate());
        params.setDatabits(wrapper.getDataBits());
        params.setStopbits(wrapper.getStopBits());
        params.setParity(wrapper.getParity());
        params.setEncoding("rtu");
        return params;
    }
}
