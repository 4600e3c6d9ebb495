/* Stand-in for the HVAC devices of the sample installation (devices can't be had here): one Modbus TCP device on
 * loopback (a j2mod slave) answering for each device of installation/product.json by its slaveId, with the holding
 * registers that its model in installation/ addresses; the registers keep what is written to them. The same units
 * also answer as Modbus RTU devices on a serial line (serveRtu), e.g. one end of a socat pseudo-terminal pair. */
package standin;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class HvacDevices implements AutoCloseable {
    /** the port that installation/product.json gives its devices */
    public static final int PORT = 15020;
    private final Map<Integer, SimpleProcessImage> units = new LinkedHashMap<>();
    private ModbusSlave slave;

    public HvacDevices() {
        // heat pump (heatpump-tcp): off, cooling, supply 18.2 °C, return 19.5 °C, outside 12.5 °C, targets 7/45/12/40 °C
        unit(1, 0, 1, 182, 195, 125, 7, 45, 12, 40);
        // fresh-air unit (freshair-tcp): off, supply 21.5 °C 48 %, fresh air 12.5 °C, low fan, target 20.0 °C 50 %, valves and switches off
        unit(2, 0, 215, 480, 125, 1, 200, 50, 0, 0, 0, 0, 0, 0, 0);
        // air-quality sensor (airquality-tcp): 22.5 °C, 45 %, PM2.5 12, CO2 620 ppm, TVOC level 1, 0.05 mg/m³
        unit(3, 225, 450, 12, 620, 1, 5);
        // heat exchanger (hex-tcp): off, supply 18.0 °C, return 20.0 °C, pump off, three-way valve 0 % and closed
        unit(4, 0, 180, 200, 0, 0, 0);
        // hot-water heater (hotwater-tcp): off, 48.0 °C
        unit(5, 0, 480);
        // spray (spray-tcp): off
        unit(6, 0);
        // electricity meter (elec-tcp): 1234.5 kWh
        unit(7, 12345);
        // living room 客厅 (room-tcp): off, cooling, set 26.0 °C, 22.5 °C, 45 %, low fan, fan coil off, board 20.0 °C, dehumidifier off
        unit(11, 0, 1, 260, 225, 450, 1, 0, 200, 0);
        // main bedroom 主卧 (room-tcp): off, cooling, set 24.0 °C, 23.8 °C, 52 %, low fan, fan coil off, board 20.0 °C, dehumidifier off
        unit(12, 0, 1, 240, 238, 520, 1, 0, 200, 0);
    }

    private void unit(int slaveId, int... registers) {
        SimpleProcessImage image = new SimpleProcessImage(slaveId);
        for (int value : registers) {
            image.addRegister(new SimpleRegister(value));
        }
        units.put(slaveId, image);
    }

    public HvacDevices start() throws Exception {
        slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), PORT, 5, false);
        units.forEach(slave::addProcessImage);
        slave.open();
        return this;
    }

    public HvacDevices serveRtu(String portName) throws Exception {
        SerialParameters line = new SerialParameters(portName, 9600, 0, 0, 8, 1, 0, false);
        line.setEncoding(Modbus.SERIAL_ENCODING_RTU);
        ModbusSlave rtu = ModbusSlaveFactory.createSerialSlave(line);
        units.forEach(rtu::addProcessImage);
        rtu.open();
        return this;
    }

    public int register(int slaveId, int address) {
        return units.get(slaveId).getRegister(address).getValue();
    }

    /**
     * A value changing on the device, as a sensor's reading does.
     */
    public void setRegister(int slaveId, int address, int value) {
        units.get(slaveId).getRegister(address).setValue(value);
    }

    /**
     * A device that stops answering (unplugged), or answers again.
     */
    public void setAnswering(int slaveId, boolean answering) {
        if (answering) {
            slave.addProcessImage(slaveId, units.get(slaveId));
        } else {
            slave.removeProcessImage(slaveId);
        }
    }

    @Override
    public void close() {
        ModbusSlaveFactory.close(slave);
    }
}
