/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.serotonin.modbus4j.msg.ModbusRequest;

public class ModbusMaster {
    private final AbstractModbusMaster master;

    ModbusMaster(AbstractModbusMaster master) {
        this.master = master;
    }

    public void init() throws ModbusInitException {
        try {
            master.connect();
        } catch (Exception e) {
            throw new ModbusInitException(e);
        }
    }

    public void destroy() {
        master.disconnect();
    }

    /**
     * This returns nothing, whereas modbus4j's send hands back the slave's response.
     */
    public void send(ModbusRequest request) throws ModbusTransportException {
        try {
            request.execute(master);
        } catch (Exception e) {
            throw new ModbusTransportException(e);
        }
    }

    /**
     * Each locator becomes its own read request, in insertion order, where modbus4j packs
     * neighbouring locators into shared requests.
     */
    public <K> BatchResults<K> send(BatchRead<K> batch) throws ModbusTransportException {
        BatchResults<K> results = new BatchResults<>();
        try {
            for (java.util.Map.Entry<K, BaseLocator> e : batch.locators.entrySet()) {
                BaseLocator l = e.getValue();
                switch (l.getRange()) {
                    case 1:
                        results.values.put(e.getKey(), master.readCoils(l.getSlaveId(), l.getOffset(), 1).getBit(0));
                        break;
                    case 2:
                        results.values.put(e.getKey(), master.readInputDiscretes(l.getSlaveId(), l.getOffset(), 1).getBit(0));
                        break;
                    default:
                        InputRegister[] read = l.getRange() == 3
                                ? master.readMultipleRegisters(l.getSlaveId(), l.getOffset(), l.getRegisterCount())
                                : master.readInputRegisters(l.getSlaveId(), l.getOffset(), l.getRegisterCount());
                        int[] words = new int[read.length];
                        for (int i = 0; i < read.length; i++) {
                            words[i] = read[i].getValue();
                        }
                        results.values.put(e.getKey(), l.decode(words));
                }
            }
        } catch (Exception e) {
            throw new ModbusTransportException(e);
        }
        return results;
    }
}
