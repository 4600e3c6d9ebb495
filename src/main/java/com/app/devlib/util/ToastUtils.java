/*
 * Thin wrappers over Toast: short or long display, optionally placed by a Gravity value with no
 * offset. toast and toastCenter are shorthands for the short display, and toastCenter is centred.
 */
package com.app.devlib.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    public static void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showLong(Context context, String text, int gravity) {
        show(context, text, Toast.LENGTH_LONG, gravity);
    }

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String text, int gravity) {
        show(context, text, Toast.LENGTH_SHORT, gravity);
    }

    public static void toast(Context context, String text) {
        showShort(context, text);
    }

    public static void toastCenter(Context context, String text) {
        showShort(context, text, Gravity.CENTER);
    }

    private static void show(Context context, String text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        // Both offsets are 0, so the toast sits exactly at the gravity position; gravity is set
        // before show.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
