/*
 * Event wrapping an untyped payload; receivers must cast data, and setData returns this for
 * chaining.
 */
package com.app.devlib.event;

public class MqttMsgEvent {
    private Object data;

    public MqttMsgEvent setData(Object data){
        this.data = data;
        return this;
    }

    public Object getData(){
        return data;
    }
}
