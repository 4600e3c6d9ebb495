/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.exception;

public class IllegalDataAddressException extends Exception {
    public IllegalDataAddressException(int offset) {
        super("no data at address " + offset);
    }
}
