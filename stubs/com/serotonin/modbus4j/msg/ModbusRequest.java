/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;

public abstract class ModbusRequest {
    protected final int slaveId;
    protected final int offset;

    protected ModbusRequest(int slaveId, int offset) {
        this.slaveId = slaveId;
        this.offset = offset;
    }

    /** Sends this write through a connected j2mod master. */
    public abstract void execute(AbstractModbusMaster master) throws ModbusException;
}
