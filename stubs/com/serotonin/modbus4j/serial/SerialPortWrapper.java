/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.serial;

public interface SerialPortWrapper {
    String getCommPortId();

    int getBaudRate();

    int getDataBits();

    int getStopBits();

    int getParity();
}
