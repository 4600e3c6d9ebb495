package com.jalnedex.edgehvac.core.device;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import standin.HvacDevices;

public class ModbusTcpOperatorTest {

    @Test
    public void readsAndWritesRegistersOfATcpSlave() throws Exception {
        try (HvacDevices devices = new HvacDevices().start()) {
            Device device = Device.of(new ObjectMapper().readTree(new File("stubs/standin/installation/freshair-tcp.json")));
            Map<String, Object> expands = new HashMap<>();
            expands.put("host", "127.0.0.1");
            expands.put("port", HvacDevices.PORT);
            expands.put("slaveId", 2);
            ModbusTcpOperator operator = ModbusTcpOperator.create(ModbusTcpProtocol.of(expands));

            Map<?, ?> values = (Map<?, ?>) operator.batchRead(device, device.getDeviceMetadata().getProperties());
            assertEquals(0, values.get("switch"));
            assertEquals(215, values.get("suAirTemp"));

            PropertyMetadata switchProperty = (PropertyMetadata) device.getPropertyMetadataWithId("switch").get();
            operator.control(device, switchProperty, true);
            assertEquals(1, devices.register(2, 0));
            operator.closeDevice();
        }
    }
}
