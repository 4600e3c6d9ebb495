/*
 * Reads and writes single String, int, long and boolean values in the private SharedPreferences
 * file named "data", which every method here shares, so the same key name refers to the same entry
 * across types. Writers use commit, which writes before returning, and they ignore its success
 * flag. Every reader falls back to the caller's default when the key is absent or the context is
 * null.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

    public static String obtainData(Context context, String key, String value) {

        String result = value;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            // The key must hold a String; SharedPreferences throws ClassCastException for a value
            // stored under another type.
            result = settings.getString(key, value);
        }
        return result;
    }

    public static void saveData(Context context, String key, String value) {

        // A null context makes the write a silent no-op.
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * 获取本地设置的int
     *
     * @param key 键名
     * @param defValue 默认值
     */
    public static int obtainIntData(Context ctx, String key, int defValue) {
        int result = defValue;
        if (ctx != null) {
            SharedPreferences settings = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
            result = settings.getInt(key, defValue);
        }
        return result;
    }

    /**
     * 本地设置一个int值
     *
     * @param key 键名
     * @param value 键值
     */
    public static void saveIntData(Context ctx, String key, int value) {
        if (ctx != null) {
            SharedPreferences settings = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * 设定本地long存储
     */
    public static void saveLongData(Context ctx, String key, long value) {
        // Unlike the String and int writers, there is no null check here: a null context throws
        // inside the try and is only logged, so the value is not stored.
        try {
            SharedPreferences settings = ctx.getSharedPreferences(
                    "data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得本地long值
     */
    public static long obtainLongData(Context ctx, String key, int defValue) {
        // The int default is widened to long before use, so a default of -1 comes back as -1L when
        // the key is absent.
        long result = defValue;
        if (ctx != null) {
            SharedPreferences settings = ctx.getSharedPreferences(
                    "data", Context.MODE_PRIVATE);
            result = settings.getLong(key, defValue);
        }
        return result;
    }

    /**
     * 设定本地Boolean存储
     */
    public static void saveBooleanData(Context ctx, String key, boolean value) {
        // A null context is handled as in saveLongData: the exception is logged and the write is
        // skipped.
        try {
            SharedPreferences settings = ctx.getSharedPreferences(
                    "data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得本地boolean值
     */
    public static boolean obtainBooleanData(Context ctx, String key, boolean defValue) {
        boolean result = defValue;
        if (ctx != null) {
            SharedPreferences settings = ctx.getSharedPreferences(
                    "data", Context.MODE_PRIVATE);
            result = settings.getBoolean(key, defValue);
        }
        return result;
    }

}
