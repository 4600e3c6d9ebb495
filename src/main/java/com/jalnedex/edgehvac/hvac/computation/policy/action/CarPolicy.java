/*
 * Handles car-linked scenes. process, run for CAR keys, tracks each car's distance from home
 * during the leave-home scene and starts the go-home action as the car keeps getting closer.
 * noticeUpdateCarScene, run from the event bus, applies the leave-home settings to the car and
 * opens garage doors. Both walk the SmartCarController's car devices, skip devices that are
 * unavailable in the current mode or have no scene data, and act only on scene entries whose
 * status is true. tendencyArrs keeps distances between calls and is shared by every car device.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.SmartCarController;
import com.jalnedex.edgehvac.hvac.business.SmartHomeController;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.StrMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CarPolicy extends Policy {

    /**
     * Given in kilometres, so getDistance returns kilometres and the 2 compared below means 2 km.
     */
    private static final double EARTH_RADIUS = 6378.137;//地球半径
    /**
     * Holds distances recorded within 2 km across calls, and is cleared once the car reads 2 km or
     * more away.
     */
    private final ArrayList<Double> tendencyArrs = new ArrayList<>();

    @Override
    public boolean matches(PolicyMode input) {
        return
                input.getType().equals(PolicyType.CAR);
    }

    @Override
    public Object process(PolicyMode input) {
        try {
            String tempFileStr = ReallinksEventBus.getPath() + "temp/tempconfig.properties";
            //判断文件是否存在
            File tempFile = new File(tempFileStr);
            if (!tempFile.exists()) {
                return false;
            }
            // Goes on only in the leave-home scene; any other scene returns false.
            if (!getCurrentScene().equal(SceneType.LEAVEHOME)) {
                return false;
            }

            SmartCarController smartCarController = (SmartCarController) getSCController();
            Map allCarScenes = smartCarController.getSceneDatas();

            // A return inside these forEach lambdas only skips to the next device or scene.
            smartCarController.getDevices().values().stream().filter(device -> ((String) device.getMetaExpand("deviceType").get()).toLowerCase().contains("car")).forEach(driverDevice -> {

                CarSceneData carSceneData = (CarSceneData) allCarScenes.get(driverDevice.getDeviceId());

                if (!driverDevice.isAvailable(getCurrentModeType().toStr())) {
                    return;
                }

                if (carSceneData == null) {
                    return;
                }

                carSceneData.getSceneContent().forEach(scene -> {
                    if (!((Boolean) scene.getParams().get("status"))) {
                        return;
                    }
                    String sceneType = (String) scene.getParams().get("sceneType");
                    switch (sceneType) {
                        case "goHome":
                            //实时车辆经纬度
                            //计算距离
                            double homeLongitude = ReallinksEventBus.getProductInfo().getEdge().getLocation().getLongitude();
                            double homeLatitude = ReallinksEventBus.getProductInfo().getEdge().getLocation().getLatitude();
                            AtomicReference<Double> carLongitude = new AtomicReference<>();
                            AtomicReference<Double> carLatitude = new AtomicReference<>();
                            // With no speed value the scene is skipped, and with a speed of 0 or
                            // less the case does nothing and breaks.
                            if (driverDevice.getMetaExpand("speed").isPresent()){
                                BigDecimal carSpeed = new BigDecimal(String.valueOf(driverDevice.getMetaExpand("speed").get()));
                                XLog.i("car speed->" + carSpeed.floatValue() + " running");
                                if(carSpeed.floatValue() > 0){
                                    // Coordinates are parsed through BigDecimal from their string
                                    // form. A null value leaves the reference null, which skips
                                    // the scene below.
                                    driverDevice.getPropertyMetadataWithId("longitude").ifPresent(longitude -> {
                                        carLongitude.set(longitude.getValue() != null ? new BigDecimal(String.valueOf(longitude.getValue())).doubleValue() : null);
                                    });
                                    driverDevice.getPropertyMetadataWithId("latitude").ifPresent(latitude -> {
                                        carLatitude.set(latitude.getValue() != null ? new BigDecimal(String.valueOf(latitude.getValue())).doubleValue() : null);
                                    });
                                    if (carLongitude.get() != null && carLatitude.get() != null) {
                                        // Example: ten readings from 1.9 down to 1.0 are stored,
                                        // and an eleventh at 0.9 is below the minimum of 1.0, so
                                        // the go-home action runs, while a reading of 1.2 just
                                        // returns. Once ten readings are stored no more are added,
                                        // so the minimum stays fixed until the list is cleared.
                                        double distance = getDistance(homeLatitude, homeLongitude, carLatitude.get(), carLongitude.get());
                                        XLog.i("car carLongitude->" + carLongitude.get() + " carLatitude->" + carLatitude.get() + " offset home: distance->" + distance);
                                        //计算小于2Km时开始记录数据
                                        if(distance < 2){
                                            //判断数据量是否大于等于10个
                                            if(tendencyArrs.size() >= 10){
                                                //计算最小值
                                                double min = getMin(tendencyArrs.toArray());
                                                XLog.i("tendencys arr count > 10, last min->" + min);
                                                //判断当前值是否小于最小值
                                                if(distance < min){
                                                    // The saved mode and scene are read only at trigger
                                                    // time, and without both nothing is changed.
                                                    Map<String, String> propMap = CommonUtils.getAllProperties(tempFileStr);
                                                    String lmode = propMap.get("lmode");
                                                    String scenetype = propMap.get("scenetype");
                                                    if (lmode == null || scenetype == null) {
                                                        return;
                                                    }
                                                    // If the system is off, it is switched on with the
                                                    // saved scene and mode. If it is already on, only
                                                    // the scene moves to AUTO.
                                                    if(!getCurrentSysSwitch()){
                                                        XLog.i("go home scene start. open system switch & last mode");
                                                        ReallinksEventBus.newSysData.setSystemSwitch(true);
                                                        ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(scenetype));
                                                        ReallinksEventBus.newSysData.setMode(ModeType.toModeType(lmode));
                                                    }else{
                                                        XLog.i("go home scene start. change scene to auto");
                                                        ReallinksEventBus.newSysData.setSceneType(SceneType.AUTO);
                                                    }
                                                    // The posted state is read from systemState, not
                                                    // from the newSysData just set.
                                                    EventBusUtil.post(new SystemStateMessage()
                                                            .setSSMessageId("")
                                                            .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                                                            .setSystemSwitch(ReallinksEventBus.systemState.getSystemSwitch())
                                                            .setMode(ReallinksEventBus.systemState.getMode().toStr())
                                                            .setScene(ReallinksEventBus.systemState.getSceneType().getName())
                                                            .setFanSpeed(ReallinksEventBus.systemState.getFanSpeed()));
                                                }else{
                                                    return;
                                                }
                                            }else{
                                                //记录数据
                                                tendencyArrs.add(distance);
                                                return;
                                            }
                                        }else{
                                            // Moving outside 2 km discards the recorded trend, so
                                            // a later approach starts fresh.
                                            tendencyArrs.clear();
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                }
                            }else {
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                });
            });
        }catch (Exception e){
            // Exceptions are logged and true is still returned; false comes only from a missing
            // file or a different scene.
            XLog.e("CarPolicy process exception->", e);
        }

        return true;
    }

    //求数组最小值
    public static double getMin(Object[] arr) {
        // Expects a non-empty array of Double values; the only caller passes ten or more entries,
        // so arr[0] exists.
        double min=(double)arr[0];
        for(int i=1;i<arr.length;i++) {
            if(min>(double)arr[i])min=(double)arr[i];
        }
        return min;
    }

    /**
     * Acts only on a carScene message with the value leaveHome and ignores all others.
     */
    @Subscribe
    public void noticeUpdateCarScene(StrMessage message) {
        if (message == null) {
            return;
        }

        if (message.getName().equals("carScene") && message.getValue().equals("leaveHome")) {
            SmartCarController smartCarController = (SmartCarController) getSCController();
            SmartHomeController smartHomeController = (SmartHomeController) getSHController();
            Map allCarScenes = smartCarController.getSceneDatas();

            smartCarController.getDevices().values().stream().filter(device -> ((String) device.getMetaExpand("deviceType").get()).toLowerCase().contains("car")).forEach(driverDevice -> {

                CarSceneData carSceneData = (CarSceneData) allCarScenes.get(driverDevice.getDeviceId());

                if (!driverDevice.isAvailable(getCurrentModeType().toStr())) {
                    return;
                }

                if (carSceneData == null) {
                    return;
                }

                carSceneData.getSceneContent().forEach(scene -> {
                    if (!((Boolean) scene.getParams().get("status"))) {
                        return;
                    }
                    String sceneType = (String) scene.getParams().get("sceneType");
                    switch (sceneType) {
                        // For each enabled leaveHome scene, this sets the AC switch, then the
                        // temperature, and then opens the garage doors.
                        case "leaveHome":
                            XLog.i("leave home scene start.");
                            //设置空调开关
                            smartCarController.setACSwitch(driverDevice.getDeviceId(), (Boolean) scene.getParams().get("acSwitch"));

                            // If a single setTemperature property exists, mainSetTemperature is
                            // used as the one set point; otherwise the main and secondary values
                            // are sent separately.
                            if (driverDevice.getPropertyMetadataWithId("setTemperature").isPresent()) {
                                // 设置空调温度
                                smartCarController.setTemperature(driverDevice.getDeviceId(), scene.getParams().get("mainSetTemperature"));
                            } else {
                                // 设置主驾温度
                                smartCarController.setMainTemperature(driverDevice.getDeviceId(), scene.getParams().get("mainSetTemperature"));
                                // 设置副驾温度
                                smartCarController.setSecTemperature(driverDevice.getDeviceId(), scene.getParams().get("secSetTemperature"));
                            }
                            // 打开车库门
                            smartHomeController.getDevices().values().stream().filter(shDevice -> shDevice.getMetaExpand("deviceType").isPresent() && ((String) shDevice.getMetaExpand("deviceType").get()).equals("garageDoor")).forEach(shDevice -> {
                                // Switches on only devices whose deviceType is present and equals
                                // garageDoor.
                                smartHomeController.setSwitch(shDevice.getDeviceId(), true);
                            });
                            break;
                        default:
                            break;
                    }
                });
            });
        }
    }

    /**
     * Computes the haversine great-circle distance between two points given in degrees, scales it
     * by EARTH_RADIUS and rounds to four decimals. Example: 1.23456 km becomes 12345.6, rounds to
     * 12346 and returns 1.2346.
     */
    private double getDistance(double oldLatitude, double oldLongitude, double newLatitude, double newLongitude) {
        double radLat1 = rad(oldLatitude);
        double radLng1 = rad(oldLongitude);
        double radLat2 = rad(newLatitude);
        double radLng2 = rad(newLongitude);
        double difLat = radLat1 - radLat2;
        double difLng = radLng1 - radLng2;
        double z = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(difLat / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(difLng / 2), 2)));
        z = z * EARTH_RADIUS;
        return Math.round(z * 10000) / 10000d;
    }

    /**
     * Converts degrees to radians; 180 gives π.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }
}
