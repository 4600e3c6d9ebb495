/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.ip.tcp;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.serotonin.modbus4j.ModbusSlaveSet;

public class TcpSlave extends ModbusSlaveSet {
    private final int port;
    private final boolean encapsulated;

    public TcpSlave(int port, boolean encapsulated) {
        this.port = port;
        this.encapsulated = encapsulated;
    }

    @Override
    protected ModbusSlave createSlave() throws ModbusException {
        return ModbusSlaveFactory.createTCPSlave(port, 5, encapsulated);
    }
}
