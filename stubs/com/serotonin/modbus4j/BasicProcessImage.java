/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.procimg.DigitalIn;
import com.ghgande.j2mod.modbus.procimg.DigitalOut;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.serotonin.modbus4j.exception.IllegalDataAddressException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A sparse process image: addresses exist once set; a master's writes reach the listeners. */
public class BasicProcessImage extends SimpleProcessImage {
    private final Map<Integer, Holding> holdingRegisters = new ConcurrentHashMap<>();
    private final Map<Integer, SimpleInputRegister> inputRegisters = new ConcurrentHashMap<>();
    private final Map<Integer, Coil> coils = new ConcurrentHashMap<>();
    private final Map<Integer, SimpleDigitalIn> inputs = new ConcurrentHashMap<>();
    private final List<ProcessImageListener> listeners = new CopyOnWriteArrayList<>();
    private short invalidAddressValue;

    public BasicProcessImage(int slaveId) {
        super(slaveId);
    }

    public void setInvalidAddressValue(short value) {
        invalidAddressValue = value;
    }

    public void addListener(ProcessImageListener listener) {
        listeners.add(listener);
    }

    public void setCoil(int offset, boolean value) {
        coil(offset).store(value);
    }

    public void setInput(int offset, boolean value) {
        inputs.computeIfAbsent(offset, o -> new SimpleDigitalIn()).set(value);
    }

    /**
     * This goes through Holding.setValue, so a local set calls holdingRegisterWrite on every
     * listener, whereas in modbus4j only a master's write reaches listeners.
     */
    public void setHoldingRegister(int offset, short value) {
        holding(offset).setValue(value);
    }

    public short getHoldingRegister(int offset) throws IllegalDataAddressException {
        Holding register = holdingRegisters.get(offset);
        if (register == null) {
            throw new IllegalDataAddressException(offset);
        }
        return register.toShort();
    }

    public void setInputRegister(int offset, short value) {
        inputRegisters.computeIfAbsent(offset, o -> new SimpleInputRegister()).setValue(value);
    }

    private Holding holding(int offset) {
        return holdingRegisters.computeIfAbsent(offset, Holding::new);
    }

    private Coil coil(int offset) {
        return coils.computeIfAbsent(offset, Coil::new);
    }

    /**
     * An unset address is created here holding invalidAddressValue, so a master reads that value
     * instead of modbus4j's illegal-address error, and getHoldingRegister then finds the register.
     */
    @Override
    public Register getRegister(int offset) {
        return holding(offset);
    }

    @Override
    public Register[] getRegisterRange(int offset, int count) {
        Register[] range = new Register[count];
        for (int i = 0; i < count; i++) {
            range[i] = holding(offset + i);
        }
        return range;
    }

    @Override
    public InputRegister[] getInputRegisterRange(int offset, int count) {
        InputRegister[] range = new InputRegister[count];
        for (int i = 0; i < count; i++) {
            InputRegister register = inputRegisters.get(offset + i);
            range[i] = register != null ? register : new SimpleInputRegister(invalidAddressValue);
        }
        return range;
    }

    @Override
    public DigitalOut getDigitalOut(int offset) {
        return coil(offset);
    }

    @Override
    public DigitalOut[] getDigitalOutRange(int offset, int count) {
        DigitalOut[] range = new DigitalOut[count];
        for (int i = 0; i < count; i++) {
            range[i] = coil(offset + i);
        }
        return range;
    }

    @Override
    public DigitalIn[] getDigitalInRange(int offset, int count) {
        DigitalIn[] range = new DigitalIn[count];
        for (int i = 0; i < count; i++) {
            // Unset inputs read as false instead of raising modbus4j's illegal-address error.
            range[i] = inputs.getOrDefault(offset + i, new SimpleDigitalIn());
        }
        return range;
    }

    private class Holding extends SimpleRegister {
        private final int offset;

        Holding(int offset) {
            super(invalidAddressValue & 0xffff);
            this.offset = offset;
        }

        @Override
        public synchronized void setValue(int value) {
            short old = toShort();
            super.setValue(value);
            listeners.forEach(l -> l.holdingRegisterWrite(offset, old, toShort()));
        }

        @Override
        public synchronized void setValue(byte[] bytes) {
            setValue(((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
        }
    }

    private class Coil extends SimpleDigitalOut {
        private final int offset;

        Coil(int offset) {
            this.offset = offset;
        }

        void store(boolean value) {
            set = value;
        }

        @Override
        public void set(boolean value) {
            boolean old = set;
            set = value;
            listeners.forEach(l -> l.coilWrite(offset, old, value));
        }
    }
}
