/*
 * Exposes system state, outdoor weather and per-device readings as Modbus holding registers on a
 * serial (RTU) slave, a TCP slave or both, and turns register writes from a Modbus master back
 * into system and device commands. open() reads the slave configuration file, creates and opens
 * the servers, then on a pool thread fills every register through initDeviceData before starting
 * each server. initDeviceData also builds the device-id to base-address map that
 * syncDeviceInfoToSlave and the write handler both depend on. The three @Subscribe methods keep
 * registers current as state messages, weather info and device updates arrive, while the
 * SlaveCallback methods receive the master's writes. After close() nulls both servers, every
 * register write is skipped by its null check.
 */
package com.jalnedex.edgehvac.hvac.business.slave;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.core.server.slave.ModbusSlaveServer;
import com.jalnedex.edgehvac.core.server.slave.SlaveCallback;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.others.OthersManage;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;
import com.serotonin.modbus4j.exception.ModbusInitException;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as the write callback for both servers it creates, so writes from the serial master and
 * the TCP master reach the same handler and update the same shared system data.
 */
public class SlaveManage implements SlaveCallback {
    /**
     * 单例模式
     */
    private volatile static SlaveManage instance;
    /**
     * Maps a device id to the base register of its block: air-quality devices get 100, 110, 120
     * and so on, and temperature/humidity sensors get 4000, 4100, 4200 and so on. Only
     * initDeviceData fills it. syncDeviceInfoToSlave ignores any device that has no entry, and
     * writes above 4000 search it to find the target device.
     */
    private final Map<String, Integer> devicesMap = new ConcurrentHashMap<>();
    /**
     * Serial slave, null unless the configuration file has an "rtu" section. Every register write
     * tests it for null, so writes made before open() or after close() are skipped.
     */
    private ModbusSlaveServer rtuSlaveServer = null;
    /**
     * TCP slave, null unless the configuration file has a "tcp" section. It follows the same
     * null-check rule as the serial server.
     */
    private ModbusSlaveServer tcpSlaveServer = null;
    /**
     * Icon table filled by the constructor. A device icon is matched to an entry by filename
     * suffix, and the entry's id goes into register base+88 of the sensor's block.
     */
    private final List<IconInfo> iconsArr = new ArrayList<>();
    /**
     * Published as register 7 by syncSystemState.
     */
    private boolean needReset = false;

    /**
     * Private so that getInstance is the only way to build the object. Parses the inline JSON
     * array of id/icon pairs (ids 1 to 23) into iconsArr in array order. The suffix match in
     * syncDeviceInfoToSlave tries entries in that same order. A parse failure only prints the
     * stack trace and leaves iconsArr holding the entries added before it.
     */
    private SlaveManage() {
        try {
            String data = "[{\"id\":1,\"icon\":\"ico_air_condition.png\"},{\"id\":2,\"icon\":\"ico_ammeter.png\"},{\"id\":3,\"icon\":\"ico_bedroom.png\"},{\"id\":4,\"icon\":\"ico_children_room.png\"},{\"id\":5,\"icon\":\"ico_coat_room.png\"},{\"id\":6,\"icon\":\"ico_curtain.png\"},{\"id\":7,\"icon\":\"ico_fitness_room.png\"},{\"id\":8,\"icon\":\"ico_function_room.png\"},{\"id\":9,\"icon\":\"ico_garage.png\"},{\"id\":10,\"icon\":\"ico_kitchen.png\"},{\"id\":11,\"icon\":\"ico_light.png\"},{\"id\":12,\"icon\":\"ico_living_room.png\"},{\"id\":13,\"icon\":\"ico_lounge.png\"},{\"id\":14,\"icon\":\"ico_older_room.png\"},{\"id\":15,\"icon\":\"ico_restaurant.png\"},{\"id\":16,\"icon\":\"ico_sensor.png\"},{\"id\":17,\"icon\":\"ico_stairs_room.png\"},{\"id\":18,\"icon\":\"ico_store_room.png\"},{\"id\":19,\"icon\":\"ico_stting_room.png\"},{\"id\":20,\"icon\":\"ico_study_room.png\"},{\"id\":21,\"icon\":\"ico_switch.png\"},{\"id\":22,\"icon\":\"ico_toilet.png\"},{\"id\":23,\"icon\":\"ico_working_room.png\"}]";
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNodes = mapper.readTree(data);
            for (JsonNode node : jsonNodes) {
                IconInfo iconInfo = new IconInfo();
                iconInfo.setId(node.get("id").asInt());
                iconInfo.setIcon(node.get("icon").asText());
                iconsArr.add(iconInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the field itself, so a caller that changes the list changes which icons
     * syncDeviceInfoToSlave can match.
     */
    public List<IconInfo> getIconsArr() {
        return iconsArr;
    }

    /**
     * Only stores the flag; register 7 shows the new value after the next syncSystemState call.
     */
    public void setNeedReset(boolean needReset) {
        this.needReset = needReset;
    }

    /**
     * Reads the slave configuration from temp/slave under the bus path. If the file does not exist
     * it returns quietly and both servers stay null. Each present section ("rtu", "tcp") builds a
     * server, sets this object as its callback and opens it synchronously. The register fill and
     * start() then run on a pool thread, so open() returns without waiting. Both sections share
     * one try block, so an exception in the rtu section is logged once and the tcp section is
     * never reached.
     */
    public void open() {
        String path = ReallinksEventBus.getPath() + "temp/slave";
        File slaveFile = new File(path);
        if (!slaveFile.exists()) {
            return;
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(slaveFile);
            if (!Objects.isNull(jsonNode.get("rtu"))) {
                // The serial port name is the commPortId prefix from the edge expands plus a
                // suffix. If the expands hold a "com<N>" key, where N is the file's commPortId,
                // that key's value is the suffix; otherwise N itself is. Example: prefix P, file
                // commPortId "1" and expands com1 = "3" give P3. With no com1 key the result is
                // P1.
                String defaultCommPortId = ReallinksEventBus.getProductInfo().getEdge().getExpands().get("commPortId").toString() + jsonNode.get("rtu").get("commPortId").asText();
                String comId = "com" + jsonNode.get("rtu").get("commPortId").asText();
                Object value = ReallinksEventBus.getProductInfo().getEdge().getExpands().get(comId);
                String commPortId = value == null ? defaultCommPortId : ReallinksEventBus.getProductInfo().getEdge().getExpands().get("commPortId").toString() + value;
                int baudRate = jsonNode.get("rtu").get("baudRate").asInt();
                int dataBits = jsonNode.get("rtu").get("dataBits").asInt();
                int stopBits = jsonNode.get("rtu").get("stopBits").asInt();
                int parity = jsonNode.get("rtu").get("parity").asInt();
                int slaveId = jsonNode.get("rtu").get("slaveId").asInt();
                rtuSlaveServer = ModbusSlaveServer.of(commPortId, baudRate, dataBits, stopBits, parity, slaveId).setSlaveCallback(this);
                rtuSlaveServer.open();
                // initDeviceData runs before start() in the same task, so the master's first read
                // sees filled registers. When both sections exist, each task runs initDeviceData,
                // and each run writes to every server that is non-null at that moment.
                BlockedThreadPool.getBlockedThreadPool().submit(() -> {
                    try {
                        initDeviceData();
                        rtuSlaveServer.start();
                        XLog.i("open rtu slave server success");
                    } catch (ModbusInitException e) {
                        XLog.e("open rtu slave server failure, exception->", e);
                    }
                });
            }
            if (!Objects.isNull(jsonNode.get("tcp"))) {
                int port = jsonNode.get("tcp").get("port").asInt();
                int slaveId = jsonNode.get("tcp").get("slaveId").asInt();
                // The TCP server needs only the listening port and the slave id from the tcp
                // section.
                tcpSlaveServer = ModbusSlaveServer.of(port, slaveId).setSlaveCallback(this);
                tcpSlaveServer.open();
                BlockedThreadPool.getBlockedThreadPool().submit(() -> {
                    try {
                        initDeviceData();
                        tcpSlaveServer.start();
                        XLog.i("open tcp slave server success");
                    } catch (ModbusInitException e) {
                        XLog.e("open tcp slave server failure, exception->", e);
                    }
                });
            }
        } catch (Exception e) {
            XLog.e("open failure, exception->", e);
        }
    }

    /**
     * Lazy singleton with double-checked locking on the volatile field. The second null check
     * inside the lock stops two racing first callers from each building an instance, so the icon
     * table is parsed once.
     */
    public static SlaveManage getInstance() {
        if (instance == null) {
            synchronized (SlaveManage.class) {
                if (instance == null) {
                    instance = new SlaveManage();
                }
            }
        }
        return instance;
    }

    /**
     * 设置设备寄存器初始数据
     */
    private void initDeviceData() {
        //初始化系统状态
        syncSystemState(new SystemStateMessage().setSSMessageId("")
                .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                .setSystemSwitch(ReallinksEventBus.getSystemState().getSystemSwitch())
                .setMode(ReallinksEventBus.getSystemState().getMode().toStr())
                .setScene(ReallinksEventBus.getSystemState().getSceneType().getName())
                .setFanSpeed(ReallinksEventBus.getSystemState().getFanSpeed()));

        //气象 初始化：寄存器8~35清零
        for (int i = 1; i <= 28; i++) {
            // Clears registers 8 to 35 (address 7 + i for i from 1 to 28) before weather data is
            // written, after system registers 1 to 7 were set from the current bus state. This is
            // needed because syncWeatherInfoToSlave writes text bytes only up to each string's
            // length.
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(7 + i, (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(7 + i, (short) 0);
            }
        }

        //气象服务
        syncWeatherInfoToSlave(OthersManage.getInfo());

        //新风机 初始化：地址100起，每台10个寄存器
        AtomicInteger index = new AtomicInteger(0);
        // Takes air-quality devices from the extend controller in stream order. The AtomicInteger
        // counts them because the lambda cannot reassign a local int. The block base is index × 10
        // + 100, so the third device (index 2) gets 120 and registers 121 to 127. The filter reads
        // the deviceType meta expand with get(), so it expects that expand to be present.
        ReallinksEventBus.extendController.getDevices().values().stream().filter(device -> Objects.equals(device.getMetaExpand("deviceType").get(), "airQualitySensor")).forEach(device -> {
            int baseAddress = index.get() * 10 + 100;
            // Recording the base here is what lets later updates for this device reach its block.
            // A device that appears after init has no entry, so its updates are dropped.
            devicesMap.put(device.getDeviceId(), baseAddress);

            if (!Objects.isNull(rtuSlaveServer)) {
                // Registers base+1 to base+7 start at -10000. syncDeviceInfoToSlave overwrites
                // base+1 to base+6 only when the matching property has a non-null value, so a
                // property with no reading keeps -10000.
                rtuSlaveServer.setHoldingRegister(1 + baseAddress, (short) -10000);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(1 + baseAddress, (short) -10000);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(2 + baseAddress, (short) -10000);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(2 + baseAddress, (short) -10000);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(3 + baseAddress, (short) -10000);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(3 + baseAddress, (short) -10000);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(4 + baseAddress, (short) -10000);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(4 + baseAddress, (short) -10000);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(5 + baseAddress, (short) -10000);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(5 + baseAddress, (short) -10000);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(6 + baseAddress, (short) -10000);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(6 + baseAddress, (short) -10000);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(7 + baseAddress, (short) -10000);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(7 + baseAddress, (short) -10000);
            }

            // Writes the device's current readings into the block right after the starting values
            // are set.
            syncDeviceInfoToSlave(device);
            // Advances the index only after this device's block is done, so bases are consecutive
            // in stream order.
            index.getAndIncrement();
        });

        //传感器
        index.set(0);
        // Sensors come from the product's terminal list and are looked up in the bus device map. A
        // terminal is skipped, and takes no index, when it has no device, its deviceType is not
        // tempHumiSensor, or its areaPath does not split into exactly four parts. The base is
        // index × 100 + 4000, so the second accepted sensor gets 4100.
        ReallinksEventBus.getProductInfo().getTerminal().forEach(tm -> {
            Device device = ReallinksEventBus.getDevices().get(tm.getDeviceId());
            if (device == null) {
                return;
            }
            if (!Objects.equals(device.getMetaExpand("deviceType").get(), "tempHumiSensor")) {
                return;
            }
            String areaPath = "";
            if (device.getDeviceExpand("areaPath").isPresent()) {
                areaPath = device.getDeviceExpand("areaPath").get().toString();
            }
            // String.split drops trailing empty parts but keeps a leading one. "a/b/c/d" and
            // "/a/b/c" both give 4, "a/b/c/" gives 3, and a missing areaPath ("") gives 1, so that
            // sensor is skipped.
            if (areaPath.split("/").length != 4) {
                return;
            }

            int baseAddress = index.get() * 100 + 4000;
            devicesMap.put(device.getDeviceId(), baseAddress);
            //初始化：地板采暖地址4000起，每台100个寄存器
            if (!Objects.isNull(rtuSlaveServer)) {
                // Zeroes base+1 to base+6. syncDeviceInfoToSlave later fills these with switch,
                // mode, set temperature, wind speed, room temperature and humidity.
                rtuSlaveServer.setHoldingRegister(1 + baseAddress, (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(1 + baseAddress, (short) 0);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(2 + baseAddress, (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(2 + baseAddress, (short) 0);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(3 + baseAddress, (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(3 + baseAddress, (short) 0);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(4 + baseAddress, (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(4 + baseAddress, (short) 0);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(5 + baseAddress, (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(5 + baseAddress, (short) 0);
            }

            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(6 + baseAddress, (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(6 + baseAddress, (short) 0);
            }

            //主板名称7~30
            byte[] data = device.getProductName().getBytes(StandardCharsets.UTF_8);
            // Stores the product name's UTF-8 byte count at base+86 and its bytes, one per
            // register, at base+7 to base+30 (24 registers). Each register is zeroed first and
            // then set if the name is long enough, so a short name leaves zeros after its end.
            // Bytes past the 24th are not stored. Bytes are signed, so a byte of 0xE4 is stored as
            // -28.
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(86 + baseAddress, (short) data.length);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(86 + baseAddress, (short) data.length);
            }
            for (int i = 1; i <= 24; i++) {
                if (!Objects.isNull(rtuSlaveServer)) {
                    rtuSlaveServer.setHoldingRegister(6 + i + baseAddress, (short) 0);
                }
                if (!Objects.isNull(tcpSlaveServer)) {
                    tcpSlaveServer.setHoldingRegister(6 + i + baseAddress, (short) 0);
                }
                if (data.length >= i) {
                    if (!Objects.isNull(rtuSlaveServer)) {
                        rtuSlaveServer.setHoldingRegister(6 + i + baseAddress, (short) data[i - 1]);
                    }
                    if (!Objects.isNull(tcpSlaveServer)) {
                        tcpSlaveServer.setHoldingRegister(6 + i + baseAddress, (short) data[i - 1]);
                    }
                }
            }

            //区域路径(楼栋/楼层/房间号)31~85
            {
                // Stores the area path the same way: its length at base+87 and up to 55 bytes at
                // base+31 to base+85, with zeros after its end.
                byte[] byteArr = areaPath.getBytes(StandardCharsets.UTF_8);
                if (!Objects.isNull(rtuSlaveServer)) {
                    rtuSlaveServer.setHoldingRegister(87 + baseAddress, (short) byteArr.length);
                }
                if (!Objects.isNull(tcpSlaveServer)) {
                    tcpSlaveServer.setHoldingRegister(87 + baseAddress, (short) byteArr.length);
                }
                for (int i = 1; i <= 55; i++) {
                    if (!Objects.isNull(rtuSlaveServer)) {
                        rtuSlaveServer.setHoldingRegister(30 + i + baseAddress, (short) 0);
                    }
                    if (!Objects.isNull(tcpSlaveServer)) {
                        tcpSlaveServer.setHoldingRegister(30 + i + baseAddress, (short) 0);
                    }
                    if (byteArr.length >= i) {
                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(30 + i + baseAddress, (short) byteArr[i - 1]);
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(30 + i + baseAddress, (short) byteArr[i - 1]);
                        }
                    }
                }
            }

            //地板采暖类型84
            {
                // Copies baseAddress for use in the lambda. Register base+84 gets 0 when
                // coEquipType equals "radiant" and 1 for any other value. If coEquipType is
                // absent, this block writes nothing.
                int finalBaseAddress = baseAddress;
                device.getDeviceExpand("coEquipType").ifPresent(coEquipType -> {
                    int value = 0;
                    if (!coEquipType.equals("radiant")) {
                        value = 1;
                    }
                    if (!Objects.isNull(rtuSlaveServer)) {
                        rtuSlaveServer.setHoldingRegister(84 + finalBaseAddress, (short) value);
                    }
                    if (!Objects.isNull(tcpSlaveServer)) {
                        tcpSlaveServer.setHoldingRegister(84 + finalBaseAddress, (short) value);
                    }
                });
            }

            //地板采暖图标88
            if (!Objects.isNull(rtuSlaveServer)) {
                // Starts the icon register base+88 at 0. syncDeviceInfoToSlave replaces it with a
                // matched icon id, so 0 remains when the device icon matches no table entry.
                rtuSlaveServer.setHoldingRegister(88 + baseAddress, (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(88 + baseAddress, (short) 0);
            }

            //同步设备信息到从机
            syncDeviceInfoToSlave(device);
            // The index moves only for accepted sensors, so skipped terminals leave no gaps in the
            // addresses.
            index.getAndIncrement();
        });
    }

    /**
     * Closes each existing server and nulls its field. Every write path tests these fields, so
     * later event deliveries and late init tasks write nothing. devicesMap keeps its entries, and
     * a later initDeviceData overwrites the entries for ids it sees again.
     */
    public void close() {
        if (!Objects.isNull(rtuSlaveServer)) {
            rtuSlaveServer.close();
            rtuSlaveServer = null;
        }
        if (!Objects.isNull(tcpSlaveServer)) {
            tcpSlaveServer.close();
            tcpSlaveServer = null;
        }
    }

    /**
     * 系统状态写到从设备
     *
     * @param message
     */
    @Subscribe
    public void syncSystemState(SystemStateMessage message) {
        // Writes system registers 1 to 7 to each non-null server. initDeviceData calls it directly
        // with a message built from the bus state. When this object is registered on a Guava
        // EventBus, every posted SystemStateMessage also arrives here. Any exception, such as a
        // null mode or scene in the content, is logged and stops the remaining registers for that
        // call.
        try {
            //1,系统开关
            if (!Objects.isNull(rtuSlaveServer)) {
                // Register 1 is 1 when the switch is on and 0 otherwise; the write handler decodes
                // the same values.
                rtuSlaveServer.setHoldingRegister(1, message.getContent().getSystemSwitch() ? (short) 1 : (short) 0);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(1, message.getContent().getSystemSwitch() ? (short) 1 : (short) 0);
            }
            //2,系统模式
            int m = 0;
            // Register 2 mode code: refrigeration 0, heating 1, dehumidity 2, ventilate 3. Any
            // other mode string also gives 0. A master write to register 2 decodes through the
            // same table.
            if (message.getContent().getMode().equals(ModeType.REFRIGERATION.toStr())) {
                m = 0;
            } else if (message.getContent().getMode().equals(ModeType.HEATING.toStr())) {
                m = 1;
            } else if (message.getContent().getMode().equals(ModeType.DEHUMIDITY.toStr())) {
                m = 2;
            } else if (message.getContent().getMode().equals(ModeType.VENTILATE.toStr())) {
                m = 3;
            }
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(2, (short) m);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(2, (short) m);
            }

            //3,风速
            m = 0;
            // Register 3 fan code: highWind and sHighWind give 2, mediWind gives 1, and anything
            // else gives 0. A master write of 2 is decoded as highWind.
            switch (message.getContent().getFanSpeed()) {
                case "highWind":
                case "sHighWind":
                    m = 2;
                    break;
                case "mediWind":
                    m = 1;
                    break;
                default:
                    m = 0;
                    break;
            }
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(3, (short) m);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(3, (short) m);
            }

            //4,场景
            if (message.getContent().getScene().equals(SceneType.LEAVEHOME.getName())) {
                if (!Objects.isNull(rtuSlaveServer)) {
                    rtuSlaveServer.setHoldingRegister(4, (short) 1);
                }
                if (!Objects.isNull(tcpSlaveServer)) {
                    tcpSlaveServer.setHoldingRegister(4, (short) 1);
                }
            } else {
                if (!Objects.isNull(rtuSlaveServer)) {
                    rtuSlaveServer.setHoldingRegister(4, (short) 0);
                }
                if (!Objects.isNull(tcpSlaveServer)) {
                    tcpSlaveServer.setHoldingRegister(4, (short) 0);
                }
            }

            //5,有多少个新风机
            m = (int) ReallinksEventBus.extendController.getDevices().values().stream().filter(device -> Objects.equals(device.getMetaExpand("deviceType").get(), "airQualitySensor")).count();
            // Register 5 is the count of air-quality devices in the extend controller, taken
            // afresh on each call. It therefore follows the current device list, not the number of
            // blocks assigned during init.
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(5, (short) m);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(5, (short) m);
            }

            //6,有多少个房间
            m = (int) ReallinksEventBus.hmiController.getDevices().values().stream().filter(it -> {
                String areaPath = "";
                if (it.getDeviceExpand("areaPath").isPresent()) {
                    areaPath = it.getDeviceExpand("areaPath").get().toString();
                }

                return !Objects.equals(it.getMetaExpand("deviceType").get(), "tm") && areaPath.split("/").length == 4;
            }).count();
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(6, (short) m);
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(6, (short) m);
            }

            //7,是否重置
            if (!Objects.isNull(rtuSlaveServer)) {
                // Register 7 mirrors needReset. A master write to register 7 leaves the flag
                // unchanged because the write handler has no branch for offset 7.
                rtuSlaveServer.setHoldingRegister(7, (needReset ? (short) 1 : (short) 0));
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(7, (needReset ? (short) 1 : (short) 0));
            }
        } catch (Exception e) {
            XLog.e("sync system state failure, exception->", e);
        }
    }

    /**
     * 室外气象信息写到从设备
     *
     * @param info
     */
    @Subscribe
    public void syncWeatherInfoToSlave(WeatherInfo info) {
        // Returns at once on null, which covers the call from initDeviceData when
        // OthersManage.getInfo() returns null.
        if (info == null) {
            return;
        }

        // Numeric fields are parsed with Short.parseShort, so each must be integer text within
        // -32768 to 32767. "23" becomes 23, while "23.5", an empty string or null throws. The
        // exception is logged, and every register after the failing one keeps its old value for
        // this update.
        try {
            //11,室外温度
            if (!Objects.isNull(rtuSlaveServer)) {
                // Register 11 holds outdoor temperature, 12 humidity, 13 PM2.5 and 15 the city
                // code. This method never writes register 14.
                rtuSlaveServer.setHoldingRegister(11, Short.parseShort(info.getTemp()));
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(11, Short.parseShort(info.getTemp()));
            }
            //12,室外湿度
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(12, Short.parseShort(info.getHumidity()));
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(12, Short.parseShort(info.getHumidity()));
            }
            //13,pm2.5
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(13, Short.parseShort(info.getPm25()));
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(13, Short.parseShort(info.getPm25()));
            }
            //15,城市编号（城市位）
            if (!Objects.isNull(rtuSlaveServer)) {
                rtuSlaveServer.setHoldingRegister(15, Short.parseShort(info.getCityCode()));
            }
            if (!Objects.isNull(tcpSlaveServer)) {
                tcpSlaveServer.setHoldingRegister(15, Short.parseShort(info.getCityCode()));
            }
            //34,aqi等级长度
            {
                // Writes the AQI level text as UTF-8 bytes: length at 34 and up to 6 bytes at 16
                // to 21. Registers past the text are not cleared here, so register 34 is what
                // bounds the current text. The length can exceed what is stored: a three-character
                // Chinese text is 9 bytes, so 34 gets 9 while only the first 6 bytes are written.
                byte[] data = info.getAqiLevel().getBytes(StandardCharsets.UTF_8);
                if (!Objects.isNull(rtuSlaveServer)) {
                    rtuSlaveServer.setHoldingRegister(34, (short) data.length);
                }
                if (!Objects.isNull(tcpSlaveServer)) {
                    tcpSlaveServer.setHoldingRegister(34, (short) data.length);
                }
                //16~21,aqi等级文字
                for (int i = 1; i <= 6; i++) {
                    if (data.length >= i) {
                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(15 + i, (short) data[i - 1]);
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(15 + i, (short) data[i - 1]);
                        }
                    }
                }
            }
            //35,气象文字长度
            {
                // Writes the condition text the same way: length at 35 and up to 12 bytes at 22 to
                // 33. Registers past the end are not cleared here either.
                byte[] data = info.getCondition().getBytes(StandardCharsets.UTF_8);
                if (!Objects.isNull(rtuSlaveServer)) {
                    rtuSlaveServer.setHoldingRegister(35, (short) data.length);
                }
                if (!Objects.isNull(tcpSlaveServer)) {
                    tcpSlaveServer.setHoldingRegister(35, (short) data.length);
                }

                //22~33,气象文字
                for (int i = 1; i <= 12; i++) {
                    if (data.length >= i) {
                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(21 + i, (short) data[i - 1]);
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(21 + i, (short) data[i - 1]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            XLog.e("sync weather info failure, exception->", e);
        }
    }

    /**
     * 终端信息写到从设备
     *
     * @param device
     */
    @Subscribe
    public void syncDeviceInfoToSlave(Device device) {
        // Updates one device's block from its current properties. It writes only devices whose
        // deviceType meta expand is airQualitySensor or tempHumiSensor and that already have a
        // base in devicesMap. initDeviceData calls it per device, and when this object is
        // registered on a Guava EventBus, each posted Device arrives here too. An exception logs
        // and ends the update for that device. Examples are non-numeric text reaching BigDecimal,
        // or metadata that is not the expected EnumType or NumberType.
        try {
            device.getMetaExpand("deviceType").ifPresent(deviceType -> {
                //新风机
                if (String.valueOf(deviceType).equals("airQualitySensor")) {
                    // Devices that got no block during initDeviceData stop here.
                    if (devicesMap.get(device.getDeviceId()) == null) return;

                    Integer baseAddress = devicesMap.get(device.getDeviceId());

                    //1,温度
                    device.getPropertyMetadataWithId("temperature").ifPresent(property -> {
                        // A null value skips only this property, so the register keeps its earlier
                        // value, such as the -10000 written at init.
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            // Sends temperature and humidity in tenths. The value's text goes
                            // through BigDecimal, is multiplied by 10, and shortValue drops the
                            // fraction: 23.56 becomes 235 and -5.5 becomes -55. Beyond 3276.7 the
                            // result wraps, because only the low 16 bits are kept.
                            rtuSlaveServer.setHoldingRegister(1 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(1 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                        }
                    });

                    //2,湿度
                    device.getPropertyMetadataWithId("humidity").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(2 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(2 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                        }
                    });

                    //3,co2
                    device.getPropertyMetadataWithId("co2").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            // Writes CO2, TVOC level, TVOC concentration and PM2.5 without
                            // scaling, truncated to a whole number, so 412.9 becomes 412.
                            rtuSlaveServer.setHoldingRegister(3 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).shortValue());
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(3 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).shortValue());
                        }
                    });

                    //4,tvocLevel
                    device.getPropertyMetadataWithId("tvocLevel").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(4 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).shortValue());
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(4 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).shortValue());
                        }
                    });

                    //5,tvocCon
                    device.getPropertyMetadataWithId("tvocCon").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(5 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).shortValue());
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(5 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).shortValue());
                        }
                    });

                    //6,PM25
                    device.getPropertyMetadataWithId("PM25").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(6 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).shortValue());
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(6 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).shortValue());
                        }
                    });
                }

                //sensor
                if (String.valueOf(deviceType).equals("tempHumiSensor")) {
                    // Sensor blocks use base+1 to base+6 for control and readings, 82 and 83 for
                    // status, 7 to 30 and 86 for the name, 85 for the temperature step and 88 for
                    // the icon.
                    if (devicesMap.get(device.getDeviceId()) == null) return;

                    Integer baseAddress = devicesMap.get(device.getDeviceId());

                    //1,开关
                    device.getPropertyMetadataWithId("switch").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            // Reads the switch through its text: only "true", in any letter case,
                            // gives 1, and anything else gives 0.
                            rtuSlaveServer.setHoldingRegister(1 + baseAddress, (short) (Boolean.parseBoolean(String.valueOf(property.getValue())) ? 1 : 0));
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(1 + baseAddress, (short) (Boolean.parseBoolean(String.valueOf(property.getValue())) ? 1 : 0));
                        }
                    });

                    //2,地板模式
                    device.getPropertyMetadataWithId("mode").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;
                        ((EnumType) property.getMetaDataType()).getElements().stream().filter(it -> Objects.equals(it.getValue(), property.getValue())).findFirst().ifPresent(el -> {
                            int m = 0;
                            switch (el.getKey()) {
                                case "heating":
                                    m = 1;
                                    break;
                                case "heating-floorheat":
                                    m = 2;
                                    break;
                                case "heating-floorheat,heating":
                                    m = 3;
                                    break;
                            }
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(2 + baseAddress, (short) m);
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(2 + baseAddress, (short) m);
                            }
                        });
                    });

                    //3,设定温度
                    device.getPropertyMetadataWithId("tempSet").ifPresent(property -> {
                        // Writes the generic set temperature to base+3 in tenths, so 22.5 becomes
                        // 225.
                        if (!Objects.isNull(property.getValue())) {
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(3 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(3 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                            }
                        }

                        //85，更新温度调节步长
                        NumberType numberType = (NumberType) property.getMetaDataType();
                        // Writes the NumberType step to base+85 in tenths, so a step of 0.5 gives
                        // 5. The step is written even when the value is null.
                        short tempStep = new BigDecimal(numberType.getStep()).multiply(new BigDecimal(10)).shortValue();
                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(85 + baseAddress, tempStep);
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(85 + baseAddress, tempStep);
                        }
                    });

                    //3,设定制冷温度
                    device.getPropertyMetadataWithId("coTempSet").ifPresent(property -> {
                        // The cooling set point replaces base+3 and base+85 only while the current
                        // main mode is refrigeration. It runs after tempSet, so in that mode it
                        // takes precedence. Its step is written even when its value is null,
                        // provided the mode matches.
                        if (!Objects.isNull(property.getValue()) && ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(3 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(3 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                            }
                        }

                        if (ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            NumberType numberType = (NumberType) property.getMetaDataType();
                            short tempStep = new BigDecimal(numberType.getStep()).multiply(new BigDecimal(10)).shortValue();
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(85 + baseAddress, tempStep);
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(85 + baseAddress, tempStep);
                            }
                        }
                    });

                    //3,设定制热温度
                    device.getPropertyMetadataWithId("heTempSet").ifPresent(property -> {
                        // Heating counterpart: applies only while the main mode is heating, and
                        // likewise overrides what tempSet wrote to base+3 and base+85.
                        if (!Objects.isNull(property.getValue()) && ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(3 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(3 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                            }
                        }

                        if (ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                            NumberType numberType = (NumberType) property.getMetaDataType();
                            short tempStep = new BigDecimal(numberType.getStep()).multiply(new BigDecimal(10)).shortValue();
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(85 + baseAddress, tempStep);
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(85 + baseAddress, tempStep);
                            }
                        }
                    });

                    //4,设定风速
                    device.getPropertyMetadataWithId("windSpeedSet").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;

                        ((EnumType) property.getMetaDataType()).getElements().stream().filter(it -> Objects.equals(it.getValue(), property.getValue())).findFirst().ifPresent(el -> {
                            // Wind keys map to lowWind 1, mediWind 2, and highWind or sHighWind 3.
                            // An unknown key keeps the default 1. The write handler decodes 2 and
                            // 3 back and turns anything else into lowWind.
                            int m = 1;
                            switch (el.getKey()) {
                                case "lowWind":
                                    m = 1;
                                    break;
                                case "mediWind":
                                    m = 2;
                                    break;
                                case "highWind":
                                case "sHighWind":
                                    m = 3;
                                    break;
                            }

                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(4 + baseAddress, (short) m);
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(4 + baseAddress, (short) m);
                            }
                        });
                    });

                    //4,设定制冷风速
                    device.getPropertyMetadataWithId("coWindSpeedSet").ifPresent(property -> {
                        // Mode-specific wind speeds overwrite base+4 after windSpeedSet, but only
                        // when their value is non-null and the main mode is refrigeration here, or
                        // heating in the next block.
                        if (Objects.isNull(property.getValue()) || !ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) return;

                        ((EnumType) property.getMetaDataType()).getElements().stream().filter(it -> Objects.equals(it.getValue(), property.getValue())).findFirst().ifPresent(el -> {
                            int m = 1;
                            switch (el.getKey()) {
                                case "lowWind":
                                    m = 1;
                                    break;
                                case "mediWind":
                                    m = 2;
                                    break;
                                case "highWind":
                                case "sHighWind":
                                    m = 3;
                                    break;
                            }
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(4 + baseAddress, (short) m);
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(4 + baseAddress, (short) m);
                            }
                        });
                    });

                    //4,设定制热风速
                    device.getPropertyMetadataWithId("heWindSpeedSet").ifPresent(property -> {
                        // Same as the cooling wind speed, but applied only in the heating main
                        // mode.
                        if (Objects.isNull(property.getValue()) || !ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) return;

                        ((EnumType) property.getMetaDataType()).getElements().stream().filter(it -> Objects.equals(it.getValue(), property.getValue())).findFirst().ifPresent(el -> {
                            int m = 1;
                            switch (el.getKey()) {
                                case "lowWind":
                                    m = 1;
                                    break;
                                case "mediWind":
                                    m = 2;
                                    break;
                                case "highWind":
                                case "sHighWind":
                                    m = 3;
                                    break;
                            }
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(4 + baseAddress, (short) m);
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(4 + baseAddress, (short) m);
                            }
                        });
                    });

                    //5,室内温度
                    device.getPropertyMetadataWithId("temperature").ifPresent(property -> {
                        // Writes room temperature and humidity to base+5 and base+6 in tenths,
                        // with the same scaling as the air-quality block.
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(5 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(5 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                        }
                    });

                    //6,室内湿度
                    device.getPropertyMetadataWithId("humidity").ifPresent(property -> {
                        if (Objects.isNull(property.getValue())) return;

                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(6 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(6 + baseAddress, new BigDecimal(String.valueOf(property.getValue())).multiply(new BigDecimal(10)).shortValue());
                        }
                    });

                    //82,通信状态
                    {
                        // Base+82 is 1 only for ONLINE and 0 for every other state, and is
                        // refreshed on each update.
                        DeviceState state = device.getState();
                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(82 + baseAddress, (state == DeviceState.ONLINE ? (short) 1 : (short) 0));
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(82 + baseAddress, (state == DeviceState.ONLINE ? (short) 1 : (short) 0));
                        }
                    }

                    //83,故障代码
                    {
                        // Base+83 holds the error type's code narrowed to short.
                        ErrorType type = device.getErrorType();
                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(83 + baseAddress, (short) type.code);
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(83 + baseAddress, (short) type.code);
                        }
                    }

                    //主板名称7~30
                    {
                        // Rewrites the name bytes exactly as initDeviceData does, so a changed
                        // product name appears here. Zeroing each register before setting it
                        // clears leftover bytes from a longer old name.
                        byte[] data = device.getProductName().getBytes(StandardCharsets.UTF_8);
                        if (!Objects.isNull(rtuSlaveServer)) {
                            rtuSlaveServer.setHoldingRegister(86 + baseAddress, (short) data.length);
                        }
                        if (!Objects.isNull(tcpSlaveServer)) {
                            tcpSlaveServer.setHoldingRegister(86 + baseAddress, (short) data.length);
                        }

                        for (int i = 1; i <= 24; i++) {
                            if (!Objects.isNull(rtuSlaveServer)) {
                                rtuSlaveServer.setHoldingRegister(6 + i + baseAddress, (short) 0);
                            }
                            if (!Objects.isNull(tcpSlaveServer)) {
                                tcpSlaveServer.setHoldingRegister(6 + i + baseAddress, (short) 0);
                            }
                            if (data.length >= i) {
                                if (!Objects.isNull(rtuSlaveServer)) {
                                    rtuSlaveServer.setHoldingRegister(6 + i + baseAddress, (short) data[i - 1]);
                                }
                                if (!Objects.isNull(tcpSlaveServer)) {
                                    tcpSlaveServer.setHoldingRegister(6 + i + baseAddress, (short) data[i - 1]);
                                }
                            }
                        }
                    }

                    //图标88
                    {
                        // Skipped for a null or empty icon. Otherwise the first table entry whose
                        // filename ends the icon path supplies the id; a path ending in
                        // ico_kitchen.png gives 10. With no match, base+88 keeps its previous
                        // value.
                        if (!Objects.isNull(device.getDeviceIcon()) && !device.getDeviceIcon().isEmpty()) {
                            iconsArr.stream().filter(it -> device.getDeviceIcon().endsWith(it.getIcon())).findFirst().ifPresent(iconInfo -> {
                                if (!Objects.isNull(rtuSlaveServer)) {
                                    rtuSlaveServer.setHoldingRegister(88 + baseAddress, (short) iconInfo.getId());
                                }
                                if (!Objects.isNull(tcpSlaveServer)) {
                                    tcpSlaveServer.setHoldingRegister(88 + baseAddress, (short) iconInfo.getId());
                                }
                            });
                        }
                    }
                }
            });

        } catch (Exception e) {
            XLog.e("sync deviceInfo to slave failure, exception->", e);
        }
    }

    /**
     * 接收到写寄存器事件，即写内存缓存
     *
     * @param offset
     * @param oldValue
     * @param newValue
     */
    @Override
    public void onRecHoldingRegisterWriteMessage(int offset, short oldValue, short newValue) {
        //1,系统开关写时候，取消运行时间表
        if (offset == 1) {
            //2,系统开关
            if (newValue == 0) {
                // A write to register 1 sets the pending system switch in newSysData: 0 means off
                // and any other value means on. For offsets 1 to 4 this handler only updates
                // newSysData and never writes registers itself.
                ReallinksEventBus.newSysData.setSystemSwitch(false);
            } else {
                ReallinksEventBus.newSysData.setSystemSwitch(true);
            }

            //3，当前时间任务enable=false
            try {
                // Any master write to register 1 also disables an enabled run-time schedule. It
                // then saves product info to disk and posts a sysRuntimeSet update event carrying
                // the new enable flag and the unchanged list. A disabled or absent schedule is
                // left alone. A failure is logged, and the switch change above still stands.
                RLProductInfo.Edge.RunTime runTime = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
                if (runTime != null && runTime.getEnable()) {
                    //执行
                    runTime.setEnable(false);
                    ReallinksEventBus.getProductInfo().updateProductInfoToDisk();

                    //4，上报
                    Map<String, Object> data = new HashMap<>();
                    data.put("enable", runTime.getEnable());
                    data.put("list", runTime.getList());
                    EventBusUtil.post(OthersMessageReply.of("", String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", "sysRuntimeSet", "update", data));
                }
            } catch (Exception e) {
                XLog.e("real runtime enable->false failure, exception->", e);
            }
        }

        //2,系统模式
        if (offset == 2) {
            // Register 2 decodes 0 to 3 as refrigeration, heating, dehumidity and ventilate.
            // Values outside 0 to 3 are ignored.
            if (newValue == 0) {
                ReallinksEventBus.newSysData.setMode(ModeType.toModeType("refrigeration"));
            } else if (newValue == 1) {
                ReallinksEventBus.newSysData.setMode(ModeType.toModeType("heating"));
            } else if (newValue == 2) {
                ReallinksEventBus.newSysData.setMode(ModeType.toModeType("dehumidity"));
            } else if (newValue == 3) {
                ReallinksEventBus.newSysData.setMode(ModeType.toModeType("ventilate"));
            }
        }

        //3,风速
        if (offset == 3) {
            // Register 3: 1 gives mediWind, 2 gives highWind, and any other value, including 0 or
            // out-of-range numbers, gives lowWind.
            if (newValue == 1) {
                ReallinksEventBus.newSysData.setFanSpeed("mediWind");
            } else if (newValue == 2) {
                ReallinksEventBus.newSysData.setFanSpeed("highWind");
            } else {
                ReallinksEventBus.newSysData.setFanSpeed("lowWind");
            }
        }

        //4,场景
        if (offset == 4) {
            // Register 4: 0 selects AUTO, 1 selects LEAVEHOME, and other values are ignored.
            if (newValue == 0) {
                ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(SceneType.AUTO.getName()));
            }
            if (newValue == 1) {
                ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(SceneType.LEAVEHOME.getName()));
            }
        }

        //控制hmi
        //地板采暖：地址4000起，每台100个寄存器
        if (offset > 4000) {
            // Writes above 4000 address sensor blocks: offset / 100 * 100 is the block base and
            // offset % 100 the register within it. Offset 4103 with value 235 finds the device
            // whose base is 4100 and calls setTemp with 23.5. Offset 4000 itself, and writes into
            // the air-quality blocks from 100 up, have no effect here.
            devicesMap.forEach((deviceId, baseAddress) -> {
                if (baseAddress == offset / 100 * 100) {
                    ReallinksEventBus.hmiController.getDevices().values().stream().filter(it -> Objects.equals(deviceId, it.getDeviceId()))
                            .forEach(device -> {
                                // Only k from 1 to 4 send commands. Writes to the name, path,
                                // status, step or icon registers change the register value and
                                // nothing else.
                                int k = offset % 100;
                                //1,开关
                                if (k == 1) {
                                    // Only 1 switches the device on; 0 or any other value switches
                                    // it off.
                                    ReallinksEventBus.hmiController.setSwitch(device, newValue == 1);
                                }
                                //2,地板模式
                                if (k == 2) {
                                    // Mode codes 1, 2 and 3 send heating, heating-floorheat and
                                    // heating-floorheat,heating. 0 or any other value sends
                                    // refrigeration.
                                    String mode = "refrigeration";
                                    if (newValue == 1) {
                                        mode = "heating";
                                    } else if (newValue == 2) {
                                        mode = "heating-floorheat";
                                    } else if (newValue == 3) {
                                        mode = "heating-floorheat,heating";
                                    }
                                    ReallinksEventBus.hmiController.setMode(device, mode);
                                }
                                //3,设定地板温度
                                if (k == 3) {
                                    // The value is in tenths: new BigDecimal(newValue) × 0.1, so
                                    // 225 gives 22.5 and -50 gives -5.0, passed on as a float.
                                    ReallinksEventBus.hmiController.setTemp(device, new BigDecimal(newValue).multiply(new BigDecimal("0.1")).floatValue());
                                }
                                //4,设置风速
                                if (k == 4) {
                                    // 2 gives mediWind, 3 gives highWind, and 1 or anything else
                                    // gives lowWind, matching the codes syncDeviceInfoToSlave
                                    // writes to base+4.
                                    String windStr = "lowWind";
                                    if (newValue == 2) {
                                        windStr = "mediWind";
                                    } else if (newValue == 3) {
                                        windStr = "highWind";
                                    }
                                    ReallinksEventBus.hmiController.setWindSpeed(device, windStr);
                                }
                            });
                }
            });
        }
    }

    /**
     * Coil writes reach this callback but change nothing; all control goes through holding
     * registers.
     */
    @Override
    public void onRecCoilWriteMessage(int offset, boolean oldValue, boolean newValue) {

    }

    @Data
    @EqualsAndHashCode
    public static class IconInfo {
        private int id;
        private String icon;
    }
}
