/*
 * Serves as the local read and control layer over the HVAC edge runtime, reached through one
 * lazily created shared instance. Read methods pull live devices and product configuration from
 * ReallinksEventBus and its per-category controllers, then copy property metadata into display
 * beans: system state, area groups, per-device detail, energy totals, and the property lists for
 * host, hot water, fresh air and hex devices. Write methods either set fields on
 * ReallinksEventBus.newSysData for whole-house changes or pass a device property and value to the
 * Controller helpers. getAreaGroup rebuilds two instance collections that getAllGroups also
 * returns, so both show the result of the latest getAreaGroup call.
 */
package com.app.ral.utils;

import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.PropertyBaseBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempSetBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.elvishew.xlog.XLog;
import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Holds no device data of its own apart from the two grouping collections; every other read goes
 * straight to ReallinksEventBus, so each call reflects the current runtime state.
 */
public class LocalControl {

    /**
     * Maps deviceId to the bean built for that device by the latest getAreaGroup run; it is
     * cleared at the start of each run and returned as-is by getAllGroups, not copied.
     */
    Map<String, AreaGroupBean> allGroups = new HashMap<>();
    /**
     * Area-level beans built by getAreaGroup, each holding its devices in list and areaMap;
     * getAreaGroup returns this same list, so a caller's reference is cleared and refilled by the
     * next call.
     */
    List<AreaGroupBean> areaGroups = new ArrayList<>();

    /**
     * volatile so that a thread reading instance outside the lock in getInstance sees a fully
     * constructed object.
     */
    private volatile static LocalControl instance;

    private LocalControl() {}

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static LocalControl getInstance() {
        if (instance == null) {
            synchronized (LocalControl.class) {
                if(instance == null) {
                    instance = new LocalControl();
                }
            }
        }
        return instance;
    }

    /**
     * No separator is added, so the result is getPath() followed directly by "temp/".
     */
    public String getTempPath() {
        return ReallinksEventBus.getPath()+"temp/";
    }

    public Map<String, AreaGroupBean> getAllGroups() {
        return allGroups;
    }

    /**
     * Returns the license key from ReallinksEventBus unchanged.
     */
    public static String getEdgeMac() {
        return ReallinksEventBus.getLicenseKey();
    }

    /**
     * Builds a SystemStateBean from the product runtime schedule, the current SystemState and the
     * first air quality sensor. Each step runs inside one try block, so an exception is logged and
     * the bean is returned with only the fields set before the failure. Because status is set to 1
     * only after the runtime list has been copied, a failure there leaves status at its default.
     */
    public SystemStateBean getCurSystemState() {
        SystemState systemState = ReallinksEventBus.getSystemState();
        RLProductInfo pi = ReallinksEventBus.getProductInfo();

        SystemStateBean stateBean = new SystemStateBean();
        try {
            stateBean.runtime = new SystemStateBean.Runtime();
            stateBean.runtime.enable = pi.getEdge().getRuntime().getEnable();
            stateBean.runtime.list = new ArrayList<>();
            // Each schedule item becomes a two-entry map with keys "start" and "end", kept in the
            // product info's order.
            for (RLProductInfo.Edge.RunTime.Item l : pi.getEdge().getRuntime().getList()) {
                HashMap<String, String> timeMap = new HashMap<>();
                timeMap.put("start", l.getStart());
                timeMap.put("end", l.getEnd());
                stateBean.runtime.list.add(timeMap);
            }

            stateBean.status = 1;
            stateBean.systemSwitch = systemState.getSystemSwitch();
            stateBean.mode = systemState.getMode().toStr();
            stateBean.scene = systemState.getSceneType().getName();
            stateBean.fanSpeed = systemState.getFanSpeed();

            // Only the first extendController device whose deviceType expand equals
            // "airQualitySensor" is used; if there is none, deviceNo and airQualitys stay at their
            // defaults.
            Optional<Device> device = ReallinksEventBus.extendController.getDevices().values()
                    .stream()
                    .filter(e -> Objects.equals(e.getMetaExpand("deviceType").get(), "airQualitySensor"))
                    .findFirst();

            device.ifPresent(e -> {
                stateBean.deviceNo = e.getDeviceId();
                // Readings are appended in this fixed order, temperature, humidity, PM25, co2,
                // tvocLevel, tvocCon, and any property the sensor lacks is skipped rather than
                // added empty.
                e.getPropertyMetadataWithId("temperature").ifPresent(w -> { realAirInfo((ArrayList<AirQualityBean>) stateBean.airQualitys, "temperature", w); });
                e.getPropertyMetadataWithId("humidity").ifPresent(w -> { realAirInfo((ArrayList<AirQualityBean>) stateBean.airQualitys, "humidity", w); });
                e.getPropertyMetadataWithId("PM25").ifPresent(w -> { realAirInfo((ArrayList<AirQualityBean>) stateBean.airQualitys, "PM25", w); });
                e.getPropertyMetadataWithId("co2").ifPresent(w -> { realAirInfo((ArrayList<AirQualityBean>) stateBean.airQualitys, "co2", w); });
                e.getPropertyMetadataWithId("tvocLevel").ifPresent(w -> { realAirInfo((ArrayList<AirQualityBean>) stateBean.airQualitys, "tvocLevel", w); });
                e.getPropertyMetadataWithId("tvocCon").ifPresent(w -> { realAirInfo((ArrayList<AirQualityBean>) stateBean.airQualitys, "tvocCon", w); });
            });
        } catch (Exception e) {
            XLog.e("init SystemState failured, exception->", e);
        }
        return stateBean;
    }

    /**
     * Appends one reading: key is the property id passed in, name comes from the metadata, unit is
     * filled only for NumberType properties and is "" otherwise, and a null value becomes "".
     */
    private void realAirInfo(ArrayList<AirQualityBean> airQualitys, String name, PropertyMetadata w) {
        AirQualityBean bean = new AirQualityBean();
        bean.key = name;
        bean.name = w.getName();
        if (w.getMetaDataType() instanceof NumberType) {
            bean.unit = ((NumberType) w.getMetaDataType()).getUnit();
        } else {
            bean.unit = "";
        }
        bean.value = w.getValue() != null ? String.valueOf(w.getValue()) : "";
        airQualitys.add(bean);
    }

    /**
     * Rebuilds allGroups and areaGroups from scratch on every call. The candidates are terminal
     * devices that hmiController types as "tempHumiSensor", followed by every smartHome device.
     * Each candidate must also resolve through ReallinksEventBus.getDevices(), or it is skipped
     * entirely.
     */
    public List<AreaGroupBean> getAreaGroup() {
        allGroups.clear();
        areaGroups.clear();
        List<RLProductInfo.RLDevice> devices = new ArrayList<>();
        devices.addAll(ReallinksEventBus.getProductInfo().getTerminal().stream().filter(i -> {
            Device device = ReallinksEventBus.hmiController.getDevices().get(i.getDeviceId());
            return device != null && Objects.equals(device.getMetaExpand("deviceType").get(), "tempHumiSensor");
        }).collect(Collectors.toList()));
        devices.addAll(ReallinksEventBus.getProductInfo().getSmartHome());
        for (int i = 0; i < devices.size(); i++) {
            RLProductInfo.RLDevice rlDevice = devices.get(i);
            Device device = ReallinksEventBus.getDevices().get(rlDevice.getDeviceId());
            // allGroups was just cleared, so a bean is found here only when the same deviceId
            // appears twice among the candidates, for example in both terminal and smartHome; that
            // bean is then reused and its fields are overwritten.
            AreaGroupBean areaGroupBean = allGroups.get(rlDevice.getDeviceId());
            if (device != null) {
                if (areaGroupBean == null) {
                    areaGroupBean = new AreaGroupBean();
                    allGroups.put(rlDevice.getDeviceId(), areaGroupBean);
                }
                // deviceId must be a decimal integer string, otherwise parseInt throws and ends
                // the whole call.
                areaGroupBean.deviceId = Integer.parseInt(rlDevice.getDeviceId());
                areaGroupBean.deviceNo = rlDevice.getDeviceId();

                AreaGroupBean finalV = areaGroupBean;
                device.getPropertyMetadataWithId("temperature").ifPresent(w -> {
                    // A property with a null value leaves the bean field untouched instead of
                    // setting it to "null".
                    if (w.getValue() != null) finalV.temperature = String.valueOf(w.getValue());
                });

                device.getPropertyMetadataWithId("humidity").ifPresent(w -> {
                    if (w.getValue() != null) finalV.humidity = String.valueOf(w.getValue());
                });

                device.getPropertyMetadataWithId("switch").ifPresent(w -> {
                    if (w.getValue() != null) finalV.power = Boolean.parseBoolean(String.valueOf(w.getValue()));
                });

                // Category 4 with its fixed label goes to temperature and humidity sensors, and
                // category 5 with its own label goes to every other device type.
                if (Objects.equals(device.getMetaExpand("deviceType").get(), "tempHumiSensor")) {
                    areaGroupBean.categoryId = 4;
                    areaGroupBean.categoryName = "舒适家居";
                } else {
                    areaGroupBean.categoryId = 5;
                    areaGroupBean.categoryName = "智能家居";
                }
                if (Objects.isNull(device.getDeviceIcon()) || device.getDeviceIcon().isEmpty()) {
                    areaGroupBean.icon = "";
                } else {
                    // Only the last path segment is kept, e.g. "icons/room/fan.png" becomes
                    // "fan.png"; a null or empty icon yields "".
                    String[] iconPath = device.getDeviceIcon().split("/");
                    areaGroupBean.icon = iconPath[iconPath.length-1];
                }
                areaGroupBean.name = rlDevice.getDeviceName();

                // group the device by the area named in the areaPath segments
                String [] areaNames = Objects.requireNonNull(rlDevice.getExpands().get("areaPath")).toString().split("/");
                // A missing areaPath expand throws from requireNonNull. With a path like
                // "/home/floor1/living" the split gives ["", "home", "floor1", "living"], so
                // areaNames[2] = "floor1" names the area and index 3 is replaced by a fixed
                // sub-group label. Paths with fewer than four segments leave the device in
                // allGroups but out of every area.
                if (areaNames.length >= 4) {
                    areaNames[3] = "所有房间";
                    boolean isExists = false;
                    // Looks for an existing area with the same name; on a match the device is
                    // added to that area's list and to its areaMap entry under the fixed label,
                    // unless a device with the same deviceNo is already there, and the loop stops.
                    for (AreaGroupBean o : areaGroups) {
                        if (o.areaName != null && o.areaName.equals(areaNames[2])) {
                            isExists = true;
                            boolean deviceExists = false;
                            for (AreaGroupBean l : o.list) {
                                if (l.deviceNo.equals(areaGroupBean.deviceNo)) {
                                    deviceExists = true;
                                    break;
                                }
                            }
                            if (!deviceExists) o.list.add(areaGroupBean);

                            List<AreaGroupBean> sl = o.areaMap.get(areaNames[3]);
                            if (sl != null) {
                                deviceExists = false;
                                for (AreaGroupBean s : sl) {
                                    if (s.deviceNo.equals(areaGroupBean.deviceNo)) {
                                        deviceExists = true;
                                        break;
                                    }
                                }
                                if (!deviceExists) sl.add(areaGroupBean);
                            } else {
                                sl = new ArrayList<>();
                                sl.add(areaGroupBean);
                                o.areaMap.put(areaNames[3], sl);
                            }
                            break;
                        } else {
                            isExists = false;
                        }
                    }

                    if (!isExists) {
                        // New areas are numbered by position, so the first distinct area name seen
                        // gets id 1, the next 2, in candidate order.
                        AreaGroupBean areaBean = new AreaGroupBean(areaGroups.size()+1, areaNames[2]);
                        areaBean.areaName = areaNames[2];
                        areaBean.list.add(areaGroupBean);
                        areaGroups.add(areaBean);

                        List<AreaGroupBean> sl = new ArrayList<>();
                        sl.add(areaGroupBean);
                        areaBean.areaMap.put(areaNames[3], sl);
                    }
                }
            }
        }
        return areaGroups;
    }

    /**
     * Looks the device up live and its configuration entry first among terminal devices, then
     * among smartHome devices. Both must exist, otherwise an empty AreaDetailBean is returned.
     * Fields are filled only from properties the device has, and the temperature setpoint block
     * can be overwritten by a mode-specific property.
     */
    public AreaDetailBean getDetail(String deviceNo) {
        Device device = ReallinksEventBus.getDevices().get(deviceNo);
        RLProductInfo.RLDevice rlDevice = null;
        Iterator<RLProductInfo.RLDevice> iterator = ReallinksEventBus.getProductInfo().getTerminal().iterator();
        while (iterator.hasNext()) {
            RLProductInfo.RLDevice d = iterator.next();
            if (d.getDeviceId().equals(deviceNo)) {
                rlDevice = d;
                break;
            }
        }
        if (rlDevice == null) {
            Iterator<RLProductInfo.RLDevice> ds = ReallinksEventBus.getProductInfo().getSmartHome().iterator();
            while (ds.hasNext()) {
                RLProductInfo.RLDevice d = ds.next();
                if (d.getDeviceId().equals(deviceNo)) {
                    rlDevice = d;
                    break;
                }
            }
        }

        AreaDetailBean areaDetailBean = new AreaDetailBean();
        if (device != null && rlDevice != null) {
            areaDetailBean.deviceId = Integer.parseInt(deviceNo);
            areaDetailBean.deviceNo = deviceNo;
            areaDetailBean.name = rlDevice.getDeviceName();

            // When the device metadata has no coEquipType or heEquipType expand, the value
            // defaults to "radiant".
            areaDetailBean.coEquipType = device.getDeviceMetadata().getExpands().get("coEquipType") == null ? "radiant" : String.valueOf(device.getDeviceMetadata().getExpands().get("coEquipType"));
            areaDetailBean.heEquipType = device.getDeviceMetadata().getExpands().get("heEquipType") == null ? "radiant" : String.valueOf(device.getDeviceMetadata().getExpands().get("heEquipType"));

            areaDetailBean.runtime = new AreaDetailBean.Runtime();
            areaDetailBean.runtime.list = new ArrayList<>();
            areaDetailBean.modeEleList = new ArrayList<>();
            // The runtime expand is expected to be a Map holding a Boolean "enable" and an
            // ArrayList "list"; its list entries are appended as they are, without conversion.
            Optional<Object> deviceExpand = device.getDeviceExpand("runtime");
            if (deviceExpand.isPresent()) {
                Map map = (Map) deviceExpand.get();
                areaDetailBean.runtime.enable = (Boolean) map.get("enable");
                ArrayList list = (ArrayList) map.get("list");
                areaDetailBean.runtime.list.addAll(list);
            }

            // Every mode enum element is copied to modeEleList in order and indexed by value in
            // modeEleMap; the cast requires the mode property to be an EnumType.
            device.getPropertyMetadataWithId("mode").ifPresent(w -> {
                EnumType enumType = (EnumType) w.getMetaDataType();
                enumType.getElements().forEach(g -> {
                    ModeEleBean modeEleBean = new ModeEleBean();
                    modeEleBean.key = g.getKey();
                    modeEleBean.value = g.getValue();
                    modeEleBean.text = g.getText();
                    areaDetailBean.modeEleList.add(modeEleBean);
                    areaDetailBean.modeEleMap.put(modeEleBean.value, modeEleBean);
                });

                // The selected mode is looked up by the system-wide mode string, not by this
                // device's own value; the device value only decides between that and the
                // REFRIGERATION string. If no element key matches, mode is null.
                if (w.getValue() != null) {
                    areaDetailBean.mode = searchModeParam(areaDetailBean, ReallinksEventBus.getSystemState().getMode().toStr());
                } else {
                    areaDetailBean.mode = searchModeParam(areaDetailBean, ModeType.REFRIGERATION.toStr());
                }
            });
            device.getPropertyMetadataWithId("switch").ifPresent(w -> {
                BooleanType booleanType = (BooleanType) w.getMetaDataType();
                areaDetailBean.switchFalseValue = booleanType.getFalseValue();
                areaDetailBean.switchTrueValue = booleanType.getTrueValue();
                // Only a value whose string form parses as true selects the true value; null or
                // anything else selects the false value.
                if (w.getValue() != null && Boolean.parseBoolean(String.valueOf(w.getValue()))) areaDetailBean.switchValue = booleanType.getTrueValue();
                else areaDetailBean.switchValue = booleanType.getFalseValue();
            });

            device.getPropertyMetadataWithId("temperature").ifPresent(w -> {
                if (w.getValue() != null) areaDetailBean.temperature = String.valueOf(w.getValue());
            });
            device.getPropertyMetadataWithId("humidity").ifPresent(w -> {
                if (w.getValue() != null) areaDetailBean.humidity = String.valueOf(w.getValue());
            });

            // tempSet is filled from a generic "tempSet" property first, then overwritten by
            // "heTempSet" in HEATING mode or by "coTempSet" otherwise. For example, a device with
            // both tempSet and coTempSet in cooling mode ends up with coTempSet's range and value.
            areaDetailBean.tempSet = new TempSetBean();
            device.getPropertyMetadataWithId("tempSet").ifPresent(w -> {
                NumberType numberType = (NumberType) w.getMetaDataType();
                areaDetailBean.tempSet.step = numberType.getStep();
                areaDetailBean.tempSet.min = numberType.getMin();
                areaDetailBean.tempSet.max = numberType.getMax();
                areaDetailBean.tempSet.unit = numberType.getUnit();
                areaDetailBean.tempSet.type = numberType.getType();
                if (w.getValue() != null) areaDetailBean.tempSet.value = String.valueOf(w.getValue());
            });

            if (ReallinksEventBus.getSystemState().getMode().equal(ModeType.HEATING)) {
                device.getPropertyMetadataWithId("heTempSet").ifPresent(w -> {
                    NumberType numberType = (NumberType) w.getMetaDataType();
                    areaDetailBean.tempSet.step = numberType.getStep();
                    areaDetailBean.tempSet.min = numberType.getMin();
                    areaDetailBean.tempSet.max = numberType.getMax();
                    areaDetailBean.tempSet.unit = numberType.getUnit();
                    areaDetailBean.tempSet.type = numberType.getType();
                    if (w.getValue() != null) areaDetailBean.tempSet.value = String.valueOf(w.getValue());
                });
            } else {
                device.getPropertyMetadataWithId("coTempSet").ifPresent(w -> {
                    NumberType numberType = (NumberType) w.getMetaDataType();
                    areaDetailBean.tempSet.step = numberType.getStep();
                    areaDetailBean.tempSet.min = numberType.getMin();
                    areaDetailBean.tempSet.max = numberType.getMax();
                    areaDetailBean.tempSet.unit = numberType.getUnit();
                    areaDetailBean.tempSet.type = numberType.getType();
                    if (w.getValue() != null) areaDetailBean.tempSet.value = String.valueOf(w.getValue());
                });
            }

            // The data type is always reported as "enum" with an empty element list, even when the
            // device has no windSpeedSet property.
            areaDetailBean.windSpeedSet = new WindSpeedSetBean();
            areaDetailBean.windSpeedSet.dataType = new WindSpeedSetBean.Datatype();
            areaDetailBean.windSpeedSet.dataType.type = "enum";
            areaDetailBean.windSpeedSet.dataType.elements = new ArrayList<>();
            device.getPropertyMetadataWithId("windSpeedSet").ifPresent(w -> {
                EnumType enumType = (EnumType) w.getMetaDataType();
                enumType.getElements().forEach(g -> {
                    WindSpeedSetBean.Datatype.Element element = new WindSpeedSetBean.Datatype.Element();
                    element.key = g.getKey();
                    element.value = g.getValue();
                    element.text = g.getText();
                    areaDetailBean.windSpeedSet.dataType.elements.add(element);
                });
                if (w.getValue() != null) areaDetailBean.windSpeedSet.value = String.valueOf(w.getValue());
            });
        }
        return areaDetailBean;
    }

    /**
     * Sums totalElec across all extendController devices typed "elec". AtomicDouble serves as a
     * mutable accumulator the lambdas can update. Devices with a null value add nothing, so no
     * meters gives 0.0.
     */
    public Double getEnergyNum() {
        AtomicDouble total = new AtomicDouble(0);
        ReallinksEventBus.extendController.getDevices().values()
        .stream()
        .filter(e -> Objects.equals(e.getMetaExpand("deviceType").get(), "elec"))
        .forEach(e -> {
            e.getPropertyMetadataWithId("totalElec").ifPresent(w -> {
                if (w.getValue() != null) {
                    Object scale = w.getExpands().get("formatScale");
                    // With formatScale, the raw value is multiplied and rounded half-up to two
                    // places, e.g. 1234.5 × 0.01 = 12.345 → 12.35. Without it the raw value is
                    // added unrounded. BigDecimal is built from the string form to avoid
                    // binary-double error before rounding.
                    if (scale != null) {
                        //不补0, 有小数才保留两位小数
                        total.addAndGet(new BigDecimal(String.valueOf(w.getValue()))
                                .multiply(new BigDecimal(String.valueOf(scale))).setScale(2,RoundingMode.HALF_UP).doubleValue());
                    } else {
                        total.addAndGet(new BigDecimal(String.valueOf(w.getValue())).doubleValue());
                    }
                }
            });
        });
        return total.get();
    }

    /**
     * Returns null when the device is unknown or lacks the property, so callers must null-check.
     */
    public PropertyMetadata getProperty(String deviceId, String propertyId) {
        PropertyMetadata propertyMetadata = null;
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            propertyMetadata = device.getPropertyMetadataWithId(propertyId).orElse(null);
        }
        return propertyMetadata;
    }

    /**
     * An unknown device counts as offline.
     */
    public boolean isOnline(String deviceId) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            return device.getState().equal(DeviceState.ONLINE);
        }
        return false;
    }

    /**
     * Each call returns a new list of energyController devices whose deviceType is "energy"; the
     * same pattern is used for hot water, fresh air and hex devices below.
     */
    public ArrayList<Device> getHostDevices() {
        return ReallinksEventBus.energyController.getDevices().values().stream().filter(d -> Objects.equals(d.getMetaExpand("deviceType").get(), "energy"))
                .collect(Collectors.toCollection(ArrayList<Device>::new));
    }

    /**
     * Builds display beans in a fixed order: switch, supply, return and outside temperatures, then
     * at most one target temperature. An unknown device gives an empty list.
     */
    public ArrayList<PropertyBaseBean> getHostPropertiesData(String deviceId) {
        ArrayList<PropertyBaseBean> propertyBaseBeans = new ArrayList<>();
        Device device = ReallinksEventBus.energyController.getDevices().get(deviceId);
        if (device == null) return new ArrayList<>();
        if (device.getPropertyMetadataWithId("switch").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("switch").get()));
        }
        if (device.getPropertyMetadataWithId("suTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suTemp").get()));
        }
        if (device.getPropertyMetadataWithId("reTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("reTemp").get()));
        }
        if (device.getPropertyMetadataWithId("outsideTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("outsideTemp").get()));
        }
        // Only one target temperature is shown. suTarTemp wins if present; otherwise suTarTempHe
        // is used only in heating mode, otherwise suTarTempCo. For example, a device with both He
        // and Co variants in cooling mode shows the Co one.
        if (device.getPropertyMetadataWithId("suTarTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suTarTemp").get()));
        } else if (device.getPropertyMetadataWithId("suTarTempHe").isPresent() && ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suTarTempHe").get()));
        } else if (device.getPropertyMetadataWithId("suTarTempCo").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suTarTempCo").get()));
        }
        return propertyBaseBeans;
    }

    public ArrayList<Device> getHotWaterDevices() {
        return ReallinksEventBus.energyController.getDevices().values().stream().filter(d -> Objects.equals(d.getMetaExpand("deviceType").get(), "hotWater"))
                .collect(Collectors.toCollection(ArrayList<Device>::new));
    }

    /**
     * Unlike the other categories, every property of the hot water device is converted, in the
     * device's own order.
     */
    public ArrayList<PropertyBaseBean> getHotWaterPropertiesData(String deviceId) {
        ArrayList<PropertyBaseBean> propertyBaseBeans = new ArrayList<>();
        Device device = ReallinksEventBus.energyController.getDevices().get(deviceId);
        if (device == null) return new ArrayList<>();
        device.getProperties().forEach(p -> {
            propertyBaseBeans.add(createDeviceBean(p));
        });
        return propertyBaseBeans;
    }

    public ArrayList<Device> getFreAirDevices() {
        return ReallinksEventBus.freshAirController.getDevices().values().stream().filter(d -> Objects.equals(d.getMetaExpand("deviceType").get(), "freshAir"))
                .collect(Collectors.toCollection(ArrayList<Device>::new));
    }

    /**
     * Same shape as the host list, but with a four-way target temperature chain: suAirTarTemp,
     * then suAirTarTempAlone, then suAirTarTempHeat only in heating mode, then suAirTarTempRGT.
     */
    public ArrayList<PropertyBaseBean> getFreAirPropertiesData(String deviceId) {
        ArrayList<PropertyBaseBean> propertyBaseBeans = new ArrayList<>();
        Device device = ReallinksEventBus.freshAirController.getDevices().get(deviceId);
        if (device == null) return new ArrayList<>();
        if (device.getPropertyMetadataWithId("switch").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("switch").get()));
        }
        if (device.getPropertyMetadataWithId("frAirTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("frAirTemp").get()));
        }
        if (device.getPropertyMetadataWithId("suAirTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suAirTemp").get()));
        }
        if (device.getPropertyMetadataWithId("suAirHumi").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suAirHumi").get()));
        }
        if (device.getPropertyMetadataWithId("suAirTarDewP").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suAirTarDewP").get()));
        }
        if (device.getPropertyMetadataWithId("suAirTarTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suAirTarTemp").get()));
        } else if (device.getPropertyMetadataWithId("suAirTarTempAlone").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suAirTarTempAlone").get()));
        } else if (device.getPropertyMetadataWithId("suAirTarTempHeat").isPresent() && ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suAirTarTempHeat").get()));
        } else if (device.getPropertyMetadataWithId("suAirTarTempRGT").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suAirTarTempRGT").get()));
        }
        return propertyBaseBeans;
    }

    public ArrayList<Device> getHexDevices() {
        return ReallinksEventBus.hexController.getDevices().values().stream().filter(d -> Objects.equals(d.getMetaExpand("deviceType").get(), "hex"))
                .collect(Collectors.toCollection(ArrayList<Device>::new));
    }

    /**
     * Collects the hex device's own properties in fixed order, then those linked through its bind
     * relevancy entries, then two configured limits chosen by the current heating or cooling mode.
     */
    public ArrayList<PropertyBaseBean> getHexPropertiesData(String deviceId) {
        ArrayList<PropertyBaseBean> propertyBaseBeans = new ArrayList<>();
        Device device = ReallinksEventBus.hexController.getDevices().get(deviceId);
        if (device == null) return new ArrayList<>();
        if (device.getPropertyMetadataWithId("switch").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("switch").get()));
        }
        if (device.getPropertyMetadataWithId("suTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suTemp").get()));
        }
        if (device.getPropertyMetadataWithId("reTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("reTemp").get()));
        }
        if (device.getPropertyMetadataWithId("pumpSetRate").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("pumpSetRate").get()));
        }
        if (device.getPropertyMetadataWithId("wwwSetRate").isPresent()) {
            PropertyBaseBean p = createDeviceBean(device.getPropertyMetadataWithId("wwwSetRate").get());
            // The unit is forced to "%" here because createDeviceBean would otherwise label this
            // numeric property with the temperature sign.
            p.unit = "%";
            propertyBaseBeans.add(p);
        }
        if (device.getPropertyMetadataWithId("wwwSetRateR").isPresent()) {
            PropertyBaseBean p = createDeviceBean(device.getPropertyMetadataWithId("wwwSetRateR").get());
            p.unit = "%";
            propertyBaseBeans.add(p);
        }
        if (device.getPropertyMetadataWithId("wwwSetRateSwitch").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("wwwSetRateSwitch").get()));
        }
        if (device.getPropertyMetadataWithId("wwwSetRateSwitchO").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("wwwSetRateSwitchO").get()));
        }
        if (device.getPropertyMetadataWithId("wwwSetRateSwitchC").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("wwwSetRateSwitchC").get()));
        }
        if (device.getPropertyMetadataWithId("suTarTemp").isPresent()) {
            propertyBaseBeans.add(createDeviceBean(device.getPropertyMetadataWithId("suTarTemp").get()));
        }
        // Each relevancy entry with one of the listed funcTypes adds the property named by its
        // sPropertyId, if the device has it. Entries are not checked against beans already added
        // above, and a missing funcType or sPropertyId becomes "", which matches nothing.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap linkedHashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> list = linkedHashMap.get("relevancy") != null ? (ArrayList) linkedHashMap.get("relevancy") : new ArrayList<>();

            for (LinkedHashMap param : list) {
                String funcType = param.get("funcType") != null ? param.get("funcType").toString() : "";
                String sPropertyId = param.get("sPropertyId") != null ? param.get("sPropertyId").toString() : "";
                if ((Objects.equals(funcType, "suTemp") || Objects.equals(funcType, "reTemp") || Objects.equals(funcType, "pumpSetRate")
                        || Objects.equals(funcType, "wwwSetRate") || Objects.equals(funcType, "wwwSetRateR") || Objects.equals(funcType, "wwwSetRateSwitch")
                        || Objects.equals(funcType, "wwwSetRateSwitchO") || Objects.equals(funcType, "wwwSetRateSwitchC") || Objects.equals(funcType, "suTarTemp"))
                        && device.getPropertyMetadataWithId(sPropertyId).isPresent()) {
                    PropertyBaseBean propertyBaseBean = createDeviceBean(device.getPropertyMetadataWithId(sPropertyId).get());
                    if (Objects.equals(funcType, "wwwSetRate") || Objects.equals(funcType, "wwwSetRateR")) {
                        propertyBaseBean.unit = "%";
                    }
                    propertyBaseBeans.add(propertyBaseBean);
                }
            }
        }
        // Limits come from the device's "setting" expand map; a missing key yields an empty value.
        // Heating mode adds the heating max and min entries, and any other mode adds the cooling
        // pair.
        if (device.getDeviceExpand("setting").isPresent()) {
            Map map = (Map) device.getDeviceExpand("setting").get();
            if (ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                PropertyBaseBean heTempMax = new PropertyBaseBean();
                heTempMax.key = "heTempMax";
                heTempMax.name = "制热温度上限";
                heTempMax.unit = "";
                heTempMax.value = map.get(heTempMax.key) == null ? "" : String.valueOf(map.get(heTempMax.key));
                propertyBaseBeans.add(heTempMax);

                PropertyBaseBean heTempMin = new PropertyBaseBean();
                heTempMin.key = "heTempMin";
                heTempMin.name = "制热温度下限";
                heTempMin.unit = "";
                heTempMin.value = map.get(heTempMin.key) == null ? "" : String.valueOf(map.get(heTempMin.key));
                propertyBaseBeans.add(heTempMin);
            } else {
                PropertyBaseBean coTempMax = new PropertyBaseBean();
                coTempMax.key = "coTempMax";
                coTempMax.name = "制冷温度上限";
                coTempMax.unit = "";
                coTempMax.value = map.get(coTempMax.key) == null ? "" : String.valueOf(map.get(coTempMax.key));
                propertyBaseBeans.add(coTempMax);

                PropertyBaseBean coTempMin = new PropertyBaseBean();
                coTempMin.key = "coTempMin";
                coTempMin.name = "制冷温度下限";
                coTempMin.unit = "";
                coTempMin.value = map.get(coTempMin.key) == null ? "" : String.valueOf(map.get(coTempMin.key));
                propertyBaseBeans.add(coTempMin);
            }
        }
        return propertyBaseBeans;
    }

    /**
     * True only when the device's bind relevancy list has an entry with funcType "suTarTemp" whose
     * sPropertyId equals key; an unknown device, no bind expand or no relevancy list all give
     * false.
     */
    public boolean checkIsContains(String deviceId, String key) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            if (device.getMetaExpand("bind").isPresent()) {
                LinkedHashMap linkedHashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
                ArrayList<LinkedHashMap> list = linkedHashMap.get("relevancy") != null ? (ArrayList) linkedHashMap.get("relevancy") : new ArrayList<>();
                for (LinkedHashMap param : list) {
                    String funcType = param.get("funcType") != null ? Objects.requireNonNull(param.get("funcType")).toString() : "";
                    String sPropertyId = param.get("sPropertyId") != null ? Objects.requireNonNull(param.get("sPropertyId")).toString() : "";
                    if (Objects.equals(funcType, "suTarTemp") && sPropertyId.equals(key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Converts one property into a display bean. Booleans map to two fixed labels, and null to "".
     * Enums take the text of the element whose value equals the current value, and the value is
     * left unset if none matches. Every other type is shown as a number with "%" for suAirHumi and
     * the degree sign otherwise, ignoring the metadata's own unit.
     */
    private PropertyBaseBean createDeviceBean(PropertyMetadata w) {
        PropertyBaseBean propertyBaseBean = new PropertyBaseBean();
        propertyBaseBean.key = w.getId();
        propertyBaseBean.name = w.getName();
        if (w.getMetaDataType() instanceof BooleanType) {
            propertyBaseBean.unit = "";
            propertyBaseBean.value = w.getValue() != null ? (Boolean)w.getValue() ? "打开" : "关闭" : "";
        } else if (w.getMetaDataType() instanceof EnumType) {
            propertyBaseBean.unit = "";
            ((EnumType) w.getMetaDataType()).getElements().forEach(e -> {
                if (e.getValue().equals(w.getValue()))
                    propertyBaseBean.value = e.getText();
            });
        } else {
            if (w.getId().equals("suAirHumi")) {
                propertyBaseBean.unit = "%";
            } else {
                propertyBaseBean.unit = "℃";
            }
            propertyBaseBean.value = w.getValue() != null ? String.valueOf(w.getValue()) : "";
        }
        return propertyBaseBean;
    }

    /**
     * Linear search of modeEleList by key; returns null when nothing matches, so getDetail can
     * leave mode null.
     */
    private ModeEleBean searchModeParam(AreaDetailBean areaDetailBean, String key) {
        for (ModeEleBean param : areaDetailBean.modeEleList) {
            if (param.key.equals(key)) return param;
        }
        return null;
    }

    /**
     * Uses the same "elec" filter as getEnergyNum, so it is true exactly when that method has at
     * least one meter to sum.
     */
    public boolean checkEnergyIsContain() {
        AtomicBoolean contains = new AtomicBoolean(false);
        ReallinksEventBus.extendController.getDevices().values().stream()
                .filter(e -> Objects.equals(e.getMetaExpand("deviceType").get(), "elec"))
                .findFirst().ifPresent(e -> { contains.set(true); });
        return contains.get();
    }

    // 全屋控制
    public void changeMode(boolean systemSwitch, String mode) {
        // Whole-house changes here only update fields of ReallinksEventBus.newSysData; this class
        // sends nothing to devices for them.
        XLog.i("local control system sysSwitch->" + systemSwitch + " mode->" + mode);
        ReallinksEventBus.newSysData.setSystemSwitch(systemSwitch);
        // The mode string is converted through ModeType.toModeType before being stored.
        ReallinksEventBus.newSysData.setMode(ModeType.toModeType(mode));
    }

    public void changeWindSpeed(String speed) {
        XLog.i("local control system speed->" + speed);
        ReallinksEventBus.newSysData.setFanSpeed(speed);
    }

    public void changeScene(String scene) {
        XLog.i("local control system scene->" + scene);
        // The scene string is converted through SceneType.toSceneType, in the same way as
        // changeMode converts its mode.
        ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(scene));
    }

    // 设备控制
    public void changeDeviceSwitch(String deviceId, Boolean v) {
        // Unknown devices and devices without a "switch" property are ignored silently, apart from
        // the log line written for known devices.
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            XLog.i("local control device switch device->" + deviceId + " value->" + v);
            device.getPropertyMetadataWithId("switch").ifPresent(w -> Controller.controlBoolTypeProperty(device, w, v));
        }
    }

    /**
     * Unlike the overload above, the caller supplies the property, so any boolean property of a
     * known device can be switched.
     */
    public void changeDeviceSwitch(String deviceId, PropertyMetadata propertyMetadata, Boolean v) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            XLog.i("local control device switch device->" + deviceId + " value->" + v);
            Controller.controlBoolTypeProperty(device, propertyMetadata, v);
        }
    }

    public void changeDeviceTemp(String deviceId, Object v) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            XLog.i("local control device temp device->" + deviceId + " value->" + v);
            // Picks the setpoint property: "tempSet" if the device has it, else "heTempSet" in
            // HEATING mode, else "coTempSet". For example, a device with only heTempSet and
            // coTempSet in cooling mode gets coTempSet.
            device.getPropertyMetadataWithId(device.getPropertyMetadataWithId("tempSet").isPresent() ? "tempSet" :
                    ReallinksEventBus.getSystemState().getMode().equal(ModeType.HEATING) ? "heTempSet" : "coTempSet").ifPresent(p -> Controller.controlNumTypeProperty(device, p, v));
        }
    }

    public void changeDeviceMode(String deviceId, String v) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            XLog.i("local control device mode device->" + deviceId + " value->" + v);
            // The value is passed to the enum control helper as given; devices without a "mode"
            // property are skipped.
            device.getPropertyMetadataWithId("mode").ifPresent(p -> Controller.controlEnumTypeProperty(device, p, v));
        }
    }

    public void changeDeviceWindSpeed(String deviceId, String v) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            XLog.i("local control device windspeed device->" + deviceId + " value->" + v);
            // Works like changeDeviceMode, but targets the "windSpeedSet" enum property.
            device.getPropertyMetadataWithId("windSpeedSet").ifPresent(p -> Controller.controlEnumTypeProperty(device, p, v));
        }
    }

    /**
     * Routes any key through controlNumTypeProperty whatever the property's declared type; unknown
     * devices or keys are ignored, and nothing is logged.
     */
    public void updatePropertyValue(String deviceId, String key, Object v) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            device.getPropertyMetadataWithId(key).ifPresent(p -> Controller.controlNumTypeProperty(device, p, v));
        }
    }
}
