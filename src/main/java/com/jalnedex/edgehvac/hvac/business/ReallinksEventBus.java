/*
 * Runs the edge controller's life cycle as a state machine on one scheduled thread, driven by the
 * shared static eventType, and routes MQTT traffic from two brokers into that machine. A tick
 * first applies the pending changes buffered in newSysData, then runs the phase handler picked by
 * eventType.getType(), then the global policy rule. The init phase fetches broker settings over
 * HTTP and connects both MQTT clients. It waits for a device-sync reply, then reads product.json
 * and builds eight device controllers that share one global device map, and ends in STOP. Incoming
 * business messages only write to newSysData, so every switch, mode, scene and fan change is
 * applied on the scheduler thread. Switch, scene, fan speed, close time and licence key are saved
 * to temp/tempconfig.properties so they survive a restart.
 */
package com.jalnedex.edgehvac.hvac.business;

import android.content.Context;

import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.SoftwareMessageReply;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.YYUdpProtocol;
import com.jalnedex.edgehvac.core.server.dog.DogMqtt5Client;
import com.jalnedex.edgehvac.core.server.dog.DogMqttCallback;
import com.jalnedex.edgehvac.core.server.download.FileDownload;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.MqttCallback;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.core.utils.MacUtils;
import com.jalnedex.edgehvac.hvac.business.debug.DebugManage;
import com.jalnedex.edgehvac.hvac.business.localcontrol.LocalControlManage;
import com.jalnedex.edgehvac.hvac.business.masterslave.MasterSlaveManage;
import com.jalnedex.edgehvac.hvac.business.others.OthersManage;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.LeaveHomeScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.business.scene.SleepScene;
import com.jalnedex.edgehvac.hvac.business.scenelink.SceneLinkManage;
import com.jalnedex.edgehvac.hvac.business.slave.SlaveManage;
import com.jalnedex.edgehvac.hvac.business.smartcar.SmartCarManage;
import com.jalnedex.edgehvac.hvac.business.syncset.SyncDeviceProperty;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.SystemInfo;
import com.jalnedex.edgehvac.hvac.common.message.BusinessMessage;
import com.jalnedex.edgehvac.hvac.common.message.BusinessMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SyncDevicesMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.MqttConfig;
import com.jalnedex.edgehvac.hvac.common.model.ProductService;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.common.utils.HVACFileUtil;
import com.jalnedex.edgehvac.hvac.computation.policy.PolicyManage;
import com.jalnedex.edgehvac.hvac.perception.ScheduleNetworkIOServer;
import com.jalnedex.edgehvac.hvac.perception.ScheduleSerialIOServer;
import com.jalnedex.edgehvac.hvac.perception.UploadDataMQListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Implements both MQTT callback interfaces; almost all state is static, so every instance made
 * through of() or the constructor sees the same controllers, devices and eventType.
 */
public class ReallinksEventBus implements MqttCallback, DogMqttCallback {

    /**
     * A single thread, so ticks never overlap and a sleep inside a tick delays every later tick;
     * after close() shuts it down this instance cannot be opened again.
     */
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
    /**
     * Set once each during INIT_INITCONFIG and read by every phase handler; a phase that runs
     * before init has finished or after close() meets null here, the call throws, and the
     * handler's catch logs it and posts an error stage message.
     */
    public static volatile EnergyController energyController;
    public static volatile FreshAirController freshAirController;
    public static volatile HexController hexController;
    public static volatile HMIController hmiController;
    public static volatile ExtendController extendController;
    public static volatile SmartCarController scController;
    public static volatile SmartHomeController shController;
    public static volatile SprayController sprayController;

    /**
     * Identifies this edge in the config URL, the MQTT client id and the username, so changing it
     * changes which cloud record the device binds to.
     */
    private static String licenseKey;

    static {
        // Prefers the wlan0 MAC, then eth0, then en0; the chosen value may later be replaced by
        // the one persisted in open().
        if (!MacUtils.getMacAddress("wlan0").isEmpty()) {
            licenseKey = MacUtils.getMacAddress("wlan0");
        } else {
            if (!MacUtils.getMacAddress("eth0").isEmpty()) {
                licenseKey = MacUtils.getMacAddress("eth0");
            } else {
                licenseKey = MacUtils.getMacAddress("en0");
            }
        }
    }

    /**
     * The mode that was live when the start phase last ran; non-null means the controllers are
     * open, and a new switch-on request must close them before restarting.
     */
    private static volatile ModeType lastMode = null;
    /**
     * The applied state that controllers and outgoing state messages read; it changes only when
     * syncNewSystemState copies values in from newSysData or through the static setters.
     */
    public static final SystemState systemState = new SystemState();
    /**
     * Holds requested changes that have not been applied yet: a null field means nothing pending.
     * MQTT handlers write it and the scheduler thread applies and clears it on its next tick.
     */
    public static SystemState newSysData = null;
    /**
     * Replaced by the parsed product.json in INIT_READCONFIG; until then it is an empty
     * RLProductInfo.
     */
    private static volatile RLProductInfo product = new RLProductInfo();
    /**
     * Global device map keyed by device id, filled from every controller's device list;
     * ConcurrentHashMap because the scheduler thread fills it while MQTT handlers iterate it.
     */
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    /**
     * Stays null until INIT_READCONFIG loads productService.json.
     */
    private static ProductService productService = null;
    /**
     * Current phase and subphase; phase handlers compare getType() to pick the handler and
     * getSubType() to pick the step, and the MQTT handlers and syncDevice also reassign it.
     */
    public static volatile RLEventType eventType = RLEventType.INIT;

    public static SystemState getSystemState() {
        return systemState;
    }

    public static ProductService getProductService() {
        return productService;
    }

    public static RLEventType getEventType() {
        return eventType;
    }

    public static void setEventType(RLEventType eventType) {
        ReallinksEventBus.eventType = eventType;
    }

    /**
     * Set in open() and otherwise only read through getAppContext().
     */
    public Context appContext = null;
    /**
     * Both derive from the app's file directory in open() and remain null before it, so every path
     * built from them needs open() first.
     */
    private static String configPath = null;
    private static String PATH = null;
    /**
     * Epoch milliseconds of the last switch-off, refreshed hourly while running and saved as
     * closeSysAt in the temp properties file.
     */
    private static Long closeSysAt = null;
    /**
     * Monitor for the INIT_GETDEVICESSYNCCONFIG wait; syncDevice notifies it. The MQTT client's
     * callback is this same instance, so both sides use the same lock.
     */
    private final Object lock = new Object();
    /**
     * Reported in the SoftwareMessageReply sent on the second ("dog") broker; static, so a value
     * set through any instance is seen by all.
     */
    private static String ip = null;

    public Context getAppContext() {
        return this.appContext;
    }

    /**
     * Returns a fresh instance each call; since nearly all state is static the new instance shares
     * it, except service, lock and appContext.
     */
    public static ReallinksEventBus of() {
        return new ReallinksEventBus();
    }

    public static RLProductInfo getProductInfo() {
        return product;
    }

    /**
     * Writes the shared static field through an instance so it can be chained before open().
     */
    public ReallinksEventBus setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public static String getPath() {
        return PATH;
    }

    public static void setModeType(ModeType modeType) {
        systemState.setMode(modeType);
    }

    public static ModeType getCurrentModeType() {
        return systemState.getMode();
    }

    public static SceneType getScene() {
        return systemState.getSceneType();
    }

    public static void setScene(SceneType scene) {
        systemState.setSceneType(scene);
    }

    public static boolean getSystemSwitch(){
        return systemState.getSystemSwitch();
    }

    /**
     * Returns the live shared map, not a copy; callers that change it change the devices every
     * handler sees.
     */
    public static Map<String, Device> getDevices() {
        return devices;
    }

    public static String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Overrides the MAC-derived key for all later URL and client-id building; open() may replace
     * it again from the properties file.
     */
    public static void setLicenseKey(String key) {
        licenseKey = key;
    }

    public ReallinksEventBus() {
    }

    /**
     * Prepares paths and persisted values, then starts the tick loop: first tick after 5000 ms,
     * each later tick 10000 ms after the previous one ends, so a tick that sleeps 8 s starts the
     * next one 18 s after it began.
     */
    public void open(final Context context) {
        // Creates the shared worker pool that syncDevice submits to; it must exist before any MQTT
        // message reaches syncDevice.
        BlockedThreadPool.createBlockedThreadPool(15, "EdgeHVAC");
        PATH = CommonUtils.getFilePath(context, "");
        configPath = PATH + "config/";

        this.appContext = context;

        // Writes a default baseconfig.json holding only a domain when the file is missing, because
        // the init task reads the "domain" field from it to build the config URL; a write failure
        // is only printed and the init task then fails reading the file.
        String baseConfigPath = getPath() + "baseconfig.json";
        File f = new File(baseConfigPath);
        if (!f.exists()) {
            try (FileWriter writer = new FileWriter(f)) {
                writer.write("{\"domain\":\"https://iothub.example\"}");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A saved mac_address wins over the interface-derived key, so the edge keeps the same
        // identity across restarts; on first run the current key is saved for later starts.
        String macAddress = CommonUtils.getProperty(getPath() + "temp/tempconfig.properties", "mac_address");
        if (macAddress != null && !macAddress.isEmpty()) {
            licenseKey = macAddress;
        } else {
            CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "mac_address", String.valueOf(licenseKey));
        }

        // On first start, with no saved value, the close time is set to now and saved, so the
        // hourly check in the running phase has a base value.
        String closeAt = CommonUtils.getProperty(getPath() + "temp/tempconfig.properties", "closeSysAt");
        if (closeAt != null) {
            closeSysAt = Long.parseLong(closeAt);
        } else {
            closeSysAt = System.currentTimeMillis();
            CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "closeSysAt", String.valueOf(closeSysAt));
        }

        // Creates the pending-change buffer with every field null, meaning nothing pending; a
        // second open() keeps any buffer that already exists.
        if (newSysData == null) {
            newSysData = new SystemState();
            newSysData.setSystemSwitch(null);
            newSysData.setMode(null);
            newSysData.setSceneType(null);
            newSysData.setFanSpeed(null);
        }

        // Each tick applies pending user changes before the phase handler so a switch request
        // takes effect in the same tick; any exception escaping a handler is logged and posted
        // with UNKNOWN and the next tick still runs.
        service.scheduleWithFixedDelay(() -> {
            try {
                syncNewSystemState();

                // Dispatch is by the major type only; subphases such as INIT_GETCONFIG reach the
                // handler of their type and the handler then branches on getSubType().
                if (eventType.getType().equals(RLEventType.INIT.getType())) {
                    executeInitTask();
                } else if (eventType.getType().equals(RLEventType.START.getType())) {
                    executeStartTask();
                } else if (eventType.getType().equals(RLEventType.RUNNING.getType())) {
                    executeRunningTask();
                } else if (eventType.getType().equals(RLEventType.PROTECT.getType())) {
                    executeProtectTask();
                } else if (eventType.getType().equals(RLEventType.STOP.getType())) {
                    executeStopTask();
                } else {
                    XLog.e(eventType.getType() + " event not support!");
                }

                // Runs after every phase handler, in every phase, including init.
                executeGlobalTask();
            } catch (Exception e) {
                XLog.e("open failure, exception->", e);
                EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.UNKNOWN.code, CommonUtils.getExceptionAllinformation(e)));
            }
        }, 5000, 10000, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops the controller references without calling their close(), then stops the scheduler;
     * calling open() again on this instance would make the scheduler reject the new task.
     */
    public void close() {
        energyController = null;
        freshAirController = null;
        hexController = null;
        hmiController = null;
        extendController = null;
        shController = null;
        scController = null;
        sprayController = null;
        // shutdown() stops later periodic runs but lets a tick already in progress finish, and
        // that tick may then meet the null controllers.
        try {
            service.shutdown();
        } catch (Exception e) {
            XLog.e("event bus ");
        }
    }

    /**
     * Applies each non-null field of newSysData to systemState, persists it and clears it, then
     * posts one state snapshot if anything changed. If a step throws before its field is cleared,
     * the value stays pending and is applied again on the next tick.
     */
    private void syncNewSystemState() {
        try {
            boolean isDiff = false;
            // Switch-on with lastMode set means the system is already running: policy stops, all
            // eight controllers close and the thread sleeps before the restart. Example with 8 HMI
            // devices: sleep 8 × 1000 = 8000 ms; with 3 devices the 5000 ms floor applies.
            if (newSysData.getSystemSwitch() != null) {
                if (newSysData.getSystemSwitch()) {
                    // lastMode is non-null only after executeStartTask ran and is reset to null on
                    // each switch-off, so a first switch-on after stop skips the close-and-wait.
                    if (lastMode != null) {
                        PolicyManage.getInstance().stop();
                        systemState.setSystemSwitch(false);

                        // Needs every controller to exist; before INIT_INITCONFIG these are null
                        // and the exception leaves the switch request pending for the next tick.
                        energyController.close();
                        freshAirController.close();
                        hexController.close();
                        hmiController.close();
                        extendController.close();
                        scController.close();
                        shController.close();
                        sprayController.close();

                        // The wait grows with the HMI device count, one second per device above
                        // five, so the closing controllers have time before the start phase
                        // reopens them.
                        try {
                            int deviceCount = ReallinksEventBus.hmiController.getDevices().keySet().size();
                            if (deviceCount > 5) {
                                Thread.sleep(deviceCount * 1000L);
                            } else {
                                Thread.sleep(5000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Moving to START makes the next tick's phase handler open the controllers
                    // with the current mode; the saved scene and fan speed fall back to AUTO and
                    // "lowWind" when unset.
                    if (newSysData.getSystemSwitch()) {
                        systemState.setSystemSwitch(newSysData.getSystemSwitch());
                        eventType = RLEventType.START;

                        CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "sclose", "false");
                        CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "scenetype", (systemState.getSceneType() == null ? SceneType.AUTO : systemState.getSceneType()).getName());
                        CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "fanspeed", (systemState.getFanSpeed() == null ? "lowWind" : systemState.getFanSpeed()));
                    } else {
                        PolicyManage.getInstance().stop();
                        lastMode = null;
                        systemState.setSystemSwitch(false);
                        eventType = RLEventType.STOP;
                        closeSysAt = System.currentTimeMillis();

                        CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "sclose", "true");
                        CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "closeSysAt", String.valueOf(closeSysAt));
                    }
                } else {
                    // Switch-off: policy stops, lastMode is cleared so a later switch-on skips the
                    // restart wait, and the STOP phase closes controllers on the next tick; the
                    // close time is saved for the hourly check in the running phase.
                    PolicyManage.getInstance().stop();
                    lastMode = null;
                    systemState.setSystemSwitch(false);
                    eventType = RLEventType.STOP;
                    closeSysAt = System.currentTimeMillis();

                    CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "sclose", "true");
                    CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "closeSysAt", String.valueOf(closeSysAt));
                }

                // After either branch systemState's switch equals the requested one, so the
                // pending value is cleared; a later request overwrites it anyway.
                if (Objects.equals(newSysData.getSystemSwitch(), systemState.getSystemSwitch())) {
                    newSysData.setSystemSwitch(null);
                }
                isDiff = true;
            }

            // Only stored and saved as lmode here; controllers read the new mode when the start
            // phase next opens them, which happens when the switch-on request that carries the
            // mode arrives with it.
            if (newSysData.getMode() != null) {
                systemState.setMode(newSysData.getMode());

                CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "lmode", newSysData.getMode().toStr());

                // systemState has just been given this mode, so the comparison holds and the
                // pending mode is cleared.
                if (Objects.equals(newSysData.getMode(), systemState.getMode())) {
                    newSysData.setMode(null);
                }
                isDiff = true;
            }

            // Maps the requested scene name to a scene object, falling back to AutoScene for any
            // other name, pushes it to all eight controllers and posts the name on the event bus.
            if (newSysData.getSceneType() != null) {

                Scene<String, SceneData> scene;
                // Compares by getName() rather than enum identity, so any SceneType with the same
                // name as AUTO, LEAVEHOME or SLEEP selects that scene.
                if (newSysData.getSceneType().getName().equals(SceneType.AUTO.getName())) {
                    scene = new AutoScene();
                } else if (newSysData.getSceneType().getName().equals(SceneType.LEAVEHOME.getName())) {
                    scene = new LeaveHomeScene();
                } else if (newSysData.getSceneType().getName().equals(SceneType.SLEEP.getName())) {
                    scene = new SleepScene();
                } else {
                    scene = new AutoScene();
                }

                // systemState takes the requested SceneType even when it fell through to the
                // AutoScene default, so the reported scene name can differ from the scene the
                // controllers run.
                systemState.setSceneType(newSysData.getSceneType());

                ReallinksEventBus.energyController.changeScene(scene);
                ReallinksEventBus.freshAirController.changeScene(scene);
                ReallinksEventBus.hexController.changeScene(scene);
                ReallinksEventBus.hmiController.changeScene(scene);
                ReallinksEventBus.extendController.changeScene(scene);
                ReallinksEventBus.scController.changeScene(scene);
                ReallinksEventBus.shController.changeScene(scene);
                ReallinksEventBus.sprayController.changeScene(scene);
                // Posts a bare String as an event; subscribers that accept String receive the
                // scene name.
                EventBusUtil.post(newSysData.getSceneType().getName());

                CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "scenetype", newSysData.getSceneType().getName());

                newSysData.setSceneType(null);
                isDiff = true;
            }

            // Fan speed only goes to the fresh-air controller; other controllers are not told.
            if (newSysData.getFanSpeed() != null) {
                systemState.setFanSpeed(newSysData.getFanSpeed());

                // Throws before INIT_INITCONFIG because the controller is still null, leaving the
                // fan speed pending for the next tick.
                ReallinksEventBus.freshAirController.setSuAirFanSp(newSysData.getFanSpeed());

                CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "fanspeed", newSysData.getFanSpeed());

                newSysData.setFanSpeed(null);
                isDiff = true;
            }

            // The snapshot dereferences mode and scene type, so both must be non-null in
            // systemState; otherwise the exception is caught below, logged, and no snapshot is
            // posted for this tick.
            if (isDiff) {
                EventBusUtil.post(new SystemStateMessage()
                        .setSSMessageId("")
                        .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                        .setSystemSwitch(ReallinksEventBus.systemState.getSystemSwitch())
                        .setMode(ReallinksEventBus.systemState.getMode().toStr())
                        .setScene(ReallinksEventBus.systemState.getSceneType().getName())
                        .setFanSpeed(ReallinksEventBus.systemState.getFanSpeed()));
            }
        } catch (Exception e) {
            XLog.e("sync new systemState failure, exception->", e);
        }
    }

    /**
     * Walks the init subphases in order, falling through to the next one within a single tick
     * whenever a step succeeds. Steps that must wait (network config, device sync) return or
     * block, so a later tick picks up at the saved subphase. Without network it jumps straight to
     * reading local config files.
     */
    private void executeInitTask() {
        try {
            String responseConfig = null;

            // Listener registration happens only in the very first INIT subphase, so retries of
            // later subphases do not register the same subscribers again.
            if (eventType.getSubType().equals(RLEventType.INIT.getSubType())) {
                EventBusUtil.register(ScheduleSerialIOServer.getInstance());
                EventBusUtil.register(ScheduleNetworkIOServer.getInstance());
                EventBusUtil.register(new UploadDataMQListener());
                eventType = RLEventType.INIT_GETCONFIG;
            }

            // The check is made on each pass; without network the flow skips config fetch, MQTT
            // and the sync wait and builds controllers from whatever config files are already on
            // disk.
            if (CommonUtils.isNetworkEnable()) {
                if (eventType.getSubType().equals(RLEventType.INIT_GETCONFIG.getSubType())) {
                    // Builds the config URL from baseconfig.json's "domain" and "hvac_" plus the
                    // licence key; the response lives only in a local, so it survives only within
                    // this tick.
                    String config = FileUtils.readFileToString(new File(getPath() + "baseconfig.json"), "UTF-8");
                    JsonNode root = new ObjectMapper().readTree(config);
                    String url = "%s/platform/auth/getMqttConfig?edgeNo=hvac_%s";
                    String serviceurl = root.get("domain").asText();
                    url = String.format(url, serviceurl, licenseKey);
                    // Moves to INIT_CONNECTMQTT even when the body is empty; the next step checks
                    // the body and steps back to INIT_GETCONFIG if so.
                    responseConfig = HttpUtil.createGet(url).execute().body();
                    XLog.i("serviceurl->" + serviceurl + " licenseKey->" + licenseKey);
                    XLog.i("getConfig result length->" + (responseConfig == null ? 0 : responseConfig.length()));
                    eventType = RLEventType.INIT_CONNECTMQTT;
                }

                // If this subphase is reached on a later tick, responseConfig is null because it
                // is a local, so the empty check sends the flow back to INIT_GETCONFIG to fetch
                // again.
                if (eventType.getSubType().equals(RLEventType.INIT_CONNECTMQTT.getSubType())) {

                    // Trace: empty body in tick 1 → INIT_GETCONFIG; tick 2 fetches again and, if
                    // non-empty, connects in the same tick.
                    if ((Strings.emptyToNull(responseConfig)) == null) {
                        XLog.e("connect failure, get config result->null or empty!");
                        eventType = RLEventType.INIT_GETCONFIG;
                        return;
                    }

                    // A non-zero "code" posts ERROR_INIT and returns without changing the
                    // subphase; the next tick arrives with no body and steps back to
                    // INIT_GETCONFIG, so a rejected fetch is retried every other tick.
                    JsonNode root = new ObjectMapper().readTree(responseConfig);
                    if (root.get("code").asInt() != 0) {
                        XLog.e("connect failure, get config result->null or empty!");
                        EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_INIT.code, "获取云服务配置异常"));
                        return;
                    }

                    // Password is the MD5 of SHA-256(secret) concatenated with the config's
                    // timestamp and a fixed suffix, so it depends on both values returned by the
                    // server.
                    MqttConfig config = MqttConfig.fromJson(root.get("data"));
                    // Client id and username are built from the licence key, e.g. key K gives
                    // client id "mqttedge_edgehvac_K" and username "hvac_K"; this instance is the
                    // callback, which is why syncDevice can notify the lock the init task waits
                    // on.
                    String password = SecureUtil.md5(SecureUtil.sha256(config.getSecret()) + config.getTs() + "SALT_PLACEHOLDER");
                    try {
                        // A connection failure is only logged; the flow still moves on to the
                        // second broker and then to the sync wait.
                        Mqtt5Client.getInstance()
                                .setClientid("mqttedge_edgehvac_" + licenseKey)
                                .setUsername("hvac_" + licenseKey)
                                .setEdgeId(licenseKey)
                                .setPassword(password)
                                .setBroker(config.getServerUrl())
                                .setPort(config.getPort())
                                .setCallback(this)
                                .open();

                        EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.NONE.code, "连接云服务成功"));
                    } catch (Exception e) {
                        XLog.e("connect mqtt server failure, exception->", e);
                    }

                    //dog
                    String configD = FileUtils.readFileToString(new File(getPath() + "baseconfig.json"), "UTF-8");
                    // Same fetch-and-connect sequence for the second ("dog") broker with the
                    // "dog_" prefix; any failure here is logged and does not stop init.
                    JsonNode rootD = new ObjectMapper().readTree(configD);
                    String urlD = "%s/platform/auth/getMqttConfig?edgeNo=dog_%s";
                    String serviceurlD = rootD.get("domain").asText();
                    urlD = String.format(urlD, serviceurlD, getLicenseKey());
                    String responseConfigD = HttpUtil.createGet(urlD).execute().body();
                    XLog.i("(dog)init mqtt serviceurl->" + serviceurlD + " licenseKey->" + getLicenseKey());
                    XLog.i("(dog)init mqtt getConfig result length->" + (responseConfigD == null ? 0 : responseConfigD.length()));

                    // An empty body or non-zero code skips the second broker entirely; there is no
                    // retry for it in these init steps.
                    if ((Strings.emptyToNull(responseConfigD)) == null) {
                        XLog.e("(dog)init mqtt connect failure, get config result->null or empty!");
                    } else {
                        JsonNode dogRoot = new ObjectMapper().readTree(responseConfigD);
                        // The callback is a new instance from of(); its dog handlers use only
                        // static state (ip, devices), so they behave the same as on this instance.
                        if (dogRoot.get("code").asInt() == 0) {
                            MqttConfig dogConfig = MqttConfig.fromJson(dogRoot.get("data"));
                            String passwordD = SecureUtil.md5(SecureUtil.sha256(dogConfig.getSecret()) + dogConfig.getTs() + "SALT_PLACEHOLDER");
                            try {
                                // Password derivation matches the primary broker's: MD5 of
                                // SHA-256(secret), timestamp and the same fixed suffix.
                                DogMqtt5Client.getInstance()
                                        .setClientid("mqttedge_edgedog_" + getLicenseKey())
                                        .setUsername("dog_" + getLicenseKey())
                                        .setEdgeId(getLicenseKey())
                                        .setPassword(passwordD)
                                        .setBroker(dogConfig.getServerUrl())
                                        .setPort(dogConfig.getPort())
                                        .setCallback(this.of())
                                        .open();
                            } catch (Exception e) {
                                XLog.e("(dog)init mqtt connect mqtt server failure, exception->", e);
                            }
                        }
                    }
                    //dog

                    eventType = RLEventType.INIT_GETDEVICESSYNCCONFIG;
                }

                // Blocks the scheduler thread for up to 60000 ms waiting for syncDevice to notify
                // after unpacking the product archive; on timeout it carries on with whatever
                // config is on disk.
                if (eventType.getSubType().equals(RLEventType.INIT_GETDEVICESSYNCCONFIG.getSubType())) {

                    // If syncDevice notifies before this wait starts the notify is lost, but it
                    // has already set INIT_READCONFIG, and this step sets the same value after the
                    // wait times out.
                    synchronized (lock) {
                        lock.wait(60000);
                        eventType = RLEventType.INIT_READCONFIG;
                    }
                }
            } else {
                // The offline path goes straight to reading the local config files.
                eventType = RLEventType.INIT_READCONFIG;
                XLog.e("network enable->false, start int local service...");
            }

            // Reads product.json and productService.json from the config folder; a missing or bad
            // file throws to the outer catch, leaving this subphase to be retried on the next
            // tick.
            if (eventType.getSubType().equals(RLEventType.INIT_READCONFIG.getSubType())) {
                // Replaces the shared product info, so getProductInfo() returns the freshly parsed
                // file from here on.
                product = RLProductInfo.of(new File(configPath + "product.json"));

                productService = ProductService.of(new File(configPath + "productService.json"));

                EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.NONE.code, "读取配置成功"));

                // When product.json names a master edge, subscribes to that edge's business topic
                // on the primary client.
                if ((product.getEdge() != null) && !product.getEdge().getMaster().isEmpty()) {
                    Mqtt5Client.getInstance().subOtherEdgeBusiness(product.getEdge().getMaster());
                }

                eventType = RLEventType.INIT_INITCONFIG;
            }

            // Builds one device map per category, then creates each controller only if it is still
            // null, so a repeated pass keeps existing controllers and their maps and only refills
            // the global device map.
            if (eventType.getSubType().equals(RLEventType.INIT_INITCONFIG.getSubType())) {
                ConcurrentHashMap<String, Device> host = new ConcurrentHashMap<>();
                // Each call also adds the same Device objects to the global map, so a controller's
                // map and the global map hold shared instances.
                initDevicesFromJson(product.getHost(), host);

                ConcurrentHashMap<String, Device> fresh = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getFreshAir(), fresh);

                ConcurrentHashMap<String, Device> hex = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getHeatExchange(), hex);

                ConcurrentHashMap<String, Device> hmi = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getTerminal(), hmi);

                ConcurrentHashMap<String, Device> other = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getOther(), other);

                ConcurrentHashMap<String, Device> sh = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getSmartHome(), sh);

                ConcurrentHashMap<String, Device> sc = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getSmartCar(), sc);

                ConcurrentHashMap<String, Device> ss = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getSpray(), ss);

                // Each new controller is registered on the event bus so it receives posted
                // messages.
                if (energyController == null) {
                    energyController = EnergyController.of(host);
                    EventBusUtil.register(energyController);
                }

                if (freshAirController == null) {
                    freshAirController = FreshAirController.of(fresh);
                    EventBusUtil.register(freshAirController);
                }

                if (hexController == null) {
                    hexController = HexController.of(hex);
                    EventBusUtil.register(hexController);
                }

                if (hmiController == null) {
                    hmiController = HMIController.of(hmi);
                    EventBusUtil.register(hmiController);
                }

                if (shController == null) {
                    shController = SmartHomeController.of(sh);
                    EventBusUtil.register(shController);
                }

                if (scController == null) {
                    scController = SmartCarController.of(sc);
                    EventBusUtil.register(scController);
                }

                if (extendController == null) {
                    extendController = ExtendController.of(other);
                    EventBusUtil.register(extendController);
                }

                if (sprayController == null) {
                    sprayController = SprayController.of(ss);
                    EventBusUtil.register(sprayController);
                }

                EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.NONE.code, "初始化系统成功"));
                eventType = RLEventType.INIT_STARTSCHEDULETASK;
            }

            // Hands devices to the I/O schedulers by protocol type and starts slave, master-slave,
            // local-control and scene-link handling, then parks the system in STOP until a
            // switch-on request arrives.
            if (eventType.getSubType().equals(RLEventType.INIT_STARTSCHEDULETASK.getSubType())) {

                // Registered before open() so the slave manager can already receive events once it
                // starts.
                EventBusUtil.register(SlaveManage.getInstance());
                SlaveManage.getInstance().open();
                MasterSlaveManage.getInstance().open();
                // starts LocalControl when it isn't running, then connects to it
                LocalControlManage.getInstance().runTask();
                LocalControlManage.getInstance().runTask();

                // SceneLinkManage gets the live global map, so later device changes are visible to
                // it.
                SceneLinkManage.getInstance().setDevices(devices).getSceneLinkInfo();

                // Devices without a protocol are skipped. A Modbus RTU device goes to the serial
                // scheduler, and each of the five listed network protocol types goes to the
                // network scheduler. A device with any other protocol is polled by neither.
                devices.values().forEach(d ->
                    d.getProtocol().ifPresent(p -> {
                        if (p instanceof ModbusRtuProtocol) {
                            ScheduleSerialIOServer.getInstance().addDevice(d);
                        }
                        if (p instanceof ModbusTcpProtocol
                                || p instanceof TuyaHttpProtocol
                                || p instanceof MIPYUdpProtocol
                                || p instanceof TeslaHttpProtocol
                                || p instanceof YYUdpProtocol) {
                            ScheduleNetworkIOServer.getInstance().addDevice(d);
                        }
                    })
                );

                // After init the machine sits in STOP: the next tick closes the controllers and
                // then runs the stop rules until a business message turns the system on.
                eventType = RLEventType.STOP;
            }

        } catch (Exception e) {
            // The subphase is left unchanged, so the failed step runs again on the next tick.
            XLog.e("execute init task failure, exception->", e);
            EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_INIT.code, CommonUtils.getExceptionAllinformation(e)));
        }
    }

    /**
     * Builds a Device for each product entry from its model JSON file, downloading the model first
     * if needed, and stores it in both the controller's map and the global map. A failing entry is
     * logged and skipped while the rest are still loaded.
     */
    private void initDevicesFromJson(List<RLProductInfo.RLDevice> rlDevices, Map<String, Device> controllerDevices) {
        // A category missing from product.json gives no devices, and the controller is still
        // created with an empty map.
        if (rlDevices == null) {
            return;
        }

        // The try sits inside the loop so one bad entry, such as one without a modelId, does not
        // stop the others.
        rlDevices.forEach(rlDevice -> {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // The model file name is the modelId plus ".json" in the config folder; a missing
                // modelId makes requireNonNull throw and skips the device.
                String filePath = configPath + Objects.requireNonNull(rlDevice.getExpands().get("modelId")) + ".json";

                File file = new File(filePath);
                // Downloads only when the file is missing, so a cached model file is never
                // refreshed here; a failed download makes the read below throw for this device.
                if (!file.exists()) {
                    downloadJson(Objects.requireNonNull(rlDevice.getExpands().get("modelId")).toString(), filePath);
                }

                // Structure comes from the model file; identity, secret, name and icon come from
                // the product entry.
                Device d = Device.of(mapper.readTree(new File(filePath)));
                d.setDeviceSecret(rlDevice.getDeviceSecret());
                d.setModelId(Objects.requireNonNull(rlDevice.getExpands().get("modelId")).toString());
                d.setDeviceId(rlDevice.getDeviceId());
                d.setProductName(rlDevice.getDeviceName());
                d.setDeviceIcon(rlDevice.getDeviceIcon());
                // Exactly six keys (runtime, areaPath, enable, deviceLink, rolePath, setting) are
                // stored as device expands; every other key, modelId included, goes to the meta
                // expands.
                for (Map.Entry<String, Object> expand : rlDevice.getExpands().entrySet()) {
                    if (expand.getKey().equals("runtime") || expand.getKey().equals("areaPath") || expand.getKey().equals("enable") || expand.getKey().equals("deviceLink") || expand.getKey().equals("rolePath") || expand.getKey().equals("setting")) {
                        d.addDeviceExpand(expand.getKey(), expand.getValue());
                    } else {
                        d.addMetaExpand(expand.getKey(), expand.getValue());
                    }
                }
                // Keyed by device id, so a second entry with the same id replaces the first in
                // both maps.
                controllerDevices.put(d.getDeviceId(), d);
                devices.put(d.getDeviceId(), d);
            } catch (Exception e) {
                // The stage message uses the current subphase, which is INIT_INITCONFIG in this
                // call path.
                XLog.e("init devices failure, exception->", e);
                EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_INIT.code, e.toString()));
            }
        });
    }

    /**
     * Fetches the model JSON named after the modelId from the file server into path.
     */
    private void downloadJson(String name, String path) {
        FileDownload.downloadWithHutool("https://backend-filesvr.example/jsons/" + name + ".json", path);
    }

    /**
     * Opens all controllers with the current mode and applies the scene held in systemState, then
     * moves to RUNNING. If a step throws, the phase stays START and the whole sequence runs again
     * on the next tick.
     */
    private void executeStartTask() {
        try {
            // Recorded before anything can fail, so a later switch-on will close the controllers
            // and wait even if this open did not complete.
            lastMode = systemState.getMode();

            if (eventType.getSubType().equals(RLEventType.START.getSubType())) {

                ReallinksEventBus.energyController.open(systemState.getMode());
                ReallinksEventBus.freshAirController.open(systemState.getMode());
                ReallinksEventBus.hexController.open(systemState.getMode());
                ReallinksEventBus.hmiController.open(systemState.getMode());
                ReallinksEventBus.extendController.open(systemState.getMode());
                ReallinksEventBus.scController.open(systemState.getMode());
                ReallinksEventBus.shController.open(systemState.getMode());
                ReallinksEventBus.sprayController.open(systemState.getMode());

                // Here the scene is chosen with equal() on the SceneType; any type other than
                // LEAVEHOME or SLEEP, AUTO included, gets AutoScene. A null scene type throws and
                // keeps the phase in START.
                Scene<String, SceneData> scene;
                if (systemState.getSceneType().equal(SceneType.LEAVEHOME)) {
                    scene = new LeaveHomeScene();
                } else if (systemState.getSceneType().equal(SceneType.SLEEP)) {
                    scene = new SleepScene();
                } else {
                    scene = new AutoScene();
                }

                ReallinksEventBus.energyController.changeScene(scene);
                ReallinksEventBus.freshAirController.changeScene(scene);
                ReallinksEventBus.hexController.changeScene(scene);
                ReallinksEventBus.hmiController.changeScene(scene);
                ReallinksEventBus.extendController.changeScene(scene);
                ReallinksEventBus.scController.changeScene(scene);
                ReallinksEventBus.shController.changeScene(scene);
                ReallinksEventBus.sprayController.changeScene(scene);
            }

            // Only reached when every open and changeScene call succeeded.
            eventType = RLEventType.RUNNING;
        } catch (Exception e) {
            // Posted with ERROR_START while eventType still holds START, so the message names the
            // phase that failed.
            XLog.e("execute start task failure, exception->", e);
            EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_START.code, CommonUtils.getExceptionAllinformation(e)));
        }
    }

    /**
     * Turns RUNNING into RUNNING_STARTPOLICYTASK once, then on each tick runs the running and
     * scene-link rules and syncs device properties when a mode is set.
     */
    private void executeRunningTask() {
        try {
            // Both checks run in the same tick, so the rules already run on the tick that switches
            // the subphase.
            if (eventType.getSubType().equals(RLEventType.RUNNING.getSubType())) {
                eventType = RLEventType.RUNNING_STARTPOLICYTASK;
            }

            if (eventType.getSubType().equals(RLEventType.RUNNING_STARTPOLICYTASK.getSubType())) {
                PolicyManage.getInstance().executeRunningRule();
                SceneLinkManage.getInstance().startRule();
                // Property sync is skipped while no mode is set.
                if (getCurrentModeType() != null) {
                    SyncDeviceProperty.getInstance().syncPropertiesInRunning();
                }
            }

            // Saves the current time as closeSysAt at most once an hour while running. Example:
            // closeSysAt = T, a tick at T + 3 600 010 ms exceeds 3 600 000, so T is replaced and
            // saved; a tick at T + 3 599 000 ms does nothing.
            if (System.currentTimeMillis() - closeSysAt > (3600 * 1000)){
                closeSysAt = System.currentTimeMillis();
                CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "closeSysAt", String.valueOf(closeSysAt));
            }
        } catch (Exception e) {
            XLog.e("execute running task failure, exception->", e);
            EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_RUNNING.code, CommonUtils.getExceptionAllinformation(e)));
        }
    }

    /**
     * Runs the protect rule on every tick while the subphase equals PROTECT's; this method never
     * leaves the phase itself.
     */
    private void executeProtectTask() {
        try {
            if (eventType.getSubType().equals(RLEventType.PROTECT.getSubType())) {
                PolicyManage.getInstance().executeProtectRule();
            }
        } catch (Exception e) {
            XLog.e("execute protect task failure, exception->", e);
            EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_PROTECT.code, e.toString()));
        }
    }

    /**
     * First pass closes all controllers, moves to STOP_EXECUTETASK and sleeps; every later tick in
     * that subphase runs the stop rule and syncs device properties for the stopped state.
     */
    private void executeStopTask() {
        try {
            // Example: 12 HMI devices → sleep 12000 ms, which with the 10000 ms delay pushes the
            // next tick to about 22 s after this one started; with 5 or fewer devices the sleep is
            // 5000 ms.
            if (eventType.getSubType().equals(RLEventType.STOP.getSubType())) {

                ReallinksEventBus.energyController.close();
                ReallinksEventBus.freshAirController.close();
                ReallinksEventBus.hexController.close();
                ReallinksEventBus.hmiController.close();
                ReallinksEventBus.extendController.close();
                ReallinksEventBus.shController.close();
                ReallinksEventBus.scController.close();
                ReallinksEventBus.sprayController.close();

                // Set before the sleep so a failure in the sleep or later still leaves the close
                // step done and not repeated.
                eventType = RLEventType.STOP_EXECUTETASK;
                try {
                    int deviceCount = ReallinksEventBus.hmiController.getDevices().keySet().size();
                    if (deviceCount > 5) {
                        Thread.sleep(deviceCount * 1000L);
                    }else {
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (eventType.getSubType().equals(RLEventType.STOP_EXECUTETASK.getSubType())) {
                // Runs every tick while stopped, so stop rules and stopped-state property sync
                // keep being applied.
                PolicyManage.getInstance().executeStopRule();
                SyncDeviceProperty.getInstance().syncPropertiesInStop();
            }
        } catch (Exception e) {
            XLog.e("execute stop task failure, exception->", e);
            EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_STOP.code, CommonUtils.getExceptionAllinformation(e)));
        }
    }

    /**
     * Failures here are reported with ERROR_GLOBAL using the current phase, and do not change
     * eventType.
     */
    private void executeGlobalTask() {
        try {
            PolicyManage.getInstance().executeGlobalRule();
        } catch (Exception e) {
            XLog.e("execute global task failure, exception->", e);
            EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_GLOBAL.code, e.toString()));
        }
    }

    /**
     * Handles the device-sync reply off the MQTT thread: downloads the product archive from
     * zipUrl, unpacks it into the config folder and wakes the init task waiting for it.
     */
    private void syncDevice(String message) {
        // Runs on the pool created in open(), so open() must have run before any sync reply
        // arrives.
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode root = mapper.readTree(message);
                // A message without zipUrl makes get() return null, the asText() call throws, and
                // an ERROR_INIT message is posted.
                String url = root.get("zipUrl").asText();
                String productPath = configPath + "product.zip";

                // With an existing archive the parent folder, which is the whole config folder, is
                // passed to HVACFileUtil.deleteFile before the new archive is downloaded, so model
                // files cached there are fetched again in INIT_INITCONFIG.
                File f = new File(productPath);
                if (!f.exists()) {
                    HVACFileUtil.createFile(productPath);
                } else {
                    HVACFileUtil.deleteFile(f.getParentFile());
                }

                // The archive is saved to config/product.zip and unpacked into the same folder,
                // producing the product.json and productService.json that INIT_READCONFIG reads.
                FileDownload.downloadWithHutool(url, productPath);

                ZipUtil.unzip(configPath + "product.zip", configPath);

                // Setting INIT_READCONFIG here means the next tick rereads the config even if the
                // init task was not waiting at that moment.
                eventType = RLEventType.INIT_READCONFIG;
                XLog.i("change eventType->" + eventType.toString());
                // notify() needs the monitor, hence the synchronized block; it wakes the
                // INIT_GETDEVICESSYNCCONFIG wait early instead of letting it run out its 60 s.
                synchronized (lock) {
                    lock.notify();
                }

            } catch (Exception e) {
                XLog.e("syncDevice failure, exception->", e);
                EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_INIT.code, "download product file failure!"));
            }
        });
    }

    /**
     * Turns a business command into pending changes in newSysData and replies at once; the changes
     * themselves are applied on the scheduler's next tick. Example: {systemSwitch: true, mode: X}
     * sets both pending fields, and the next tick restarts if running, then moves to START.
     */
    private void realBusinessMsg(String message) {
        BusinessMessage businessMessage = null;
        try {
            businessMessage = BusinessMessage.of(message);
            // The mode is read only when a switch value is present and stored only for switch-on;
            // a switch-off leaves any pending mode as it is.
            if (businessMessage.getContent().get("systemSwitch") != null) {
                // The cast needs a JSON boolean; any other type throws ClassCastException and the
                // error reply is sent.
                Boolean systemSwitch = (Boolean) (businessMessage.getContent().get("systemSwitch"));
                String mode = String.valueOf(businessMessage.getContent().get("mode"));

                // A switch-on with no "mode" key passes the string "null" to ModeType.toModeType.
                if (systemSwitch) {
                    newSysData.setSystemSwitch(true);
                    newSysData.setMode(ModeType.toModeType(mode));
                } else {
                    newSysData.setSystemSwitch(false);
                }
                // Any manual switch command turns off an enabled runtime schedule, saves the
                // product info and reports the updated schedule; getEdge() must be non-null here.
                RLProductInfo.Edge.RunTime runtime = getProductInfo().getEdge().getRuntime();
                if (runtime != null && runtime.getEnable()) {
                    runtime.setEnable(false);
                    getProductInfo().updateProductInfoToDisk();
                    Map<String, Object> map = new HashMap<>();
                    map.put("enable", runtime.getEnable());
                    map.put("list", runtime.getList());
                    EventBusUtil.post(OthersMessageReply.of("", String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", "sysRuntimeSet", "update", map));
                }
            }

            // Scene and fan speed are independent of the switch, so one message may set several
            // pending fields at once.
            if (businessMessage.getContent().get("scene") != null){
                String scene = String.valueOf(businessMessage.getContent().get("scene"));
                newSysData.setSceneType(SceneType.toSceneType(scene));
            }

            if (businessMessage.getContent().get("fanSpeed") != null){
                String fanSpeed = String.valueOf(businessMessage.getContent().get("fanSpeed"));
                newSysData.setFanSpeed(fanSpeed);
            }

            // The success reply only confirms the request was buffered, not that it was applied.
            EventBusUtil.post(BusinessMessageReply.of("", businessMessage.getMessageId(), String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, ""));
        } catch (Exception e) {
            XLog.e("real business's message failure, exception->", e);
            // The message id is echoed only if parsing got far enough to create businessMessage;
            // otherwise an empty id is sent.
            EventBusUtil.post(BusinessMessageReply.of("", (businessMessage != null ? businessMessage.getMessageId() : ""), String.valueOf(System.currentTimeMillis()), HVACError.ERROR_SYSEVENT.code, e.toString()));
        }
    }

    /**
     * Routes a primary-broker message by topic suffix; the checks are separate ifs, not else-ifs,
     * so every handler whose suffix matches runs.
     */
    @Override
    public void onRecMqttMessage(String topic, String message) {
        XLog.i("receive mqtt message, topic->" + topic + " content->" + message);
        Mqtt5Client mqtt = Mqtt5Client.getInstance();

        // Property reads and writes act on the shared global device map.
        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.PROPERTIES_WRITE))) {
            MqttResponse.realWritePropertyMsg(getDevices(), message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.PROPERTIES_READ))) {
            MqttResponse.realReadPropertyMsg(getDevices(), message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.FUNCTION_INVOKE))) {
            MqttResponse.realFunctionMsg(message);
        }

        // The sync reply is what releases the init task's 60 s wait, through syncDevice.
        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.DEVICES_SYNC_REPLY))) {
            syncDevice(message);
        }

        // Business commands only buffer changes; see realBusinessMsg.
        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.BUSINESS))) {
            realBusinessMsg(message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.DEBUG))) {
            DebugManage.getInstance().setDevices(getDevices()).realDebugMsg(message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.SMARTCAR))) {
            SmartCarManage.getInstance().setDevices(getDevices()).realCarMsg(message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.OTHERS_INFO_REPLY))) {
            OthersManage.getInstance().setDevices(getDevices()).realOthersInfoMsg(message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.OTHERS))) {
            OthersManage.getInstance().setDevices(getDevices()).realOthersMsg(message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.RULEENGINE))) {
            SceneLinkManage.getInstance().setDevices(getDevices()).realSceneLinkMsg(message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.RULEENGINE_INFO_REPLY))) {
            SceneLinkManage.getInstance().realSceneLinkInfoMsg(message);
        }

        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.RULEENGINE_UPLOAD_REPLY))) {
            SceneLinkManage.getInstance().realUploadReplyMsg(message);
        }

        // Online and offline replies share one handler.
        if (topic.endsWith(mqtt.getTopicTypeStr(TopicType.ONLINE_REPLY)) || topic.endsWith(mqtt.getTopicTypeStr(TopicType.OFFLINE_REPLY))) {
            MqttResponse.realOnlineOrOfflineMsg(message);
        }
    }

    /**
     * After each primary-broker (re)connect, posts a state snapshot. Outside the connect and
     * sync-wait subphases it also republishes each device's status and properties; during them it
     * sends the local product info as the device-sync request.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        XLog.i("receive connect complete message, reconnect->" + reconnect + " serverURI->" + serverURI);

        // Dereferences mode and scene type, so a connect while either is null throws out of the
        // callback before any device messages are sent.
        EventBusUtil.post(new SystemStateMessage()
                .setSSMessageId("")
                        .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                        .setSystemSwitch(ReallinksEventBus.systemState.getSystemSwitch())
                        .setMode(ReallinksEventBus.systemState.getMode().toStr())
                        .setScene(ReallinksEventBus.systemState.getSceneType().getName())
                        .setFanSpeed(ReallinksEventBus.systemState.getFanSpeed()));

        // During INIT_CONNECTMQTT or INIT_GETDEVICESSYNCCONFIG the devices are not loaded yet, so
        // the else branch sends the sync request instead of device reports.
        if (!eventType.getSubType().equals(RLEventType.INIT_GETDEVICESSYNCCONFIG.getSubType()) && !eventType.getSubType().equals(RLEventType.INIT_CONNECTMQTT.getSubType())) {
            String time = String.valueOf(System.currentTimeMillis());
            // For each device: an online message with code 0, or an offline message with its error
            // code and detail, followed by a property report.
            getDevices().forEach((id, device) -> {
                if (device.getState().equals(DeviceState.ONLINE)) {
                    OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                    onlineMessage.setOnlineAt(time);
                    onlineMessage.setRetCode(0);
                    onlineMessage.setRetMsg("");
                    EventBusUtil.post(onlineMessage);
                } else {
                    OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(device.getDeviceId()));
                    offlineMessage.setOfflineAt(time);
                    offlineMessage.setRetCode(device.getErrorType().code);
                    offlineMessage.setRetMsg(device.getDetail());
                    EventBusUtil.post(offlineMessage);
                }

                // Properties with a null value are left out of the report; the error code and
                // detail are sent even for online devices.
                ReportPropertyMessage reportPropertyMessage = new ReportPropertyMessage();
                reportPropertyMessage.setDeviceId(String.valueOf(device.getDeviceId()));
                reportPropertyMessage.setMessageId("");
                reportPropertyMessage.setRetCode(device.getErrorType().code);
                reportPropertyMessage.setRetMsg(device.getDetail());
                reportPropertyMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                // Builds the report's property map from id to current value.
                device.getProperties().forEach(p -> {
                    if (p.getValue() != null) {
                        reportPropertyMessage.getProperties().put(p.getId(), p.getValue());
                    }
                });
                EventBusUtil.post(reportPropertyMessage);
            });

        } else {
            // Sends the current product.json as content, or an empty string when the file does not
            // exist yet, as on first start.
            try {
                SyncDevicesMessage syncDevicesMessage = new SyncDevicesMessage();
                syncDevicesMessage.setMessageId("");
                // The file is parsed and serialized again rather than sent raw, so a malformed
                // file throws and takes the catch path.
                if (new File(configPath + "product.json").exists()) {
                    syncDevicesMessage.setContent(RLProductInfo.of(new File(configPath + "product.json")).toJson(RLProductInfo.class));
                } else {
                    syncDevicesMessage.setContent("");
                }
                syncDevicesMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                EventBusUtil.post(syncDevicesMessage);
            } catch (Exception e) {
                // Even on a parse failure, an empty sync message is still sent so the sync request
                // goes out.
                EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, eventType.getType(), eventType.getSubType(), HVACError.ERROR_INIT.code, "get productInfo failure, exception->" + e));
                SyncDevicesMessage syncDevicesMessage = new SyncDevicesMessage();
                syncDevicesMessage.setMessageId("");
                syncDevicesMessage.setContent("");
                syncDevicesMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                EventBusUtil.post(syncDevicesMessage);
            }
        }
    }

    /**
     * After each connect to the second ("dog") broker, reports this software as "hvac" with code 0
     * and the shared ip.
     */
    @Override
    public void connectCompleteOnDog(boolean reconnect, String serverURI) {
        XLog.i("(dog)receive connect complete message, reconnect->" + reconnect + " serverURI->" + serverURI);
        // ip may still be null if setIp was never called.
        EventBusUtil.post(SoftwareMessageReply.of("", "", String.valueOf(System.currentTimeMillis()), "hvac", 0, ip));
    }

    /**
     * Handles second-broker messages: a software query gets the same reply as a connect, and an
     * upgrade or reset topic republishes every device's status and properties.
     */
    @Override
    public void onRecMqttMessageOnDog(String topic, String message) {
        XLog.i("(Dog)receive mqtt message, topic->" + topic + " content->" + message);
        // Uses the dog client's own topic naming, not the primary client's.
        if (topic.endsWith(DogMqtt5Client.getInstance().getTopicTypeStr(TopicType.SOFTWARE))) {
            EventBusUtil.post(SoftwareMessageReply.of("", "", String.valueOf(System.currentTimeMillis()), "hvac", 0, ip));
        }

        // Republishes device status and property reports the same way as connectComplete, with
        // null property values left out.
        if (topic.endsWith(DogMqtt5Client.getInstance().getTopicTypeStr(TopicType.UPGRADE)) || topic.endsWith(DogMqtt5Client.getInstance().getTopicTypeStr(TopicType.RESET))) {
            String time = String.valueOf(System.currentTimeMillis());
            getDevices().forEach((id, device) -> {
                if (device.getState().equals(DeviceState.ONLINE)) {
                    OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                    onlineMessage.setOnlineAt(time);
                    onlineMessage.setRetCode(0);
                    onlineMessage.setRetMsg("");
                    EventBusUtil.post(onlineMessage);
                } else {
                    OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(device.getDeviceId()));
                    offlineMessage.setOfflineAt(time);
                    offlineMessage.setRetCode(device.getErrorType().code);
                    offlineMessage.setRetMsg(device.getDetail());
                    EventBusUtil.post(offlineMessage);
                }

                ReportPropertyMessage reportPropertyMessage = new ReportPropertyMessage();
                reportPropertyMessage.setDeviceId(String.valueOf(device.getDeviceId()));
                reportPropertyMessage.setMessageId("");
                reportPropertyMessage.setRetCode(device.getErrorType().code);
                reportPropertyMessage.setRetMsg(device.getDetail());
                reportPropertyMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                device.getProperties().forEach(p -> {
                    if (p.getValue() != null) {
                        reportPropertyMessage.getProperties().put(p.getId(), p.getValue());
                    }
                });
                EventBusUtil.post(reportPropertyMessage);
            });
        }
    }
}
