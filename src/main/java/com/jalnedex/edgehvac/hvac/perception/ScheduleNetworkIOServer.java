/*
 * Process-wide registry that groups network devices into polling tasks, one task per connection
 * key derived from protocol expand fields. Adding a device computes the key, lazily creates and
 * opens a NetworkIOTask on the shared scheduled pool, then hands the device to it. Commands
 * arriving through the event bus are routed to the task with the same key. Device and command keys
 * must be derived the same way, or commands find no task and are dropped. Tasks outlive their
 * devices until removeTask stops and unregisters them.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.CommonCommand;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.Protocol;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.YYUdpProtocol;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduleNetworkIOServer implements IOServer {
    /**
     * Volatile so the double-checked locking in getInstance does not hand another thread a
     * half-built instance.
     */
    private static volatile ScheduleNetworkIOServer instance;
    /**
     * One five-thread scheduled pool shared by every task this server creates; each task receives
     * it through setService.
     */
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(5);
    /**
     * Maps a connection key to its task; the concurrent map gives addTask an atomic
     * computeIfAbsent.
     */
    private final Map<String, ExecuteIOTask> taskMap = new ConcurrentHashMap<>();

    private ScheduleNetworkIOServer() {
    }

    public static ScheduleNetworkIOServer getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two racing callers from each constructing one.
        if (instance == null) {
            synchronized (ScheduleNetworkIOServer.class) {
                if (instance == null) {
                    instance = new ScheduleNetworkIOServer();
                }
            }
        }
        return instance;
    }

    //添加设备，根据协议，动态生成采集服务（自动打开采集服务）
    @Override
    public ScheduleNetworkIOServer addDevice(Device device) {
        if (device == null) {
            return this;
        }
        //根据协议动态添加连接
        device.getProtocol().ifPresent(protocol -> {
            // Stays null unless one of the five protocol checks below matches; each builds the key
            // by plain string concatenation, e.g. Modbus TCP host "plc-a" with port 502 gives
            // "plc-a502".
            String lookupKey = null;
            if (protocol instanceof ModbusTcpProtocol) {
                String host = (String) protocol.getExpands().get("host");
                Integer port = (Integer) protocol.getExpands().get("port");
                lookupKey = host + port;
            }
            //tuya
            if (protocol instanceof TuyaHttpProtocol) {
                String clientId = (String) protocol.getExpands().get("clientId");
                String secret = (String) protocol.getExpands().get("secret");
                lookupKey = clientId + secret;
            }
            //tesla-带拼接token+carId来唯一定位任务
            if (protocol instanceof TeslaHttpProtocol) {
                String token = (String) protocol.getExpands().get("token");
                String carId = (String) protocol.getExpands().get("carId");
                lookupKey = token + carId;
            }
            if (protocol instanceof MIPYUdpProtocol) {
                String ip = (String) protocol.getExpands().get("ip");
                lookupKey = ip;
            }
            if (protocol instanceof YYUdpProtocol) {
                String gwSn = (String) protocol.getExpands().get("gwSn");
                lookupKey = gwSn;
            }
            // Devices on any other protocol, or with no protocol, are ignored without error.
            if (lookupKey == null) {
                return;
            }
            ExecuteIOTask io = taskMap.get(lookupKey);
            if (io != null) {
                io.addDevice(device);
            } else {
                // No task yet: create and open one under this key, then recurse so the second pass
                // finds it and attaches the device.
                addTask(lookupKey);
                addDevice(device);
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
        // A device id may sit in more than one task, and each task holding it drops it; tasks
        // themselves stay in the map even when left empty.
        taskMap.values().stream()
                .filter(executeIOTask -> executeIOTask.getDevices().get(deviceId) != null)
                .forEach(executeIOTask -> executeIOTask.removeDevice(deviceId));
    }

    @Override
    public ScheduleNetworkIOServer addDevices(List<Device> devices) {
        // A null list is ignored, and addDevice skips null elements.
        if (devices == null) {
            return this;
        }
        devices.forEach(this::addDevice);
        return this;
    }

    //添加命令
    @Subscribe
    public ScheduleNetworkIOServer addCommand(CommonCommand command) {
        //根据协议
        Protocol protocol = command.getProtocol();
        // Invoked by the event bus for each CommonCommand; the key is built exactly as in
        // addDevice, and a command whose key matches no task is dropped silently.
        if (protocol instanceof ModbusTcpProtocol) {
            ModbusTcpProtocol modbusProtocol = (ModbusTcpProtocol) protocol;
            String host = (String) modbusProtocol.getExpands().get("host");
            Integer port = (Integer) modbusProtocol.getExpands().get("port");
            ExecuteIOTask io = taskMap.get(host + port);
            if (io != null) {
                io.addCommand(command);
            }
        }
        //tuya进一步定位
        if (protocol instanceof TuyaHttpProtocol) {
            TuyaHttpProtocol tuyaProtocol = (TuyaHttpProtocol) protocol;
            String clientId = (String) tuyaProtocol.getExpands().get("clientId");
            String secret = (String) tuyaProtocol.getExpands().get("secret");
            ExecuteIOTask io = taskMap.get(clientId + secret);
            if (io != null) {
                io.addCommand(command);
            }
        }
        //tesla
        if (protocol instanceof TeslaHttpProtocol) {
            TeslaHttpProtocol teslaProtocol = (TeslaHttpProtocol) protocol;
            String token = (String) teslaProtocol.getExpands().get("token");
            String carId = (String) teslaProtocol.getExpands().get("carId");
            ExecuteIOTask io = taskMap.get(token + carId);
            if (io != null) {
                io.addCommand(command);
            }
        }
        if (protocol instanceof MIPYUdpProtocol) {
            MIPYUdpProtocol mipyUdpProtocol = (MIPYUdpProtocol) protocol;
            String ip = (String) mipyUdpProtocol.getExpands().get("ip");
            ExecuteIOTask io = taskMap.get(ip);
            if (io != null) {
                io.addCommand(command);
            }
        }
        if (protocol instanceof YYUdpProtocol) {
            YYUdpProtocol yyUdpProtocol = (YYUdpProtocol) protocol;
            String gwSn = (String) yyUdpProtocol.getExpands().get("gwSn");
            ExecuteIOTask io = taskMap.get(gwSn);
            if (io != null) {
                io.addCommand(command);
            }
        }
        return this;
    }

    //根据网络连接标识添加连接任务-打开状态
    private void addTask(String mark) {
        // computeIfAbsent runs the factory at most once per key, so racing adds share one task;
        // the task gets the shared pool and its mark and is opened before it is stored.
        taskMap.computeIfAbsent(mark, m -> new NetworkIOTask().setService(service).setMark(m).open());
    }

    //根据网络连接标识移除连接任务-停止状态
    public ScheduleNetworkIOServer removeTask(String mark) {
        // Stops the task before unregistering it; an unknown mark does nothing.
        ExecuteIOTask io = taskMap.get(mark);
        if (io != null) {
            io.stop();
            taskMap.remove(mark);
        }
        return this;
    }
}
