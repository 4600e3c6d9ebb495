/*
 * Immutable serial settings. The constructor Lombok generates takes them in field order:
 * commPortId, baudRate, dataBits, parity, stopBits.
 */
package com.jalnedex.edgehvac.core.server.modbus;

import com.serotonin.modbus4j.serial.SerialPortWrapper;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 串口参数
 */
@Getter
@AllArgsConstructor
public class MySerialPortWrapper implements SerialPortWrapper {
    private final String commPortId;
    private final int baudRate;
    private final int dataBits;
    private final int parity;
    private final int stopBits;
}
