/*
 * Tests ModbusTcpOperator against a local Modbus TCP slave, HvacDevices, using the fresh-air
 * device defined in its installation JSON. Each test starts its own HvacDevices in
 * try-with-resources and builds the operator for slave 2 on 127.0.0.1. It then reads or writes
 * through the operator and checks the slave's registers with register and setRegister. retyped
 * rewrites a property's register address, register count and read type in place, on a Device that
 * the test has just parsed from the file, so each test starts from the file's metadata.
 */
package com.jalnedex.edgehvac.core.device;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.HvacDevices;

public class ModbusTcpOperatorTest {

    @Test
    public void readsAndWritesRegistersOfATcpSlave() throws Exception {
        // try-with-resources closes the slave even when an assertion fails.
        try (HvacDevices devices = new HvacDevices().start()) {
            Device device = Device.of(new ObjectMapper().readTree(new File("stubs/standin/installation/freshair-tcp.json")));
            ModbusTcpOperator operator = freshAirUnit();

            // batchRead returns a map from property id to decoded value, taken from the slave's
            // initial registers: switch 0, suAirTemp 215.
            Map<?, ?> values = (Map<?, ?>) operator.batchRead(device, device.getDeviceMetadata().getProperties());
            assertEquals(0, values.get("switch"));
            assertEquals(215, values.get("suAirTemp"));

            PropertyMetadata switchProperty = (PropertyMetadata) device.getPropertyMetadataWithId("switch").get();
            operator.control(device, switchProperty, true);
            // Writing true to switch stores 1 in register 0 of slave 2, the slave id that
            // freshAirUnit configured.
            assertEquals(1, devices.register(2, 0));
            operator.closeDevice();
        }
    }

    @Test
    public void decodesSignedAndEightByteIntegersAndBitArrays() throws Exception {
        try (HvacDevices devices = new HvacDevices().start()) {
            Device device = Device.of(new ObjectMapper().readTree(new File("stubs/standin/installation/freshair-tcp.json")));
            ModbusTcpOperator operator = freshAirUnit();
            // -200 in two registers, signed since its minimum is below zero; 2^32 + 5 in four; the bits 101 in one
            PropertyMetadata signed = retyped(device, "suAirTemp", 1, 2);
            PropertyMetadata wide = retyped(device, "suAirTarTemp", 5, 4);
            wide.getExpands().put("symbol", false);
            // Registers 1 and 2 hold 0xffff and 0xff38. Read high word first, they form the 32-bit
            // value 0xffffff38, which is -200 in two's complement.
            devices.setRegister(2, 1, 0xffff);
            devices.setRegister(2, 2, 0xff38);
            // Registers 5 to 8 hold 0, 1, 0, 5. Read high word first, that is 1 × 2^32 + 5 =
            // 4294967301.
            devices.setRegister(2, 5, 0);
            devices.setRegister(2, 6, 1);
            devices.setRegister(2, 7, 0);
            devices.setRegister(2, 8, 5);
            // frAirTemp is not retyped, and its register 3 gets 5, binary 101.
            devices.setRegister(2, 3, 5);

            Map<?, ?> values = (Map<?, ?>) operator.batchRead(device, Arrays.asList(signed, wide, (PropertyMetadata) device.getPropertyMetadataWithId("frAirTemp").get()));
            assertEquals(-200L, ((Number) values.get("suAirTemp")).longValue());
            assertEquals(4294967301L, ((Number) values.get("suAirTarTemp")).longValue());
            ArrayType bits = ArrayType.of(new ObjectMapper().readTree("{\"elementType\":{\"type\":\"boolean\",\"trueText\":\"开\",\"trueValue\":\"1\",\"falseText\":\"关\",\"falseValue\":\"0\"}}"));
            // The boolean-element array type turns the raw value 5 into true, false, true.
            assertEquals(Arrays.asList(true, false, true), bits.convert(null, null, values.get("frAirTemp")));
            operator.closeDevice();
        }
    }

    @Test
    public void writesAnIntegerOverFourRegistersHighWordFirst() throws Exception {
        try (HvacDevices devices = new HvacDevices().start()) {
            Device device = Device.of(new ObjectMapper().readTree(new File("stubs/standin/installation/freshair-tcp.json")));
            ModbusTcpOperator operator = freshAirUnit();
            PropertyMetadata wide = retyped(device, "suAirTarTemp", 5, 4);
            // 16 is the Modbus function code for writing multiple registers.
            wide.getExpands().put("writeFlag", 16);
            operator.control(device, wide, 5);
            // Written as 5 over four registers high word first, the value leaves 0 in registers 5
            // to 7 and 5 in register 8.
            assertEquals(Arrays.asList(0, 0, 0, 5), Arrays.asList(devices.register(2, 5), devices.register(2, 6), devices.register(2, 7), devices.register(2, 8)));
            operator.closeDevice();
        }
    }

    /**
     * Builds the operator for slave 2 at HvacDevices.PORT on the loopback address;
     * devices.register(2, …) reads this slave's registers.
     */
    private static ModbusTcpOperator freshAirUnit() {
        Map<String, Object> expands = new HashMap<>();
        expands.put("host", "127.0.0.1");
        expands.put("port", HvacDevices.PORT);
        expands.put("slaveId", 2);
        return ModbusTcpOperator.create(ModbusTcpProtocol.of(expands));
    }

    /**
     * Mutates the property's own expands and returns the same object, so the operator reads that
     * many registers from the given address as an integer.
     */
    private static PropertyMetadata retyped(Device device, String id, int address, int registers) {
        PropertyMetadata property = (PropertyMetadata) device.getPropertyMetadataWithId(id).get();
        property.getExpands().put("registerAddress", address);
        property.getExpands().put("registerNumber", registers);
        property.getExpands().put("readType", "int");
        return property;
    }
}
