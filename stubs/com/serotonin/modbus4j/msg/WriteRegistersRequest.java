/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class WriteRegistersRequest extends ModbusRequest {
    private final short[] values;

    public WriteRegistersRequest(int slaveId, int offset, short[] values) {
        super(slaveId, offset);
        this.values = values;
    }

    @Override
    public void execute(AbstractModbusMaster master) throws ModbusException {
        Register[] registers = new Register[values.length];
        for (int i = 0; i < values.length; i++) {
            registers[i] = new SimpleRegister(values[i] & 0xffff);
        }
        master.writeMultipleRegisters(slaveId, offset, registers);
    }
}
