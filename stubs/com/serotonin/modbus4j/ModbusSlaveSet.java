/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.serotonin.modbus4j.exception.ModbusInitException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ModbusSlaveSet {
    private final Map<Integer, BasicProcessImage> processImages = new ConcurrentHashMap<>();
    private ModbusSlave slave;

    protected abstract ModbusSlave createSlave() throws ModbusException;

    /**
     * Images added after start reach no running slave until start is called again, unlike
     * modbus4j.
     */
    public void addProcessImage(BasicProcessImage processImage) {
        processImages.put(processImage.getUnitID(), processImage);
    }

    public void removeProcessImage(int slaveId) {
        processImages.remove(slaveId);
        if (slave != null) {
            slave.removeProcessImage(slaveId);
        }
    }

    public void start() throws ModbusInitException {
        try {
            slave = createSlave();
            processImages.forEach(slave::addProcessImage);
            slave.open();
        } catch (ModbusException e) {
            throw new ModbusInitException(e);
        }
    }

    public void stop() {
        if (slave != null) {
            ModbusSlaveFactory.close(slave);
        }
    }
}
