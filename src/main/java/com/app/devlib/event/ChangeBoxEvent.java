/*
 * Event carrying an integer status; the setter returns this, so the event can be built and posted
 * in one expression.
 */
package com.app.devlib.event;

public class ChangeBoxEvent {
    private int status;

    public ChangeBoxEvent setStatus(int status){
        this.status = status;
        return this;
    }

    public int getStatus(){
        return status;
    }
}
