package com.jalnedex.edgehvac.core.device;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

public class ModbusTcpOperatorTest {

    @Test
    public void readsAndWritesRegistersOfATcpSlave() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SimpleProcessImage image = new SimpleProcessImage(1);
        image.addRegister(new SimpleRegister(0));
        image.addRegister(new SimpleRegister(225));
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(port, 2);
        slave.addProcessImage(1, image);
        slave.open();
        try {
            Device device = Device.of(new ObjectMapper().readTree(getClass().getResource("/engine/freshair-tcp.json")));
            Map<String, Object> expands = new HashMap<>();
            expands.put("host", "127.0.0.1");
            expands.put("port", port);
            ModbusTcpOperator operator = ModbusTcpOperator.create(ModbusTcpProtocol.of(expands));

            Map<?, ?> values = (Map<?, ?>) operator.batchRead(device, device.getDeviceMetadata().getProperties());
            assertEquals(0, values.get("switch"));
            assertEquals(225, values.get("suAirTemp"));

            PropertyMetadata switchProperty = (PropertyMetadata) device.getPropertyMetadataWithId("switch").get();
            operator.control(device, switchProperty, true);
            assertEquals(1, image.getRegister(0).getValue());
            operator.closeDevice();
        } finally {
            slave.close();
        }
    }
}
