/*
 * Adds file-backed settings, device enrollment hooks, scheduled running and role-path lookup on
 * top of Controller. A static initializer creates temp/custom.properties under the event bus path
 * the first time, with default fanRate and fanSetRate entries, and then loads every entry into
 * allProperties, which all subclasses share. addDevice copies the bound device's protocol and
 * property expands and gives the device a default per-mode enable map. removeDeviceWithId also
 * deletes the device's scene file. intelRunning and getRolePathDevices filter devices by
 * availability in the current mode and by their expand data.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.common.utils.HVACFileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

//控制器拓展类
public abstract class ControllerExtend extends Controller{
    /**
     * Read once when the class is initialized; the shown code never reloads it, so later edits to
     * the file are not seen here.
     */
    protected static Map<String, String> allProperties;



    static {
        // Defaults are written only when the file is missing; an existing file that lacks these
        // keys is not filled in.
        if (!new File(ReallinksEventBus.getPath()+"temp/custom.properties").exists()){
            HVACFileUtil.createFile(ReallinksEventBus.getPath()+"temp/custom.properties");
            CommonUtils.setProperty(ReallinksEventBus.getPath()+"temp/custom.properties", "fanRate", "5000");
            CommonUtils.setProperty(ReallinksEventBus.getPath()+"temp/custom.properties", "fanSetRate", "70");
        }
        allProperties =  CommonUtils.getAllProperties(ReallinksEventBus.getPath()+"temp/custom.properties");
    }

    public static Map<String, String> getAllProperties(){
            return allProperties;
    }

    @Override
    public void addDevice(Device device) {
        // The device is put in the map first, and the bind handling and enable defaults then
        // modify that same object.
        super.addDevice(device);
        handleBindRS(device);
        handleEnable(device);
    }

    @Override
    public void removeDeviceWithId(String deviceId){
        super.removeDeviceWithId(deviceId);
        // Scene data for a device lives at the scene path plus its device id.
        if (FileUtil.exist(Scene.getScenePath()+deviceId)){
            FileUtil.del(Scene.getScenePath()+deviceId);
        }
    }

    /**
     * For each device available in the current mode whose runtime expand is enabled, the state is
     * set true if the current "HH:mm" falls inside any window and false otherwise. A runtime map
     * whose enable is false is skipped, and that device's state is left alone.
     */
    public void intelRunning() {
        Date currentDate = new Date();
        currentDate.setTime(currentDate.getTime());
        String currentTime = new SimpleDateFormat("HH:mm").format(currentDate);
        //智能运行
        getDevices().values().stream().filter(d->d.isAvailable(getCurrentModeType().toStr())).forEach(d -> {
            d.getDeviceExpand("runtime").ifPresent(runtime -> {
                Map<String, Object> data = (Map<String, Object>) runtime;
                if (!(Boolean)data.get("enable")) return;
                ArrayList<Map> list = (ArrayList<Map>) data.get("list");
                AtomicReference<Boolean> flag = new AtomicReference(false);
                list.forEach(time ->{
                    String start = time.get("start").toString();
                    String end = time.get("end").toString();
                    //如果当前时间集合内存在在就打开
                    //开始时间不早于结束时间时按跨天处理
                    int startCompare =  currentTime.compareTo(start);
                    int endCompare =  currentTime.compareTo(end);
                    // Zero-padded "HH:mm" strings compare in time order, and both ends are
                    // inclusive. With start 22:00 and end 06:00, 23:30 (at or after start) and
                    // 05:00 (at or before end) are on, while 12:00 is off. Equal start and end
                    // take this branch and match at every time.
                    int sEcompare =  start.compareTo(end);
                    if(sEcompare < 0){
                        if (startCompare >=0  && endCompare <=0) {
                            flag.set(true);
                        }
                    }else{
                        if (startCompare >= 0   || endCompare <=0) {
                            flag.set(true);
                        }
                    }
                });
                updateDeviceState(d,flag.get());
            });


        });
    }


    /**
     * For each relevancy entry whose device is registered, this copies that device's protocol and
     * the expands of its tPropertyId into this device's sPropertyId.
     */
    protected void handleBindRS( Device device){
        LinkedHashMap map = null;
        AtomicReference<Map> propertyExpand = new AtomicReference<>(null);
        if (device.getMetaExpand("bind").isPresent()){
             map =(LinkedHashMap) device.getMetaExpand("bind").get();
        }
        if (map !=null) {
            ArrayList<LinkedHashMap> relevancys = map.get("relevancy") != null ? (ArrayList<LinkedHashMap>) map.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancy : relevancys) {
                // Reset per entry so one entry's expands cannot be applied under the next entry's
                // sPropertyId.
                propertyExpand.set(null);
                String deviceId = relevancy.get("deviceId") != null ? relevancy.get("deviceId").toString() : "";
                String tPropertyId = relevancy.get("tPropertyId") != null ? relevancy.get("tPropertyId").toString() : "";
                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                if (!deviceId.isEmpty()) {
                    Device inDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (inDevice != null) {
                        inDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(p -> {
                            propertyExpand.set((Map) p.getExpands());
                        });
                        // Runs for every matching entry, so with several bound devices the last
                        // one decides the protocol.
                        device.updateProtocol(inDevice.getProtocol().get());
                    }
                }
                if (propertyExpand.get() != null) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(m -> {
                        Iterator<Map.Entry> it = propertyExpand.get().entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry entry = it.next();
                            // Report method, scaling factor and B are kept from the device's own
                            // property; all other keys overwrite existing entries of the same
                            // name.
                            if (!((String) entry.getKey()).equals(ExpandType.REPORTMETHOD.getName()) && !((String) entry.getKey()).equals(ExpandType.SCALINGFACTOR.getName()) && !((String) entry.getKey()).equals(ExpandType.B.getName())){
                                ((Map)m.getExpands()).put(entry.getKey(), entry.getValue());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds an enable map with all four modes set to true only when the device has none. Exceptions
     * are logged and swallowed so that addDevice still completes.
     */
    protected void handleEnable( Device device) {
        try {
            if (!device.getDeviceExpand("enable").isPresent()){
                Map<String,Boolean> enable = new HashMap<>();
                enable.put(ModeType.REFRIGERATION.toStr(), true);
                enable.put(ModeType.HEATING.toStr(), true);
                enable.put(ModeType.VENTILATE.toStr(), true);
                enable.put(ModeType.DEHUMIDITY.toStr(), true);
                device.addDeviceExpand("enable",enable);
            }
        } catch (Exception e) {
            XLog.e("handle device alone failure, exception->", e);
        }
    }


    /**
     * A device qualifies when its rolePath list contains rolePath, its switch is not reported off,
     * it is available in the current mode, and its deviceType meta expand equals deviceType.
     */
    public ArrayList<Device> getRolePathDevices(String rolePath, String deviceType){
        return (ArrayList<Device>) getDevices().values().stream().filter(d->{
            AtomicBoolean inRolepath = new AtomicBoolean(false);
            d.getDeviceExpand("rolePath").ifPresent(r->{
                ArrayList path = (ArrayList) r;
                path.forEach(s->{
                    if (Objects.equals(s, rolePath)){
                        inRolepath.set(true);
                    }
                });
            });
            d.getPropertyMetadataWithId("switch").ifPresent(s->{
                // A null switch value counts as on. Any other value whose text is not "true"
                // (ignoring case), for example 1, counts as off.
                if (s.getValue() != null && !Boolean.parseBoolean(String.valueOf(s.getValue()))){
                    inRolepath.set(false);
                }
            });
            if (!d.isAvailable(getCurrentModeType().toStr())){
                inRolepath.set(false);
            }
            return inRolepath.get() && d.getMetaExpand("deviceType").isPresent() && Objects.equals(d.getMetaExpand("deviceType").get(), deviceType);
        }).collect(Collectors.toList());
    }


}
