/*
 * Event carrying a title string, with four public static constants for the foreground, background,
 * disconnect and reconnect states; setTitle returns this for chaining.
 */
package com.app.devlib.event;

public class StringEvent {
    public static String FOREGROUND = "foreground";
    public static String BACKGROUND = "background";
    public static String DISCONNECT = "disconnect";
    public static String RECONNECT = "reconnect";

    private String title;

    public StringEvent setTitle(String title){
        this.title = title;
        return this;
    }

    public String getTitle(){
        return title;
    }
}
