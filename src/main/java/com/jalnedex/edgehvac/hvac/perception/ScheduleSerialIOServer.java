/*
 * Process-wide registry for serial Modbus RTU devices, keyed by the comm port id concatenated with
 * the channel, e.g. "COM1" and 2 give "COM12". Adding a device opens a SerialIOTask for its key on
 * first use, on a shared five-thread scheduled pool, and attaches the device. Commands from the
 * event bus go to the task with the same key. Tasks keep running until removeCommport stops them.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.CommonCommand;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduleSerialIOServer implements IOServer {
    /**
     * Volatile backing for the double-checked singleton in getInstance.
     */
    private static volatile ScheduleSerialIOServer instance;
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(5);
    private final Map<String, ExecuteIOTask> taskMap = new ConcurrentHashMap<>();

    private ScheduleSerialIOServer() {
    }

    /**
     * Double-checked locking: lock only while the instance is missing, and re-check inside the
     * lock so a single instance is built.
     */
    public static ScheduleSerialIOServer getInstance() {
        if (instance == null) {
            synchronized (ScheduleSerialIOServer.class) {
                if (instance == null) {
                    instance = new ScheduleSerialIOServer();
                }
            }
        }
        return instance;
    }

    //添加设备，根据协议，动态生成采集服务（自动打开采集服务）
    @Override
    public ScheduleSerialIOServer addDevice(Device device) {
        if (device == null) {
            return this;
        }
        //根据协议动态添加连接
        device.getProtocol().ifPresent(protocol -> {
            // Only Modbus RTU devices are handled; every other protocol is ignored.
            if (protocol instanceof ModbusRtuProtocol) {
                String commPortId = (String) protocol.getExpands().get("commPortId");
                Integer channel = (Integer) protocol.getExpands().get("channel");
                ExecuteIOTask task = taskMap.get(commPortId + channel);
                if (task != null) {
                    task.addDevice(device);
                } else {
                    // Create and open the task, then recurse so the lookup succeeds and the device
                    // is attached.
                    addCommport(commPortId, channel);
                    addDevice(device);
                }
            }
        });
        return this;
    }

    //移除设备
    @Override
    public void removeDevice(String deviceId) {
        if (deviceId == null) {
            return;
        }
        // Removes the device from every task that holds it; emptied tasks keep running.
        taskMap.values().stream()
                .filter(serialIOTask -> serialIOTask.getDevices().get(deviceId) != null)
                .forEach(serialIOTask -> serialIOTask.removeDevice(deviceId));
    }

    @Override
    public ScheduleSerialIOServer addDevices(List<Device> devices) {
        if (devices == null) {
            return this;
        }
        devices.forEach(this::addDevice);
        return this;
    }

    //添加命令
    @Subscribe
    public ScheduleSerialIOServer addCommand(CommonCommand command) {
        //根据协议
        Protocol protocol = command.getProtocol();
        // A command for a port and channel with no open task is dropped.
        if (protocol instanceof ModbusRtuProtocol) {
            ModbusRtuProtocol modbusRtuProtocol = (ModbusRtuProtocol) protocol;
            String commPortId = (String) modbusRtuProtocol.getExpands().get("commPortId");
            Integer channel = (Integer) modbusRtuProtocol.getExpands().get("channel");
            ExecuteIOTask task = taskMap.get(commPortId + channel);
            if (task != null) {
                task.addCommand(command);
            }
        }
        return this;
    }

    //根据串口标识添加连接任务-打开状态
    private void addCommport(String commportid, Integer channel) {
        // An existing task for this key is left as is; otherwise a new one is opened and stored,
        // using the same concatenated key as its mark.
        ExecuteIOTask io = taskMap.get(commportid + channel);
        if (io == null) {
            taskMap.put(commportid + channel, new SerialIOTask().setService(service).setMark(commportid + channel).open());
        }
    }

    //根据串口标识移除连接任务-停止状态
    public ScheduleSerialIOServer removeCommport(String commportid, Integer channel) {
        // Stops the task, then unregisters it; unknown port and channel pairs are ignored.
        ExecuteIOTask io = taskMap.get(commportid + channel);
        if (io != null) {
            io.stop();
            taskMap.remove(commportid + channel);
        }
        return this;
    }
}
