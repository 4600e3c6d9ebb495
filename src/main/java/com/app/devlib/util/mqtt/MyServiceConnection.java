/*
 * ServiceConnection that, on binding, takes the MqttService from its binder and hands it the
 * callback stored earlier through setIGetMessageCallBack, so that callback must be set before
 * bindService is called.
 */
package com.app.devlib.util.mqtt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MyServiceConnection implements ServiceConnection {

    //绑定服务成功后获取服务
    private MqttService mqttService;
    private IMqttCallBack iMqttCallBack;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mqttService = ((MqttService.CustomBinder) service).getService();
        mqttService.setIGetMessageCallBack(iMqttCallBack);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    //在程序生命周期内通过实体获取mqtt服务
    public MqttService getMqttService(){

        return mqttService;

    }

    public void setIGetMessageCallBack(IMqttCallBack iMqttCallBack) {

        this.iMqttCallBack = iMqttCallBack;

    }
}
