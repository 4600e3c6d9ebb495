/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.exception;

public class IllegalFunctionException extends ModbusTransportException {
    public IllegalFunctionException(byte functionCode, int slaveId) {
        super("function code not supported: " + functionCode + ", slave " + slaveId);
    }
}
