/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;

public class WriteCoilRequest extends ModbusRequest {
    private final boolean value;

    public WriteCoilRequest(int slaveId, int offset, boolean value) {
        super(slaveId, offset);
        this.value = value;
    }

    @Override
    public void execute(AbstractModbusMaster master) throws ModbusException {
        master.writeCoil(slaveId, offset, value);
    }
}
