/*
 * Network-side task that stores the connection key it was created under; of builds one with that
 * mark already set.
 */
package com.jalnedex.edgehvac.hvac.perception;

public class NetworkIOTask extends ExecuteIOTask {
    private String mark; //网络连接标识
    @Override
    public ExecuteIOTask setMark(String mark) {
        this.mark = mark;
        return this;
    }

    public static NetworkIOTask of(String mark) {
        NetworkIOTask task = new NetworkIOTask();
        task.setMark(mark);
        return task;
    }
}
