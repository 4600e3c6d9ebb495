/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class WriteRegisterRequest extends ModbusRequest {
    private final int value;

    public WriteRegisterRequest(int slaveId, int offset, int value) {
        super(slaveId, offset);
        this.value = value;
    }

    @Override
    public void execute(AbstractModbusMaster master) throws ModbusException {
        master.writeSingleRegister(slaveId, offset, new SimpleRegister(value & 0xffff));
    }
}
