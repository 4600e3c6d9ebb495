/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.util.BitVector;

public class WriteCoilsRequest extends ModbusRequest {
    private final boolean[] values;

    public WriteCoilsRequest(int slaveId, int offset, boolean[] values) {
        super(slaveId, offset);
        this.values = values;
    }

    @Override
    public void execute(AbstractModbusMaster master) throws ModbusException {
        BitVector bits = new BitVector(values.length);
        for (int i = 0; i < values.length; i++) {
            bits.setBit(i, values[i]);
        }
        master.writeMultipleCoils(slaveId, offset, bits);
    }
}
