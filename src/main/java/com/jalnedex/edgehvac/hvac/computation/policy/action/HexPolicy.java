/*
 * Drives heat-exchanger devices on each policy pass: for every available device tagged as a heat
 * exchanger it reads supply, return and target temperatures and uses linked terminals and area
 * paths to decide whether the unit should run. It then shuts the unit down, holds it running with
 * the valve at zero, or sets the valve rate from a per-device PID loop. In cooling with dynamic
 * water enabled, an energy-side supply-temperature hysteresis outranks condensation handling,
 * which outranks the dewpoint-based supply setpoint. The PID loops per device, the energy lock and
 * the per-device, per-path condensation locks with their hold timers live in instance fields and
 * carry over from one pass to the next. Area data comes from the static path table in HMIPolicy,
 * and matches limits the policy to HEX policy modes outside ventilation.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.hvac.business.ControllerExtend;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PIDAlgo;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;
import lombok.Data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * All three fields keep state from one process call to the next on the same instance, so a fresh
 * instance starts with no energy lock, no condensation timers and no PID history.
 */
public class HexPolicy extends Policy{
    /**
     * PID loop per device id; an entry is dropped when the cooling supply setpoint changes, and
     * getAlgo replaces it when the mode's main part differs from the one it was built for.
     */
    private  final  HashMap<String, PIDAlgo> algoGroup = new HashMap<>();
    /**
     * Hysteresis flag for the energy side, shared by every hex device and every energy device in a
     * pass; when readings disagree, whichever energy reading is checked last decides its value.
     */
    private final AtomicBoolean lockForEnergy = new AtomicBoolean(false);
    /**
     * Condensation lock state keyed first by hex device id and then by area path id; entries are
     * created on first use and are not removed anywhere in this class.
     */
    private final HashMap<String,HashMap<String,ProDewpoint>> proDewpoints = new HashMap<>();
    @Data
    private static class ProDewpoint{
        private boolean lock =false; // 是否锁定
        /**
         * Epoch milliseconds from System.currentTimeMillis; null means no hold window has started.
         */
        private Long timestamp=null; // 锁定时间
    }
    /**
     * Runs one control pass over all hex devices and always returns true. Any exception, including
     * a malformed number in configuration or device data, is logged and ends the pass for the
     * devices not yet handled. Commands go to HexController as soon as each step decides them, so
     * one device may receive several commands in the same pass.
     */
    @SuppressWarnings({"unchecked", "java:S131"})
    @Override
    public Boolean process(PolicyMode policyMode) {
        try{
            // Global heat-exchange settings; the three values read below must be present and
            // numeric, because String.valueOf of a missing entry gives "null" and BigDecimal
            // rejects it.
            HashMap<String, Object> hexConfig = getProductService().getProperties().getHeatExchange();
            // Dynamic-water enable flag; anything but a case-insensitive "true", including a
            // missing entry, reads as false, and false skips the energy and dewpoint steps
            // entirely.
            boolean enableHex = Boolean.parseBoolean(String.valueOf(getProductService().getServices().getDynamicWater().get("enable")));
            int suTarTempCo = new BigDecimal(String.valueOf(hexConfig.get("suTarTempCo"))).intValue();
            int suTarTempHe = new BigDecimal(String.valueOf(hexConfig.get("suTarTempHe"))).intValue();
            // Global cooling supply floor used by the anti-condensation shutdown in both linkage
            // blocks; it is separate from the per-device lowTempOnPrimarySide that drives the
            // energy hysteresis.
            int minSuTemp = new BigDecimal(String.valueOf(hexConfig.get("coSuLowLimit"))).intValue();
            HexController hexController = (HexController) getHexController();
            EnergyController energyController = (EnergyController) getEnergyController();
            // Fallback PID target chosen by mode: the heating target when the mode equals HEATING,
            // the cooling target otherwise; a device's own target reading replaces it later.
            AtomicReference<Double> finalTarTemp = new AtomicReference<>();
            if(getCurrentModeType().equal(ModeType.HEATING)){
                finalTarTemp.set(new BigDecimal(suTarTempHe).doubleValue());
            }else{
                finalTarTemp.set(new BigDecimal(suTarTempCo).doubleValue());
            }

            // Valve output limits for the PID, 0 to 100 by default; an entry that is not an
            // integer throws and ends the pass through the outer catch.
            int min = ControllerExtend.getAllProperties().get("hexwwwLLimit") !=null ? Integer.parseInt(ControllerExtend.getAllProperties().get("hexwwwLLimit")) : 0;
            int max = ControllerExtend.getAllProperties().get("hexwwwHLimit") !=null ? Integer.parseInt(ControllerExtend.getAllProperties().get("hexwwwHLimit")) : 100;
            // Lower clamp for the PID output; it equals min, so every output lands in the range
            // min to max.
            int maxPid = min;
            // Only devices available in the current mode whose meta deviceType is exactly "hex"
            // are handled; all other devices are left untouched.
            hexController.getDevices().values().stream().filter(device -> {
                AtomicBoolean active = new AtomicBoolean(true);
                if(!device.isAvailable(getCurrentModeType().toStr())){
                    active.set(false);
                }
                if(active.get() && device.getMetaExpand("deviceType").isPresent() && Objects.equals(device.getMetaExpand("deviceType").get(),"hex")){
                    return true;
                }
                return false;
            }).forEach(device -> {
                // -1024.0 marks a temperature that was not read; every later check compares
                // against this exact value.
                AtomicDouble suTemp = new AtomicDouble(-1024.0);
                AtomicDouble reTemp = new AtomicDouble(-1024.0);
                AtomicDouble suTarTemp = new AtomicDouble(-1024.0);
                // isOn goes false once a linkage block shuts the device down, which also skips the
                // energy and dewpoint step; isPidProcess goes false whenever a step has fixed the
                // valve, so the PID step is skipped.
                AtomicReference<Boolean> isOn = new AtomicReference<>(true);  //开关机
                AtomicReference<Boolean> isPidProcess = new AtomicReference<>(true); //停机则不执行PID算法
                //获取设备型号及防结露起始温度
                String type = "default";
                // Defaults used when the device has no setting: type "default" treats top and
                // floor terminals alike, and 15 is the supply temperature around which the energy
                // hysteresis turns.
                int coSuLowLimit = 15;
                if(device.getDeviceExpand("setting").isPresent()){
                    Map<String, Object> setting = (Map<String, Object>)device.getDeviceExpand("setting").get();
                    if(setting.get("type") !=null){
                        type = String.valueOf(setting.get("type"));
                    }
                    if(setting.get("lowTempOnPrimarySide") !=null){
                        coSuLowLimit = new BigDecimal(String.valueOf(setting.get("lowTempOnPrimarySide"))).intValue();
                    }
                }
                String finalType = type;
                // First source for temperatures: the bind relevancy list maps a function name to a
                // property id on this device; entries with any other funcType are ignored.
                if(device.getMetaExpand("bind").isPresent()){
                    LinkedHashMap<String, Object> metaExpand = (LinkedHashMap<String, Object>)device.getMetaExpand("bind").get();
                    ArrayList<LinkedHashMap<String, Object>> relevancys= metaExpand.get("relevancy") !=null ? (ArrayList<LinkedHashMap<String, Object>>)metaExpand.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();
                    relevancys.forEach(relevancy ->{
                        String funcType =relevancy.get("funcType") !=null ? relevancy.get("funcType").toString() : "";
                        String sPropertyId =  relevancy.get("sPropertyId") !=null ? relevancy.get("sPropertyId").toString() : "";
                        if(Objects.equals(funcType, "suTemp")){
                            device.getPropertyMetadataWithId(sPropertyId).ifPresent(suTempMeta ->{
                                if(suTempMeta.getValue() !=null){
                                    suTemp.set(new BigDecimal(String.valueOf(suTempMeta.getValue())).doubleValue());
                                }
                            });
                        }
                        if(Objects.equals(funcType, "reTemp")){
                            device.getPropertyMetadataWithId(sPropertyId).ifPresent(reTempMeta ->{
                                if(reTempMeta.getValue() !=null){
                                    reTemp.set(new BigDecimal(String.valueOf(reTempMeta.getValue())).doubleValue());
                                }
                            });
                        }
                        if(Objects.equals(funcType, "suTarTemp")){
                            device.getPropertyMetadataWithId(sPropertyId).ifPresent(suTarTempMeta ->{
                                if(suTarTempMeta.getValue() !=null){
                                    suTarTemp.set(new BigDecimal(String.valueOf(suTarTempMeta.getValue())).doubleValue());
                                }
                            });
                        }

                    });
                }

                int finalCoSuLowLimit = coSuLowLimit;

                // Second source: properties named directly after the function override values
                // found through bind, because they are read afterwards.
                device.getPropertyMetadataWithId("suTemp").ifPresent(e ->{
                    if(e.getValue()!=null) {
                        suTemp.set(new BigDecimal(String.valueOf(e.getValue())).doubleValue());
                    }
                });
                device.getPropertyMetadataWithId("reTemp").ifPresent(e ->{
                    if(e.getValue()!=null){
                        reTemp.set(new BigDecimal(String.valueOf(e.getValue())).doubleValue());
                    }
                });
                device.getPropertyMetadataWithId("suTarTemp").ifPresent(e ->{
                    if(e.getValue()!=null){
                        suTarTemp.set(new BigDecimal(String.valueOf(e.getValue())).doubleValue());
                    }
                });
                // Mode-specific targets are read last and override suTarTemp: suTarTempCo in the
                // refrigeration main mode, suTarTempHe in any other main mode. Example: in cooling
                // with suTarTemp 12 and suTarTempCo 14, the target becomes 14.
                device.getPropertyMetadataWithId("suTarTempCo").ifPresent(e ->{
                    if(e.getValue()!=null && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())){
                        suTarTemp.set(new BigDecimal(String.valueOf(e.getValue())).doubleValue());
                    }
                });
                device.getPropertyMetadataWithId("suTarTempHe").ifPresent(e ->{
                    if(e.getValue()!=null && !getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())){
                        suTarTemp.set(new BigDecimal(String.valueOf(e.getValue())).doubleValue());
                    }
                });
                // Without a supply temperature nothing can be controlled, so the device is
                // switched off with pumps off, valve rate 0 and valve switch off, and the rest of
                // this device's steps are skipped.
                if(suTemp.get() == -1024.0){
                    hexController.setSwitch(device,false);
                    hexController.setPumpSetRate(device, false);
                    hexController.setPumpSetRateHeat(device, false);
                    hexController.setWwwSetRate(device, 0);
                    hexController.setWwwSetRateSwitch(device, false);
                    return;
                }
                // 联动逻辑 联动设备是否运行
                if(device.getDeviceExpand("deviceLink").isPresent()){
                    //判断联动
                    ArrayList<Object> deviceLinks = (ArrayList<Object>)device.getDeviceExpand("deviceLink").get();
                    // deviceLinkGroup records that at least one linked status was found;
                    // deviceLinkGroupIsOn records that at least one relevant status is on. The
                    // device stops only when the first is true and the second false, so links that
                    // report nothing do not stop it.
                    AtomicBoolean deviceLinkGroup = new AtomicBoolean(false);
                    AtomicBoolean deviceLinkGroupIsOn = new AtomicBoolean(false);
                    deviceLinks.forEach(item->{
                        // Set when a status was found through bind or through the linked device's
                        // own links; it suppresses the standard-model fallback for that linked
                        // device.
                        AtomicBoolean deviceLinkIsOn = new AtomicBoolean(false);
                        LinkedHashMap<String, Object> deviceLink = (LinkedHashMap<String, Object>)item;
                        // Linked devices are looked up in the shared device registry; ids not
                        // found there, and devices unavailable in this mode, are skipped without
                        // touching either flag.
                        String id = deviceLink.get("deviceId").toString();
                        Device linkDevice =  ReallinksEventBus.getDevices().get(id);
                        if(linkDevice !=null){
                            if(!linkDevice.isAvailable(getCurrentModeType().toStr())) return;
                            // 通过绑定关系判断联动设备的开关状态
                            if(linkDevice.getMetaExpand("bind").isPresent()){
                                LinkedHashMap<String, Object> metaExpand = (LinkedHashMap<String, Object>)linkDevice.getMetaExpand("bind").get();
                                ArrayList<LinkedHashMap<String, Object>> relevancys= metaExpand.get("relevancy") !=null ? (ArrayList<LinkedHashMap<String, Object>>)metaExpand.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();
                                relevancys.forEach(relevancy ->{
                                    String funcType =  relevancy.get("funcType") !=null ? relevancy.get("funcType").toString() : "";
                                    String sPropertyId =  relevancy.get("sPropertyId") !=null ? relevancy.get("sPropertyId").toString() : "";
                                    // Finding the property counts as a status even when its value
                                    // is null. A top status can turn the group on unless this
                                    // exchanger is of type floor, and a floor status unless it is
                                    // of type top.
                                    if(Objects.equals(funcType, "topEquipStat")){
                                        linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(topEquipStat -> {
                                            deviceLinkGroup.set(true);
                                            deviceLinkIsOn.set(true);
                                            if (topEquipStat.getValue() != null &&
                                                    !finalType.equals("floor") && Boolean.parseBoolean(String.valueOf(topEquipStat.getValue()))) {
                                                deviceLinkGroupIsOn.set(true);
                                            }
                                        });
                                    }
                                    if(Objects.equals(funcType, "frEquipStat")){
                                        linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(frEquipStat -> {
                                            deviceLinkGroup.set(true);
                                            deviceLinkIsOn.set(true);
                                            if (frEquipStat.getValue() != null&&
                                                    !finalType.equals("top") &&
                                                    Boolean.parseBoolean(String.valueOf(frEquipStat.getValue()))) {
                                                deviceLinkGroupIsOn.set(true);
                                            }
                                        });
                                    }
                                });
                            }

                            //联动设备自联动
                            if(linkDevice.getDeviceExpand("deviceLink").isPresent()){
                                // Second hop: the linked device's own equip links point at other
                                // devices whose status properties are read; a boolean property
                                // counts as on when it parses as true, any other type when its
                                // integer value is 1.
                                ArrayList<LinkedHashMap<String, Object>> deviceLinks2 = (ArrayList<LinkedHashMap<String, Object>>)linkDevice.getDeviceExpand("deviceLink").get();
                                deviceLinks2.forEach(i->{
                                    String type2 =  i.get("type")!=null?i.get("type").toString():"";
                                    String funcType2 = i.get("funcType")!=null?i.get("funcType").toString():"";
                                    String deviceId2 = i.get("deviceId")!=null?i.get("deviceId").toString():"";
                                    String sPropertyId2 = i.get("sPropertyId")!=null?i.get("sPropertyId").toString():"";
                                    if(Objects.equals(type2, "equip") && Objects.equals(funcType2, "frEquipStat")){
                                        Device device2 = ReallinksEventBus.getDevices().get(deviceId2);
                                        if (device2 != null) {
                                            device2.getPropertyMetadataWithId(sPropertyId2).ifPresent(property -> {
                                                deviceLinkGroup.set(true);
                                                deviceLinkIsOn.set(true);
                                                if(property.getValue() !=null){
                                                    if(property.getMetaDataType() instanceof BooleanType){
                                                        if(!finalType.equals("top") && Boolean.parseBoolean(String.valueOf(property.getValue()))){
                                                            deviceLinkGroupIsOn.set(true);
                                                        }
                                                    }else if(!finalType.equals("top") && new BigDecimal(String.valueOf(property.getValue())).intValue() == 1){
                                                        deviceLinkGroupIsOn.set(true);
                                                    }
                                                }
                                            });
                                        }

                                    }
                                    if(Objects.equals(type2, "equip") && Objects.equals(funcType2, "topEquipStat")){
                                        Device device2 = ReallinksEventBus.getDevices().get(deviceId2);
                                        if (device2 != null) {
                                            device2.getPropertyMetadataWithId(sPropertyId2).ifPresent(property -> {
                                                deviceLinkGroup.set(true);
                                                deviceLinkIsOn.set(true);
                                                if(property.getValue() !=null){
                                                    if(property.getMetaDataType() instanceof BooleanType){
                                                        if(!finalType.equals("floor") && Boolean.parseBoolean(String.valueOf(property.getValue()))){
                                                            deviceLinkGroupIsOn.set(true);
                                                        }
                                                    }else if(!finalType.equals("floor") && new BigDecimal(String.valueOf(property.getValue())).intValue() == 1){
                                                        deviceLinkGroupIsOn.set(true);
                                                    }
                                                }
                                            });
                                        }

                                    }


                                });
                            }
                            // 标准建模
                            if(!deviceLinkIsOn.get()) {
                                // Fallback to conventional property ids on the linked device; here
                                // a property only counts as found when its value is non-null. A
                                // boolean equipStat turns the group on whatever this exchanger's
                                // type, while an integer equipStat is decoded through its
                                // topEquipStat and frEquipStat capabilities, each compared with 1.
                                linkDevice.getPropertyMetadataWithId("topEquipStat").ifPresent(property -> {
                                    if (property.getValue() != null) {
                                        deviceLinkGroup.set(true);
                                        if (!finalType.equals("floor") && Boolean.parseBoolean(String.valueOf(property.getValue()))) {
                                            deviceLinkGroupIsOn.set(true);
                                        }
                                    }
                                });
                                linkDevice.getPropertyMetadataWithId("frEquipStat").ifPresent(property -> {
                                    if (property.getValue() != null) {
                                        deviceLinkGroup.set(true);
                                        if (!finalType.equals("top") && Boolean.parseBoolean(String.valueOf(property.getValue()))) {
                                            deviceLinkGroupIsOn.set(true);
                                        }
                                    }
                                });
                                linkDevice.getPropertyMetadataWithId("equipStat").ifPresent(property -> {
                                    if(property.getMetaDataType() instanceof BooleanType && property.getValue() !=null){
                                        deviceLinkGroup.set(true);
                                        if (Boolean.parseBoolean(String.valueOf(property.getValue()))) {
                                            deviceLinkGroupIsOn.set(true);
                                        }
                                    }
                                    if(property.getMetaDataType() instanceof IntType && property.getValue() !=null && !property.getCapabilities().isEmpty()){

                                        deviceLinkGroup.set(true);
                                        if (!finalType.equals("floor") && property.getCapabilities().get("topEquipStat")!=null && property.getCapabilities().get("topEquipStat").getValue(property.getValue()) == 1) {
                                            deviceLinkGroupIsOn.set(true);
                                        }
                                        if (!finalType.equals("top") && property.getCapabilities().get("frEquipStat")!=null && property.getCapabilities().get("frEquipStat").getValue(property.getValue()) == 1) {
                                            deviceLinkGroupIsOn.set(true);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // An empty link list leaves the device alone. Otherwise it stops when links
                    // reported but none relevant is on, or, in the refrigeration main mode, when
                    // supply is at or below the global floor. Example: with coSuLowLimit 12 and a
                    // supply of 11.5 the device stops even though a terminal is running.
                    if(!deviceLinks.isEmpty()){
                        if(deviceLinkGroup.get() && deviceLinkGroupIsOn.get() == false){
                            hexController.setSwitch(device,false);
                            hexController.setPumpSetRate(device, false);
                            hexController.setPumpSetRateHeat(device, false);
                            hexController.setWwwSetRate(device, 0);
                            hexController.setWwwSetRateSwitch(device, false);
                            isOn.set(false);
                            isPidProcess.set(false);
                        }else if(suTemp.get() !=-1024.0 && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain()) && suTemp.get()<=minSuTemp){ //防结露
                            hexController.setSwitch(device,false);
                            hexController.setPumpSetRate(device, false);
                            hexController.setPumpSetRateHeat(device, false);
                            hexController.setWwwSetRate(device, 0);
                            hexController.setWwwSetRateSwitch(device, false);
                            isOn.set(false);
                            isPidProcess.set(false);
                        }
                    }
                }
                //BST联动逻辑
                if(device.getDeviceExpand("rolePath").isPresent()){
                    // Area linkage through path ids; each id is looked up in HMIPolicy.pathInfos,
                    // and a path found there must have both its top and floor lists. Paths missing
                    // from that table are skipped.
                    ArrayList<Object> deviceLinks = (ArrayList<Object>)device.getDeviceExpand("rolePath").get();
                    AtomicBoolean deviceLinkGroup = new AtomicBoolean(false);
                    AtomicBoolean deviceLinkGroupIsOn = new AtomicBoolean(false);
                    deviceLinks.forEach(i->{
                        String id = (String)i;
                        Map<String, ArrayList<HMIPolicy.TempControlInfo>> pInfo = HMIPolicy.pathInfos.get(id);
                        if(pInfo == null){
                            return;
                        }
                        ArrayList<HMIPolicy.TempControlInfo> heads = new ArrayList<>();
                        heads.addAll(pInfo.get("top"));
                        heads.addAll(pInfo.get("floor"));
                        if(!heads.isEmpty()){
                            deviceLinkGroup.set(true);
                            // Which terminals count as running depends on the exchanger type: top
                            // uses only the top status, floor only the floor status, and any other
                            // type either one.
                            List<HMIPolicy.TempControlInfo> runInfoList = heads.stream().filter(t -> {
                                if(finalType.equals("top")){
                                    return t.isTopEquipStat();
                                }else if(finalType.equals("floor")){
                                    return  t.isFrEquipStat();
                                }else{
                                    return t.isTopEquipStat() || t.isFrEquipStat();
                                }
                            }).collect(Collectors.toList());
                            if(!runInfoList.isEmpty()){
                                deviceLinkGroupIsOn.set(true);
                            }

                        }
                    });
                    // Same decision as the device-link block. It only ever sends off commands, so
                    // a device stopped by either block stays stopped for this pass.
                    if(!deviceLinks.isEmpty()){
                        if(deviceLinkGroup.get() && !deviceLinkGroupIsOn.get()){
                            hexController.setSwitch(device,false);
                            hexController.setPumpSetRate(device, false);
                            hexController.setPumpSetRateHeat(device, false);
                            hexController.setWwwSetRate(device, 0);
                            hexController.setWwwSetRateSwitch(device, false);
                            isOn.set(false);
                            isPidProcess.set(false);
                        }else if(suTemp.get() !=-1024.0 && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain()) && suTemp.get()<=minSuTemp){ //防结露
                            hexController.setSwitch(device,false);
                            hexController.setPumpSetRate(device, false);
                            hexController.setPumpSetRateHeat(device, false);
                            hexController.setWwwSetRate(device, 0);
                            hexController.setWwwSetRateSwitch(device, false);
                            isOn.set(false);
                            isPidProcess.set(false);
                        }
                    }
                }
                // 满足关联BST开关机的逻辑
                if(isOn.get() && enableHex && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())){
                    // 优先级：能源控制 > 防凝露 > 管控
                    energyController.getDevices().values().stream().filter(energy -> {
                        // Energy and dewpoint handling runs only while the device is still on,
                        // dynamic water is enabled and the main mode is refrigeration. An energy
                        // device counts unless its switch property exists and holds the boolean
                        // false; a missing switch counts as on.
                        boolean energyOn;
                        energyOn = energy.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(energy.getPropertyMetadataWithId("switch").get().getValue(), false) ? false : true;
                        return energy.isAvailable(getCurrentModeType().toStr()) && energyOn;
                    }).forEach(energy ->{
                        // Hysteresis on the energy supply temperature around finalCoSuLowLimit: a
                        // value above it sets the lock, a value below it minus 1 clears it, and a
                        // value in between keeps the last state. Example with limit 15: 15.5
                        // locks, 14.5 keeps the lock, 13.8 clears it.
                        energy.getPropertyMetadataWithId("suTemp").ifPresent(e ->{
                            if(e.getValue() !=  null){
                                if(new BigDecimal(String.valueOf(e.getValue())).floatValue() > finalCoSuLowLimit){
                                    lockForEnergy.set(true);
                                }
                            }
                            if(e.getValue() !=  null){
                                if(new BigDecimal(String.valueOf(e.getValue())).floatValue() < finalCoSuLowLimit - 1){
                                    lockForEnergy.set(false);
                                }
                            }
                        });
                        // The same test runs on any suTemp mapped through bind, after the direct
                        // property, so a bound reading overrides the direct one for this energy
                        // device.
                        if(energy.getMetaExpand("bind").isPresent()){
                            LinkedHashMap<String, Object> metaExpand = (LinkedHashMap<String, Object>)energy.getMetaExpand("bind").get();
                            ArrayList<LinkedHashMap<String, Object>> relevancys= metaExpand.get("relevancy") !=null ? (ArrayList<LinkedHashMap<String, Object>>)metaExpand.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();
                            relevancys.forEach(relevancy ->{
                                String funcType =relevancy.get("funcType") !=null ? relevancy.get("funcType").toString() : "";
                                String sPropertyId =  relevancy.get("sPropertyId") !=null ? relevancy.get("sPropertyId").toString() : "";
                                if(Objects.equals(funcType, "suTemp")){
                                    energy.getPropertyMetadataWithId(sPropertyId).ifPresent(suTempMeta ->{
                                        if(suTempMeta.getValue() !=null){
                                            if(new BigDecimal(String.valueOf(suTempMeta.getValue())).floatValue() > finalCoSuLowLimit){
                                                lockForEnergy.set(true);
                                            }
                                        }
                                        if(suTempMeta.getValue() !=null){
                                            if(new BigDecimal(String.valueOf(suTempMeta.getValue())).floatValue() < finalCoSuLowLimit - 1){
                                                lockForEnergy.set(false);
                                            }
                                        }
                                    });
                                }

                            });
                        }
                    });
                    // While locked, the exchanger keeps its switch and pumps on but holds the
                    // valve at 0 with its switch off, and the PID step is skipped.
                    if(lockForEnergy.get()){ //能源控制优先
                        hexController.setSwitch(device,true);
                        hexController.setPumpSetRate(device, true);
                        hexController.setPumpSetRateHeat(device, true);
                        hexController.setWwwSetRate(device, 0);
                        hexController.setWwwSetRateSwitch(device, false);
                        isPidProcess.set(false);
                    }else{
                        //管控
                        AtomicBoolean isDisable = new AtomicBoolean(false);
                        // Supply setpoint band for cooling: 16 to 20 by default, overridden from
                        // the device setting; the lower end is later raised to the highest running
                        // terminal dewpoint.
                        AtomicDouble coTempMax = new AtomicDouble(20.0);
                        AtomicDouble coTempMin = new AtomicDouble(16.0);
                        // Dewpoint control needs rolePath; without it, isPidProcess stays true and
                        // the PID runs with the unchanged target.
                        if(device.getDeviceExpand("rolePath").isPresent()){
                            ArrayList<String> deviceLinks = (ArrayList<String>) device.getDeviceExpand("rolePath").get();
                            if(device.getDeviceExpand("setting").isPresent()){
                                Map<String, Object> setting = (Map<String, Object>)device.getDeviceExpand("setting").get();
                                // 锁定最高温度
                                if (setting.get("coTempMax") != null) {
                                    coTempMax.set(new BigDecimal((String.valueOf(setting.get("coTempMax")))).floatValue());
                                }
                                // 锁定最低温度
                                if (setting.get("coTempMin") != null) {
                                    coTempMin.set(new BigDecimal((String.valueOf(setting.get("coTempMin")))).floatValue());
                                }
                            }
                            deviceLinks.forEach( path -> {
                                // 记录当前锁状态
                                HashMap<String, ProDewpoint> proDewpoints = this.proDewpoints.get(device.getDeviceId());
                                if(proDewpoints ==null){
                                    proDewpoints = new HashMap<>();
                                    this.proDewpoints.put(device.getDeviceId(),proDewpoints);
                                }
                                ProDewpoint proDewpoint = proDewpoints.get(path);
                                if(proDewpoint ==null){
                                    proDewpoint = new ProDewpoint();
                                    proDewpoints.put(path,proDewpoint);
                                }
                                // With condensation on the path, the lock is set, and the valve is
                                // disabled while return water is below coTempMax. Once return
                                // water reaches coTempMax, the disable holds for 180000 ms after
                                // the last time it was below. Example: with max 20, a return of
                                // 19.5 refreshes the timer, a return of 21 two minutes later still
                                // disables, and four minutes later it does not. If no timer exists
                                // when return is already high, one is started without disabling on
                                // this pass.
                                boolean isCondensation = checkIsCondensation(finalType, path);
                                if(isCondensation ){    //若有凝露
                                    proDewpoint.setLock(true);
                                    if(reTemp.get() !=-1024.0){
                                        if(reTemp.get() <  coTempMax.get()){
                                            isDisable.set(true);//锁
                                            proDewpoint.setTimestamp(System.currentTimeMillis());
                                        }else
                                        if(proDewpoint.getTimestamp() !=null && System.currentTimeMillis() - proDewpoint.getTimestamp() < 180000){
                                            isDisable.set(true);//锁
                                            //解锁之前判断3分钟
                                        }else if(proDewpoint.getTimestamp() ==null){
                                            proDewpoint.setTimestamp(System.currentTimeMillis());
                                        }
                                    }else if(suTemp.get() !=-1024.0){
                                        // 无回水温度时按供水温度加2度估算
                                        if(suTemp.get() + 2.0 <  coTempMax.get()){
                                            // Example: a supply of 17.5 gives an estimated return
                                            // of 19.5, below a coTempMax of 20, so the valve is
                                            // disabled and the timer refreshed; the 3-minute hold
                                            // then works as with a measured return.
                                            isDisable.set(true);//锁
                                            proDewpoint.setTimestamp(System.currentTimeMillis());
                                        }else
                                        if(proDewpoint.getTimestamp() !=null && System.currentTimeMillis() - proDewpoint.getTimestamp() < 180000){
                                            isDisable.set(true);//锁
                                            //解锁之前判断3分钟
                                        }else if(proDewpoint.getTimestamp() ==null){
                                            proDewpoint.setTimestamp(System.currentTimeMillis());
                                        }
                                    }
                                }else{
                                    // 解锁
                                    proDewpoint.setLock(false);
                                    // Clearing the timer means the next condensation on this path
                                    // starts without a hold window.
                                    proDewpoint.setTimestamp(null);
                                }
                                // Only an unlocked path contributes dewpoints; a path still locked
                                // after its hold has ended neither disables the valve nor raises
                                // the lower setpoint. Terminals count when they report a dewpoint
                                // and run in the position that matches the exchanger type.
                                if(proDewpoint.isLock() == false){ // 当前状态为解锁状态
                                    Map<String, ArrayList<HMIPolicy.TempControlInfo>> pInfo = HMIPolicy.pathInfos.get(path);
                                    if(pInfo == null){
                                        return;
                                    }
                                    ArrayList<HMIPolicy.TempControlInfo> heads = new ArrayList<>();
                                    heads.addAll(pInfo.get("top"));
                                    heads.addAll(pInfo.get("floor"));
                                    if(!heads.isEmpty()) {
                                        heads.stream().filter(t ->{
                                            if(finalType.equals("top")){
                                                return t.getDewpoint() !=null && t.isTopEquipStat();
                                            }else if(finalType.equals("floor")){
                                                return  t.getDewpoint() !=null && t.isFrEquipStat();
                                            }else{
                                                return t.getDewpoint() !=null && (t.isTopEquipStat() || t.isFrEquipStat());
                                            }
                                        }).forEach(t->{
                                            // 最低温度不低于露点
                                            coTempMin.set(Math.max(new BigDecimal(String.valueOf(t.getDewpoint())).doubleValue(),coTempMin.get()));
                                        });

                                    }
                                }
                            });
                            // A single disabling path is enough: switch and pumps stay on, the
                            // valve is held at 0 and the PID is skipped.
                            if(isDisable.get()){
                                hexController.setSwitch(device,true);
                                hexController.setPumpSetRate(device, true);
                                hexController.setPumpSetRateHeat(device, true);
                                hexController.setWwwSetRate(device, 0);
                                hexController.setWwwSetRateSwitch(device, false);
                                isPidProcess.set(false);
                            }else{
                                // The dewpoint-raised minimum is rounded up and capped at
                                // coTempMax. Example: a dewpoint of 17.3 gives max(17.3, 16) =
                                // 17.3, rounded up to 18, which is below 20, so 18; a dewpoint of
                                // 22.4 rounds up to 23 and is capped at 20.
                                coTempMin.set(Math.min(Math.ceil(coTempMin.get()), coTempMax.get()));
                                // When the chosen value differs from the current target, both
                                // setpoints are written as whole degrees, the local target is
                                // updated for the PID step below, and the device's PID entry is
                                // dropped so getAlgo builds a new one.
                                if(!Objects.equals(suTarTemp.get(), coTempMin.get())){
                                    hexController.setSuTarTemp(device,coTempMin.intValue());
                                    hexController.setCoSuTarTemp(device,coTempMin.intValue());
                                    suTarTemp.set(new BigDecimal(String.valueOf(coTempMin.intValue())).doubleValue());
                                    algoGroup.remove(device.getDeviceId());
                                }
                            }
                        }

                    }
                }

                //未达到管控条件的前提下，如果有pid算法的温度值 执行pid算法
                if(isPidProcess.get()){
                    // Reached when no step has fixed the valve: the device runs with pumps on and
                    // the PID sets the valve rate. The target is the device's own target when one
                    // was read, otherwise the global one chosen by mode.
                    hexController.setSwitch(device,true);
                    hexController.setPumpSetRate(device, true);
                    hexController.setPumpSetRateHeat(device, true);
                    double tarTemp = finalTarTemp.get();
                    if(suTarTemp.get()!=-1024.0){
                        tarTemp = suTarTemp.get();
                    }
                    if(suTemp.get()!=-1024.0){
                        // suTemp is always known here because of the early return above. The
                        // output is clamped to min..max; with limits 10 and 90, 95 becomes 90 and
                        // 4 becomes 10. The valve switch is off only for an output of exactly 0,
                        // which the default lower limit of 0 allows.
                        int pid = getAlgo(max, min, getCurrentModeType().getMain(), device.getDeviceId()).execute(tarTemp, suTemp.get()).intValue();
                        pid = Math.min(Math.max(pid, maxPid), max);
                        hexController.setWwwSetRate(device, pid);
                        hexController.setWwwSetRateSwitch(device, pid == 0 ? false : true);
                    }
                }
            });
        } catch (Exception e) {
            // Logs and swallows the exception, so the caller still receives true.
            XLog.e("HexPolicy process exception->",e);
        }

        return true;
    }
    /**
     * Selects this policy for HEX policy modes while a mode is set whose main part is not
     * ventilation; the null check runs before getMain is called.
     */
    @Override
    public boolean matches(PolicyMode policyMode) {
        return policyMode.getType().equals(PolicyType.HEX)
                && getCurrentModeType() != null
                && !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain());
    }

    /**
     * Reports whether the area path has condensation in the positions this exchanger type serves:
     * top checks the top list for its top flag, floor checks the floor list for its floor flag,
     * and any other type checks both lists for either flag. An unknown path yields false, and a
     * known path needs both lists present.
     */
    private boolean checkIsCondensation(String curType,String areaPath) {
        Map<String, ArrayList<HMIPolicy.TempControlInfo>> pInfo = HMIPolicy.pathInfos.get(areaPath);
        if(pInfo == null){
            return false;
        }
        ArrayList<HMIPolicy.TempControlInfo> headTemp = pInfo.get("top");
        ArrayList<HMIPolicy.TempControlInfo> floorTemp = pInfo.get("floor");
        List<HMIPolicy.TempControlInfo> condensationInfo;
        if(curType.equals("top")){
            condensationInfo =  headTemp.stream().filter(t ->{return t.isTCondensation()==true;}).collect(Collectors.toList());
        }else if(curType.equals("floor")){
            condensationInfo =  floorTemp.stream().filter(t ->{return t.isFCondensation()==true;}).collect(Collectors.toList());
        }else{
            ArrayList<HMIPolicy.TempControlInfo> allInfo = new ArrayList<>();
            allInfo.addAll(headTemp);
            allInfo.addAll(floorTemp);
            condensationInfo =  allInfo.stream().filter(t ->{return t.isTCondensation() || t.isFCondensation();}).collect(Collectors.toList());
        }
        return !condensationInfo.isEmpty();
    }

    /**
     * Returns the device's cached PID, replacing it when it was built for a different main mode
     * than the current one. The condition argument is stored on a new loop while the cache check
     * reads the current mode directly; at the one call site both are the same value. Creation and
     * insertion run under a lock on PIDAlgo.class, but the lookup before them does not.
     */
    private PIDAlgo getAlgo(double max, double min, String condition, String deviceId) {
        PIDAlgo algo = algoGroup.get(deviceId);
        if (algo != null && !algo.getCondition().equals(getCurrentModeType().getMain())) {
            algo = null;
        }
        if (algo == null) {
            // 阻塞进程以保证同一时间只能有一个线程创建pid
            synchronized (PIDAlgo.class) {
                algo = new PIDAlgo();
                algo.setMax(max);
                algo.setMin(min);
                algo.setCondition(condition);
                algoGroup.put(deviceId, algo);
            }
        }
        return algo;
    }
}
