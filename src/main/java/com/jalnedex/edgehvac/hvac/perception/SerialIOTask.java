/*
 * Serial task that records its port mark; of builds one from a port id alone, whereas the server
 * passes port id plus channel.
 */
package com.jalnedex.edgehvac.hvac.perception;

public class SerialIOTask extends ExecuteIOTask {
    private String mark; //串口容器标识

    @Override
    public ExecuteIOTask setMark(String mark) {
        this.mark = mark;
        return this;
    }

    public static SerialIOTask of(String commportId) {
        SerialIOTask task = new SerialIOTask();
        task.setMark(commportId);
        return task;
    }
}
