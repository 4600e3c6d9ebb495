/*
 * Runs a background loop that visits each registered device in turn and either executes one queued
 * read or write command or polls that device's properties, then publishes the results on the event
 * bus. open schedules the loop once on the supplied executor after 5 s, and the loop keeps that
 * thread busy until stop clears the shared flag or a sleep is interrupted. Replies reuse one
 * message object of each kind, reset before each use. Polled values go through convertValue, only
 * changed values are reported, and online/offline transitions and error details are kept on the
 * Device. setService must be called before open, and devices and commands may be added from other
 * threads while the loop runs.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Command;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceOperatorFactory;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.device.IOOperator;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReadPropertyMessageReply;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.DeviceProtocol;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Lombok generates accessors, equals/hashCode and toString for the fields; setService is written
 * by hand so that it returns the task for chaining.
 */
@Data
public abstract class ExecuteIOTask {
    /**
     * Captured once, when the class is loaded, and shared by every instance.
     */
    static long clearTimestamp = System.currentTimeMillis();
    /**
     * Keyed by the String form of the device id, so removeDevice and the command lookups must use
     * that same form. Being concurrent lets other threads add or remove devices while the loop
     * iterates.
     */
    protected Map<String, Device> devices = new ConcurrentHashMap<>();
    protected ScheduledExecutorService service;
    /**
     * A single reply object serves every read command; its id, timestamp, code, message and
     * properties are overwritten before each use.
     */
    protected ReadPropertyMessageReply readPropertyMessageReply = new ReadPropertyMessageReply();
    protected ReportPropertyMessage reportPropertyMessage = new ReportPropertyMessage();
    protected WritePropertyMessageReply writePropertyMessageReply = new WritePropertyMessageReply();
    /**
     * addCommand appends at the tail and the loop takes from the head, so commands run in arrival
     * order, one per device visit.
     */
    protected final ConcurrentLinkedDeque<Command> commands = new ConcurrentLinkedDeque<>();
    /**
     * Handle of the scheduled loop, set by open and cancelled and cleared by stop.
     */
    protected ScheduledFuture future = null;
    /**
     * Volatile so that a stop called on another thread is seen by the loop thread at its next
     * check. It is also cleared when one of the loop's sleeps is interrupted.
     */
    private volatile boolean state = true;

    /**
     * Implemented by subclasses and returns the task so that calls can be chained.
     */
    public abstract ExecuteIOTask setMark(String mark);

    /**
     * Must be called before open; without an executor open schedules nothing.
     */
    public ExecuteIOTask setService(ScheduledExecutorService service) {
        this.service = service;
        return this;
    }

    public void addCommand(Command command) {
        commands.add(command);
    }

    /**
     * A null device is ignored. A device with the same id replaces the earlier entry because both
     * map to the same key.
     */
    public ExecuteIOTask addDevice(Device device) {
        if (device == null) {
            return this;
        }
        devices.put(String.valueOf(device.getDeviceId()), device);
        return this;
    }

    /**
     * The key must be the String form of the device id used by addDevice; a null key is ignored.
     */
    public void removeDevice(String key) {
        if (key == null) {
            return;
        }
        devices.remove(key);
    }

    /**
     * Schedules a single run after 5000 ms. That run does not return until state is false, so it
     * holds one executor thread for the task's whole life.
     */
    public ExecuteIOTask open() {
        if (service == null) {
            return this;
        }
        future = service.schedule(() -> {
            // Each pass visits every device once and pauses 300 ms after each visit. With 4
            // devices and no commands, each device is therefore polled about every 1.2 s plus I/O
            // time.
            while (state) {
                try {
                    devices.values().forEach((device) -> {
                        // pending commands take precedence over the periodic poll
                        if (commands.size() > 0) {
                            // Takes the oldest command. That command may target any device, and
                            // the visited device is not polled on this visit. With devices A and B
                            // and one queued command, A's visit runs the command and only B is
                            // polled in that pass.
                            Command command = commands.removeFirst();
                            if (command instanceof ReadPropertyCommand) {
                                ReadPropertyCommand readPropertyCommand = (ReadPropertyCommand) command;
                                // The operator is built from the command's own device id and
                                // protocol, not from the device being visited.
                                IOOperator operator = DeviceOperatorFactory.createOperator(readPropertyCommand.getDeviceId(), (DeviceProtocol) readPropertyCommand.getProtocol());
                                // The shared reply is reset field by field so that nothing from
                                // the previous command leaks into this one.
                                readPropertyMessageReply.setDeviceId(readPropertyCommand.getDeviceId());
                                readPropertyMessageReply.setMessageId(readPropertyCommand.getMessageId());
                                readPropertyMessageReply.setTimestamp(String.valueOf(System.currentTimeMillis()));
                                readPropertyMessageReply.setEdgeId(ReallinksEventBus.getProductInfo().getEdge().getEdgeId());
                                readPropertyMessageReply.getProperties().clear();
                                readPropertyMessageReply.setRetCode(0);
                                readPropertyMessageReply.setRetMsg("");
                                Device finalDevice;
                                // Looks first among this task's devices and then in the global
                                // device registry, so a command can target a device this loop does
                                // not poll.
                                finalDevice = devices.get(readPropertyCommand.getDeviceId());
                                if (finalDevice == null) {
                                    finalDevice = ReallinksEventBus.getDevices().get(readPropertyCommand.getDeviceId());
                                }
                                // With no device found, nothing is posted. The return ends this
                                // visit, which also skips the 300 ms pause below.
                                if (finalDevice == null) {
                                    return;
                                }
                                try {
                                    // The result is read as a map from property id to raw value.
                                    Map data = (Map) operator.batchRead(finalDevice, new ArrayList<>(readPropertyCommand.getProperties().values()));
                                    Device finalDevice1 = finalDevice;
                                    readPropertyCommand.getProperties().values().forEach(propertyMetadata -> {
                                        Object value = data.get(propertyMetadata.getId());
                                        value = convertValue(propertyMetadata, value);
                                        // Properties that are missing from the result, or that
                                        // convert to null, are left out of the reply and keep
                                        // their stored value.
                                        if (value == null) {
                                            return;
                                        }
                                        if (propertyMetadata.getMetaDataType() instanceof StringType) {
                                            value = ((StringType) propertyMetadata.getMetaDataType()).convert(null, null, value);
                                        }
                                        propertyMetadata.setValue(value);
                                        readPropertyMessageReply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue());
                                        // The device's error is cleared only when at least one
                                        // property converts. If every value comes back null, the
                                        // earlier error state stays.
                                        finalDevice1.setErrorType(ErrorType.NONE);
                                        finalDevice1.setDetail("");
                                    });
                                } catch (Exception e) {
                                    XLog.e("schedule read properties exception->", e);
                                    // On failure the reply carries the READ code, the full
                                    // exception text and each requested property with its last
                                    // stored value.
                                    finalDevice.setErrorType(ErrorType.READ);
                                    readPropertyMessageReply.setRetCode(ErrorType.READ.code);
                                    readPropertyMessageReply.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                    new ArrayList<>(readPropertyCommand.getProperties().values()).forEach(propertyMetadata -> readPropertyMessageReply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue()));
                                } finally {
                                    // Posted exactly once per command whose device was found,
                                    // whether the read succeeded or failed.
                                    EventBusUtil.post(readPropertyMessageReply);
                                }
                            }
                            if (command instanceof WritePropertyCommand) {
                                WritePropertyCommand writePropertyCommand = (WritePropertyCommand) command;
                                writePropertyMessageReply.setDeviceId(writePropertyCommand.getDeviceId());
                                writePropertyMessageReply.setMessageId(writePropertyCommand.getMessageId());
                                writePropertyMessageReply.setTimestamp(String.valueOf(System.currentTimeMillis()));
                                writePropertyMessageReply.setEdgeId(ReallinksEventBus.getProductInfo().getEdge().getEdgeId());
                                writePropertyMessageReply.getProperties().clear();
                                writePropertyMessageReply.setRetCode(0);
                                writePropertyMessageReply.setRetMsg("");
                                Device finalDevice;
                                finalDevice = devices.get(writePropertyCommand.getDeviceId());
                                if (finalDevice == null) {
                                    finalDevice = ReallinksEventBus.getDevices().get(writePropertyCommand.getDeviceId());
                                }
                                if (finalDevice == null) {
                                    return;
                                }
                                // The operator is keyed by the referenced device id when one is
                                // given. The device itself is still looked up by the command's
                                // deviceId above.
                                String id = writePropertyCommand.getReferDeviceId() != null ? writePropertyCommand.getReferDeviceId() : writePropertyCommand.getDeviceId();
                                IOOperator operator = DeviceOperatorFactory.createOperator(id, (DeviceProtocol) writePropertyCommand.getProtocol());
                                // The operator needs the device's expands to address the write.
                                operator.setExpands(finalDevice.getExpands());
                                List<PropertyMetadata> successMessage = new ArrayList<>();
                                Device finalDevice1 = finalDevice;
                                new ArrayList<>(writePropertyCommand.getProperties().values()).forEach(propertyMetadata -> {
                                    // Cleared before each property so that a failure reply carries
                                    // only the property that failed.
                                    writePropertyMessageReply.getProperties().clear();
                                    try {
                                        // Numeric properties are scaled for the capability before
                                        // writing, and other types are written as given. The
                                        // stored value set below is always the unscaled requested
                                        // value.
                                        Object value = propertyMetadata.getMetaDataType() instanceof NumberType ? propertyMetadata.getScaleWriteValue(writePropertyCommand.getCapabilityId(), propertyMetadata.getSValue()) : propertyMetadata.getSValue();
                                        operator.control(finalDevice1, propertyMetadata, value);
                                        successMessage.add(propertyMetadata);
                                        // The stored value is updated and change notices are sent
                                        // only after control succeeds.
                                        propertyMetadata.setValue(propertyMetadata.getSValue());
                                        noticeUpdatePropertyValue(finalDevice1, propertyMetadata, propertyMetadata.getSValue());
                                        noticeUpdatePropertyValueToSlave(finalDevice1);
                                    } catch (Exception e) {
                                        XLog.e("schedule write properties exception->", e);
                                        // Each failing property posts its own failure reply at
                                        // once and marks the device WRITE. Later successes in the
                                        // same command can override that.
                                        finalDevice1.setErrorType(ErrorType.WRITE);
                                        writePropertyMessageReply.setRetCode(ErrorType.WRITE.code);
                                        writePropertyMessageReply.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                        writePropertyMessageReply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue());
                                        EventBusUtil.post(writePropertyMessageReply);
                                    }
                                });
                                // Example with p1 succeeding and p2 failing: a failure reply for
                                // p2 is posted, then this success reply lists p1 with its
                                // requested value, and the device error returns to NONE. If every
                                // property fails, no success reply is sent and the WRITE error
                                // stays.
                                if (successMessage.size() > 0) {
                                    writePropertyMessageReply.getProperties().clear();
                                    writePropertyMessageReply.setRetCode(ErrorType.NONE.code);
                                    writePropertyMessageReply.setRetMsg("");
                                    successMessage.forEach((propertyMetadata -> {
                                        writePropertyMessageReply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getSValue());
                                    }));
                                    EventBusUtil.post(writePropertyMessageReply);
                                    finalDevice.setErrorType(ErrorType.NONE);
                                    finalDevice.setDetail("");
                                }
                            }
                        } else {
                            // Polling path: reads every property of the device's own metadata and
                            // reports what changed.
                            List<PropertyMetadata> metadataList = device.getDeviceMetadata().getProperties();
                            reportPropertyMessage.setDeviceId(String.valueOf(device.getDeviceId()));
                            reportPropertyMessage.setMessageId("");
                            reportPropertyMessage.setRetCode(0);
                            reportPropertyMessage.setRetMsg("");
                            reportPropertyMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                            reportPropertyMessage.getProperties().clear();
                            // The device's protocol is required here; the Optional is opened
                            // without a check.
                            IOOperator operator = DeviceOperatorFactory.createOperator(String.valueOf(device.getDeviceId()), (DeviceProtocol) device.getProtocol().get());
                            // Taken before the read so that online and offline messages carry the
                            // time the attempt started.
                            String timestamp = String.valueOf(System.currentTimeMillis());
                            operator.setExpands(device.getExpands());
                            try {
                                // properties bound to another device are not read from this device
                                List<PropertyMetadata> filteredList = metadataList.stream().filter(new Predicate<PropertyMetadata>() {
                                    @Override
                                    public boolean test(PropertyMetadata propertyMetadata) {
                                        if (device.getMetaExpand("bind").isPresent()) {
                                            LinkedHashMap bind = (LinkedHashMap) device.getMetaExpand("bind").get();
                                            List<LinkedHashMap> relevancies = (ArrayList) (bind.get("relevancy") != null ? bind.get("relevancy") : new ArrayList<>());
                                            if (relevancies.size() > 0) {
                                                for (LinkedHashMap relevancy : relevancies) {
                                                    String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                                                    if (Objects.equals(propertyMetadata.getId(), sPropertyId)) {
                                                        return false;
                                                    }
                                                }
                                            }
                                        }
                                        return true;
                                    }
                                }).collect(Collectors.toList());
                                // If every property is bound, no I/O happens. The empty map still
                                // leads to the online path below, so such a device is reported
                                // online without being read.
                                Map values;
                                if (!filteredList.isEmpty()) {
                                    values = (Map) operator.batchRead(device, filteredList);
                                } else {
                                    values = new HashMap();
                                }
                                // A null result ends this visit with no posts and no change of
                                // state or error, and skips the pause.
                                if (values == null) {
                                    return;
                                }
                                // All properties are walked, bound ones included, because bound
                                // values come from the related device rather than from the read.
                                metadataList.forEach(propertyMetadata -> {
                                    Object value = values.get(propertyMetadata.getId());
                                    AtomicReference<Object> refValue = new AtomicReference<>();
                                    // bound properties take their value from the related device's property
                                    if (device.getMetaExpand("bind").isPresent()) {
                                        LinkedHashMap bind = (LinkedHashMap) device.getMetaExpand("bind").get();
                                        List<LinkedHashMap> relevancies = (ArrayList) (bind.get("relevancy") != null ? bind.get("relevancy") : new ArrayList<>());
                                        if (relevancies.size() > 0) {
                                            for (LinkedHashMap relevancy : relevancies) {
                                                // Each relevancy entry must carry deviceId. A
                                                // missing one throws, which sends this device down
                                                // the failure path below.
                                                String deviceId = relevancy.get("deviceId").toString();
                                                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                                                String tPropertyId = relevancy.get("tPropertyId") != null ? relevancy.get("tPropertyId").toString() : "";
                                                if (Objects.equals(propertyMetadata.getId(), sPropertyId)) {
                                                    Device currentDevice = ReallinksEventBus.getDevices().get(deviceId);
                                                    // This return leaves the whole property's lambda,
                                                    // not just this relevancy, so the property is
                                                    // skipped for this pass when the related device is
                                                    // not registered.
                                                    if (currentDevice == null) {
                                                        return;
                                                    }
                                                    // Only a non-null related value is taken. If several
                                                    // relevancies match the same source id, the last
                                                    // non-null one wins.
                                                    currentDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(new Consumer<PropertyMetadata>() {
                                                        @Override
                                                        public void accept(PropertyMetadata propertyMetadata) {
                                                            if (propertyMetadata.getValue() != null) {
                                                                refValue.set(propertyMetadata.getValue());
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                    Object deviceValue;
                                    // A related value takes precedence over the read value. A
                                    // bound property whose related value is still null falls back
                                    // to the read map, where it is absent, so it converts to null
                                    // and is skipped.
                                    if (refValue.get() == null) {
                                        deviceValue = convertValue(propertyMetadata, value);
                                    } else {
                                        deviceValue = convertValue(propertyMetadata, refValue.get());
                                    }
                                    if (deviceValue == null) {
                                        return;
                                    }
                                    // Unchanged values are neither stored again nor reported, so a
                                    // quiet device produces an empty report.
                                    if (!deviceValue.equals(propertyMetadata.getValue())) {
                                        // When the stored value is still null, such as on the
                                        // first successful poll, the value is only stored and
                                        // reported. Change notices and runtime feedback fire only
                                        // when a previously known value changes.
                                        if (propertyMetadata.getValue() != null) {
                                            noticeUpdatePropertyValue(device, propertyMetadata, deviceValue);
                                            feedbackUpdateValue(device, propertyMetadata);
                                        }
                                        propertyMetadata.setValue(deviceValue);
                                        reportPropertyMessage.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue());
                                    }
                                });
                                // An empty report is still posted while the device carries an
                                // error, with code 0, so that report follows a failure. The error
                                // is cleared just below, so the next quiet pass posts nothing.
                                if (reportPropertyMessage.getProperties().size() > 0) {
                                    noticeUpdatePropertyValueToSlave(device);
                                    EventBusUtil.post(reportPropertyMessage);
                                } else {
                                    if (device.getErrorType() != ErrorType.NONE) {
                                        EventBusUtil.post(reportPropertyMessage);
                                    }
                                }

                                // The online message is sent only on the transition, not on every
                                // successful poll.
                                if (device.getState() != DeviceState.ONLINE) {
                                    device.setState(DeviceState.ONLINE);
                                    OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                                    onlineMessage.setOnlineAt(timestamp);
                                    onlineMessage.setRetCode(0);
                                    onlineMessage.setRetMsg("");
                                    EventBusUtil.post(onlineMessage);
                                    noticeUpdatePropertyValueToSlave(device);
                                }
                                device.setErrorType(ErrorType.NONE);
                                device.setDetail("");
                            } catch (Exception e) {
                                // Any exception in the poll, including conversion and relevancy
                                // handling, lands here.
                                device.setErrorType(ErrorType.READ);
                                // The offline transition, with its message and slave notice,
                                // happens once. Later failures while already offline only update
                                // the report below.
                                if (device.getState() != DeviceState.OFFLINE) {
                                    device.setState(DeviceState.OFFLINE);
                                    // Sent as it stands at the moment of failure, so any changes
                                    // gathered before the exception go out here.
                                    EventBusUtil.post(reportPropertyMessage);
                                    OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(device.getDeviceId()));
                                    offlineMessage.setOfflineAt(timestamp);
                                    // A ConnectException is recorded as CONNECT with a fixed text.
                                    // Any other exception is recorded as READ with the full
                                    // exception text.
                                    if (e instanceof ConnectException) {
                                        offlineMessage.setRetCode(ErrorType.CONNECT.code);
                                        offlineMessage.setRetMsg("schedule connect failure");
                                        device.setErrorType(ErrorType.CONNECT);
                                        device.setDetail("schedule connect failure");
                                    } else {
                                        offlineMessage.setRetCode(ErrorType.READ.code);
                                        offlineMessage.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                        device.setErrorType(ErrorType.READ);
                                        device.setDetail(CommonUtils.getExceptionAllinformation(e));
                                    }
                                    EventBusUtil.post(offlineMessage);
                                    noticeUpdatePropertyValueToSlave(device);
                                }
                                reportPropertyMessage.setRetCode(ErrorType.READ.code);
                                reportPropertyMessage.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                // Re-posts only when the failure text differs from the stored
                                // detail. After a non-connect failure the detail already equals
                                // the text, so nothing more is posted. After a connect failure the
                                // fixed text differs, so one READ report goes out and later
                                // identical failures post nothing.
                                if (!CommonUtils.getExceptionAllinformation(e).equals(device.getDetail())) {
                                    device.setDetail(CommonUtils.getExceptionAllinformation(e));
                                    EventBusUtil.post(reportPropertyMessage);
                                }
                            }
                        }
                        try {
                            // Pause after each visit. An interrupt clears state, and the remaining
                            // devices in the pass are still visited before the while test ends the
                            // loop.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            state = false;
                        }
                    });
                } catch (Exception e) {
                    // An exception that escapes a visit, such as from building an operator or
                    // reading the edge id, abandons the rest of this pass. The next pass starts
                    // again from the first device.
                    XLog.e("schedule run task exception->", e);
                } finally {
                    // With no devices the pass does nothing, so this 1 s pause keeps the loop from
                    // spinning continuously.
                    if (devices.values().isEmpty()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            state = false;
                        }
                    }
                }
            }
        }, 5000, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Returns null for null input, which callers use to skip a property. Otherwise each type check
     * is tried in turn, and the conversion for the property's type is applied. Numbers are
     * converted with the property's scaling-factor and B expands, and the other types take no
     * parameters.
     */
    protected Object convertValue(PropertyMetadata propertyMetadata, Object value) {
        if (value == null) {
            return null;
        }
        if (propertyMetadata.getMetaDataType() instanceof NumberType) {
            value = ((NumberType) propertyMetadata.getMetaDataType()).convert(propertyMetadata.getExpands().get(ExpandType.SCALINGFACTOR.getName()), propertyMetadata.getExpands().get(ExpandType.B.getName()), value);
        }
        if (propertyMetadata.getMetaDataType() instanceof ArrayType) {
            value = ((ArrayType) propertyMetadata.getMetaDataType()).convert(null, null, value);
        }
        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
            value = ((BooleanType) propertyMetadata.getMetaDataType()).convert(null, null, value);
        }
        if (propertyMetadata.getMetaDataType() instanceof StringType) {
            value = ((StringType) propertyMetadata.getMetaDataType()).convert(null, null, value);
        }
        if (propertyMetadata.getMetaDataType() instanceof EnumType) {
            value = ((EnumType) propertyMetadata.getMetaDataType()).convert(null, null, value);
        }
        return value;
    }

    /**
     * Posts a map of the device id and one setting when a property with one of the listed keys
     * changes. For bound devices the key is first replaced by the funcType of the first relevancy
     * whose source id matches; a missing funcType gives an empty key that matches nothing.
     */
    protected void noticeUpdatePropertyValue(Device device, PropertyMetadata metadata, Object value) {
        String key = metadata.getId();
        // a bound property is reported under its function type
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap bind = (LinkedHashMap) device.getMetaExpand("bind").get();
            List<LinkedHashMap> relevancies = (ArrayList) (bind.get("relevancy") != null ? bind.get("relevancy") : new ArrayList<>());
            for (LinkedHashMap relevancy : relevancies) {
                String funcType = relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "";
                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                if (key.equals(sPropertyId)) {
                    key = funcType;
                    break;
                }
            }
        }
        // Every key is compared exactly except suTarTemp, which matches any key that contains it.
        if (key.equals("suAirSetFanSp") || key.equals("frAirValStat") || key.equals("reAirValStat") || key.equals("tempSet") || key.equals("coWindSpeedSet") || key.equals("heWindSpeedSet") || key.equals("switch") || key.contains("suTarTemp") || key.equals("windSpeedSet") || key.equals("reTarTemp") || key.equals("reTarTempCo") || key.equals("reTarTempHe") || key.equals("heTempSet") || key.equals("coTempSet") || key.equals("mode") || key.equals("suAirTarTemp") || key.equals("reAirTarTemp") || key.equals("suAirTarTempAlone") || key.equals("fanRate") || key.equals("fanSetRate") || key.equals("suAirTarHumiAlone") || key.equals("reAirTarTempAlone") || key.equals("reAirTarHumiAlone")) {
            Map data = new HashMap();
            data.put("deviceId", device.getDeviceId());
            // These keys are posted as their enum element key rather than the raw value, so their
            // metadata type must be EnumType or the cast fails. For example, a property bound with
            // funcType mode posts mode mapped to the element key of the new value.
            if (key.equals("coWindSpeedSet") || key.equals("heWindSpeedSet") || key.equals("windSpeedSet") || key.equals("mode") || key.equals("suAirSetFanSp")) {
                data.put(key, ((EnumType) metadata.getMetaDataType()).getElementKey(value));
            } else {
                data.put(key, value);
            }
            if (key.equals("suAirSetFanSp")) {
                // For this key the new value is also stored as the property's set value.
                metadata.setSValue(value);
            }
            EventBusUtil.post(data);
        }
    }

    /**
     * Posts the Device object itself, but only for the four device types listed. Any other type,
     * or a device without a deviceType expand, posts nothing.
     */
    protected void noticeUpdatePropertyValueToSlave(Device device) {
        device.getMetaExpand("deviceType").ifPresent(new Consumer<Object>() {
            @Override
            public void accept(Object type) {
                String deviceType = String.valueOf(type);
                if (deviceType.equals("airQualitySensor") || deviceType.equals("tempHumiSensor") || deviceType.equals("freshAir") || deviceType.equals("energy")) {
                    EventBusUtil.post(device);
                }
            }
        });
    }

    /**
     * Runs only for the switch property while the system switch is on, and is called from polling
     * only when a known switch value changes. Only temperature-humidity sensors with a runtime
     * expand take part.
     */
    protected void feedbackUpdateValue(Device device, PropertyMetadata metadata) {
        if (!metadata.getId().equals("switch") || !ReallinksEventBus.getSystemSwitch()) {
            return;
        }
        device.getMetaExpand("deviceType").ifPresent(new Consumer<Object>() {
            @Override
            public void accept(Object type) {
                if (String.valueOf(type).equals("tempHumiSensor")) {
                    device.getDeviceExpand("runtime").ifPresent(new Consumer<Object>() {
                        @Override
                        public void accept(Object runtime) {
                            Map runmap = (Map) runtime;
                            // The runtime map must hold an enable value, because it is unboxed
                            // here. When it is already false nothing happens, so the feedback
                            // fires once until enable is set again.
                            if (!(Boolean) runmap.get("enable")) {
                                return;
                            }
                            // Runtime is disabled and tagged with the device id, then attached to
                            // the matching device entry in each product-info category that exists.
                            runmap.put("enable", false);
                            runmap.put("deviceId", device.getDeviceId());
                            if (ReallinksEventBus.getProductInfo().getHost() != null) {
                                ReallinksEventBus.getProductInfo().getHost().stream()
                                        .filter(rlDevice -> rlDevice.getDeviceId().equals(device.getDeviceId())).findFirst()
                                        .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runmap));
                            }
                            if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {
                                ReallinksEventBus.getProductInfo().getFreshAir().stream()
                                        .filter(rlFreshAir -> rlFreshAir.getDeviceId().equals(device.getDeviceId())).findFirst()
                                        .ifPresent(rlFreshAir -> rlFreshAir.addExpand("runtime", runmap));
                            }
                            if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
                                ReallinksEventBus.getProductInfo().getHeatExchange().stream()
                                        .filter(rlHeatExchange -> rlHeatExchange.getDeviceId().equals(device.getDeviceId())).findFirst()
                                        .ifPresent(rlHeatExchange -> rlHeatExchange.addExpand("runtime", runmap));
                            }
                            if (ReallinksEventBus.getProductInfo().getTerminal() != null) {
                                ReallinksEventBus.getProductInfo().getTerminal().stream()
                                        .filter(rlTerminal -> rlTerminal.getDeviceId().equals(device.getDeviceId())).findFirst()
                                        .ifPresent(rlTerminal -> rlTerminal.addExpand("runtime", runmap));
                            }
                            if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {
                                ReallinksEventBus.getProductInfo().getSmartHome().stream()
                                        .filter(rlSmartHome -> rlSmartHome.getDeviceId().equals(device.getDeviceId())).findFirst()
                                        .ifPresent(rlSmartHome -> rlSmartHome.addExpand("runtime", runmap));
                            }
                            if (ReallinksEventBus.getProductInfo().getSmartCar() != null) {
                                ReallinksEventBus.getProductInfo().getSmartCar().stream()
                                        .filter(rlSmartCar -> rlSmartCar.getDeviceId().equals(device.getDeviceId())).findFirst()
                                        .ifPresent(rlSmartCar -> rlSmartCar.addExpand("runtime", runmap));
                            }
                            if (ReallinksEventBus.getProductInfo().getOther() != null) {
                                ReallinksEventBus.getProductInfo().getOther().stream()
                                        .filter(rlOther -> rlOther.getDeviceId().equals(device.getDeviceId())).findFirst()
                                        .ifPresent(rlOther -> rlOther.addExpand("runtime", runmap));
                            }
                            if (ReallinksEventBus.getProductInfo().getSpray() != null) {
                                ReallinksEventBus.getProductInfo().getSpray().stream()
                                        .filter(rlSpray -> rlSpray.getDeviceId().equals(device.getDeviceId())).findFirst()
                                        .ifPresent(rlSpray -> rlSpray.addExpand("runtime", runmap));
                            }
                            // Persisting to disk may fail. The failure is logged and the reply
                            // below is still posted.
                            try {
                                ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
                            } catch (Exception e) {
                                XLog.e("real device->" + device.getDeviceId() + " runtime failure, exception->", e);
                            }
                            // Announces the updated runtime map as a deviceRuntimeSet update with
                            // a NONE code.
                            OthersMessageReply reply = OthersMessageReply.of("", String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", "deviceRuntimeSet", "update", runmap);
                            EventBusUtil.post(reply);
                        }
                    });
                }
            }
        });
    }

    /**
     * cancel(false) does not interrupt the running loop, which ends only after it finishes its
     * current pass and sees state false. Calling stop before open, or a second time, does nothing.
     */
    public void stop() {
        if (future != null) {
            state = false;
            future.cancel(false);
            future = null;
        }
    }
}
