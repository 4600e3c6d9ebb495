/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j;

public interface ProcessImageListener {
    void coilWrite(int offset, boolean oldValue, boolean newValue);

    void holdingRegisterWrite(int offset, short oldValue, short newValue);
}
