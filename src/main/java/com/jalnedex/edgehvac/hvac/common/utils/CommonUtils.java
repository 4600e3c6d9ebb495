/*
 * Static helpers for the app: settings kept as key-value pairs in properties files, a full
 * stack-trace string, network state, the device's first non-loopback IPv4 address and a dew point.
 * The properties helpers each read the whole file again on every call, and only setProperty writes
 * it back. getFilePath also stores the application context that isNetworkEnable later reads, so
 * network checks report false until getFilePath has run once.
 */
package com.jalnedex.edgehvac.hvac.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * Set only by getFilePath. While it is null, isNetworkEnable returns false without asking the
     * system.
     */
    private static Context appContext;

    // 应用文件目录，以 "/" 结尾
    public static String getFilePath(Context context, String name) {
        // Prefers the application-wide context, so the static field does not keep the caller's own
        // context; falls back to the given one when getApplicationContext returns null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return context.getFilesDir().getAbsolutePath() + "/" + name;
    }

    /**
     * A missing or unreadable file yields an empty Properties and only logs the error, so
     * getProperty then returns null and getAllProperties an empty map instead of throwing.
     */
    private static Properties load(String file) {
        Properties properties = new Properties();
        if (new File(file).exists()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            } catch (Exception e) {
                XLog.e("load properties " + file + " failure, exception->", e);
            }
        }
        return properties;
    }

    public static String getProperty(String file, String key) {
        return load(file).getProperty(key);
    }

    /**
     * Synchronized so that two writers in this process do not interleave their read-modify-write.
     * The whole file is read, one key is set and everything is stored again. FileUtil.touch first
     * creates the file and any missing parent directories, for example temp/ on a fresh install.
     */
    public static synchronized void setProperty(String file, String key, String value) {
        Properties properties = load(file);
        properties.setProperty(key, value);
        try (Writer writer = new FileWriter(FileUtil.touch(file))) {
            properties.store(writer, null);
        } catch (Exception e) {
            XLog.e("save properties " + file + " failure, exception->", e);
        }
    }

    public static Map<String, String> getAllProperties(String file) {
        Map<String, String> map = new HashMap<>();
        Properties properties = load(file);
        // Copies only the string keys and values into a new map, so callers may change it without
        // touching the file.
        properties.stringPropertyNames().forEach(key -> map.put(key, properties.getProperty(key)));
        return map;
    }

    public static String getExceptionAllinformation(Exception e) {
        return ExceptionUtil.stacktraceToString(e);
    }

    public static boolean isNetworkEnable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 本机第一个非回环 IPv4 地址
    public static String getIpAddress() {
        try {
            // Interfaces and their addresses are checked in the order the platform enumerates
            // them. An empty string is returned when none qualifies or the lookup throws.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            XLog.e("get ip address failure, exception->", e);
        }
        return "";
    }

    // 露点温度（Magnus 公式）
    public static Double getDewpoint(double temp, double humidity) {
        double a = 17.27, b = 237.7;
        // Example at 20 °C and 50 %: gamma = 17.27·20/257.7 + ln 0.5 ≈ 1.340 − 0.693 = 0.647, so
        // the result is 237.7·0.647/(17.27 − 0.647) ≈ 9.3 °C. A humidity of 0 drives the log to
        // negative infinity and the result becomes NaN.
        double gamma = a * temp / (b + temp) + Math.log(humidity / 100.0);
        return b * gamma / (a - gamma);
    }
}
