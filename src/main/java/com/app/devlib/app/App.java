/*
 * Holds process-wide values set at start-up: the application instance, the device's ANDROID_ID and
 * the real screen size. The screen size is filled in only once an activity calls getScreenSize,
 * and BaseActivity scales its layouts by it.
 */
package com.app.devlib.app;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;

public class App extends Application {
    /**
     * Set in onCreate, so it is null before the application object has been created.
     */
    public static App instance;
    public static int width;
    public static int height;
    public static String androidId;
    public static String selectBoxDeviceNo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        XLog.init(LogLevel.ALL);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * getRealMetrics reports the whole display, including system bars. Until this runs, width and
     * height stay 0.
     */
    public static void getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
    }
}
