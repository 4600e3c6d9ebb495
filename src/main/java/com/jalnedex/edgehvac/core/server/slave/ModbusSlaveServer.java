/*
 * Runs a Modbus slave over either a serial RTU port or TCP, holding its coils, inputs and
 * registers in one in-memory process image. The static of() factories build the underlying slave.
 * open() creates the image for slaveId and attaches it, and start() begins serving. The setters
 * and the getter need open() first, because processImage stays null until then. Writes from a
 * master to coils or holding registers reach a listener that logs them and forwards them to the
 * optional SlaveCallback. close() detaches and stops the slave and clears both fields, so a closed
 * instance cannot be opened again.
 */
package com.jalnedex.edgehvac.core.server.slave;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.server.modbus.ModbusFactoryInstance;
import com.jalnedex.edgehvac.core.server.modbus.MySerialPortWrapper;
import com.serotonin.modbus4j.BasicProcessImage;
import com.serotonin.modbus4j.ModbusSlaveSet;
import com.serotonin.modbus4j.ProcessImageListener;
import com.serotonin.modbus4j.exception.IllegalDataAddressException;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.ip.tcp.TcpSlave;

import java.util.Objects;

public class ModbusSlaveServer {
	private ModbusSlaveSet slave = null;
	private BasicProcessImage processImage = null;
	private int slaveId = 1;
	/**
	 * Optional; while it is null, master writes are only logged.
	 */
	private SlaveCallback callback = null;

	public static ModbusSlaveServer of(String commPort, Integer baudRate, Integer dataBits, Integer stopBits, Integer parity, Integer slaveId) throws ModbusInitException {
		ModbusSlaveServer modbusSlaveServer = new ModbusSlaveServer();
		modbusSlaveServer.createRtuSlave(commPort, baudRate, dataBits, stopBits, parity, slaveId);
		return modbusSlaveServer;
	}

	public static ModbusSlaveServer of(Integer port, Integer slaveId) throws ModbusInitException {
		ModbusSlaveServer modbusSlaveServer = new ModbusSlaveServer();
		modbusSlaveServer.createTcpSlave(port, slaveId);
		return modbusSlaveServer;
	}

	public ModbusSlaveServer setSlaveCallback(SlaveCallback callback) {
		this.callback = callback;
		return this;
	}

	public void open() {
		// The null check means repeated open() calls attach only one image.
		if (processImage == null) {
			processImage = new BasicProcessImage(slaveId);
			// Once this is set, reads of addresses that were never written return 0x8000 instead
			// of failing with an illegal-address error.
			processImage.setInvalidAddressValue((short) 0x8000);
			processImage.addListener(new BasicProcessImageListener(this));
			slave.addProcessImage(processImage);
		}
	}

	public void start() throws ModbusInitException {
		slave.start();
	}

	public void close() {
		if (slave != null) {
			// The image is removed by the same slaveId it was created with in open().
			slave.removeProcessImage(slaveId);
			slave.stop();
			processImage = null;
			slave = null;
		}
	}

	private void createRtuSlave(String commPort, Integer baudRate, Integer dataBits, Integer stopBits, Integer parity, Integer slaveId) {
		// The wrapper takes parity before stopBits, so these two arrive in a different order from
		// the one of() uses.
		MySerialPortWrapper wrapper = new MySerialPortWrapper(commPort, baudRate, dataBits, parity, stopBits);
		this.slaveId = slaveId;
		slave = ModbusFactoryInstance.getInstance().createRtuSlave(wrapper);
	}

	private void createTcpSlave(Integer port, Integer slaveId) {
		this.slaveId = slaveId;
		// false selects plain Modbus TCP framing rather than encapsulated RTU frames.
		slave = new TcpSlave(port, false);
	}

	public void setCoil(int offset, boolean value) {
		processImage.setCoil(offset, value);
	}

	public void setInput(int offset, boolean value) {
		processImage.setInput(offset, value);
	}

	/**
	 * 写保持寄存器
	 *
	 * @param offset 地址
	 * @param value  数据
	 */
	public void setHoldingRegister(int offset, short value) {
		processImage.setHoldingRegister(offset, value);
	}

	/**
	 * 读保持寄存器
	 *
	 * @param offset 地址
	 */
	public short getHoldingRegister(int offset) throws IllegalDataAddressException {
		return processImage.getHoldingRegister(offset);
	}

	/**
	 * 写输入寄存器
	 *
	 * @param offset 地址
	 */
	public void setInputRegister(int offset, short value) {
		processImage.setInputRegister(offset, value);
	}

	/**
	 * Only coil and holding register writes are forwarded; discrete inputs and input registers are
	 * changed only through this class's setters.
	 */
	static class BasicProcessImageListener implements ProcessImageListener {
		private final ModbusSlaveServer server;

		public BasicProcessImageListener(ModbusSlaveServer server) {
			this.server = server;
		}

		@Override
		public void coilWrite(int offset, boolean oldValue, boolean newValue) {
			XLog.i("coilWrite offset->" + offset + " oldValue->" + oldValue + " newValue->" + newValue);
			if (!Objects.isNull(server.callback))
				server.callback.onRecCoilWriteMessage(offset, oldValue, newValue);
		}

		@Override
		public void holdingRegisterWrite(int offset, short oldValue, short newValue) {
			XLog.i("holdingRegisterWrite offset->" + offset + " oldValue->" + oldValue + " newValue->" + newValue);
			if (!Objects.isNull(server.callback))
				server.callback.onRecHoldingRegisterWriteMessage(offset, oldValue, newValue);
		}
	}
}
