/*
 * Reads a network interface's hardware address as uppercase text in three independent ways:
 * parsing ifconfig output, looking the interface up through java.net.NetworkInterface, and reading
 * a sysfs address file. The methods share no state. They differ in output format and in what they
 * return on failure: null, an empty string, or a fixed placeholder address.
 */
package com.jalnedex.edgehvac.core.utils;

import com.elvishew.xlog.XLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

public class MacUtils {


    //获取 Linux 中的Mac Address
    public static String getLinuxMACAddress(String networkName) {
        String mac = null;
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            // The interface name is appended to the ifconfig command, and the address is taken
            // from that process's standard output.
            process = Runtime.getRuntime().exec("ifconfig " + networkName);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int index;
            while ((line = bufferedReader.readLine()) != null) {
                XLog.i("getLinuxMACAddress line ->" + line);
                // The line is lowercased so that "HWaddr " matches in any case; the text after it
                // has its spaces removed and is uppercased. The loop reads to the end, so a later
                // match overwrites an earlier one, and null is returned if nothing matches or on
                // IOException.
                index = line.toLowerCase().indexOf("hwaddr ");
                if (index != -1) {
                    mac = line.substring(index + "hwaddr ".length()).replace(" ", "").toUpperCase();
                }
            }
        } catch (IOException exception) {
            XLog.e("getLinuxMACAddress failure, exception->", exception);
        } finally {
            // Closes the reader, then destroys the process, whether or not reading succeeded.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mac;
    }

    public static String getMacAddress(String interfaceName) {
        String defaultValue = "";
        try {
            // Interface names are compared case-insensitively, and the first match decides the
            // result, even an empty one.
            List<java.net.NetworkInterface> interfaces = Collections.list(java.net.NetworkInterface.getNetworkInterfaces());
            for (java.net.NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] mac = networkInterface.getHardwareAddress();
                    // A matched interface with no hardware address, such as a loopback, yields ""
                    // rather than continuing the search.
                    if (mac == null) return defaultValue;
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte is written as "%02X:", then the last colon is removed, so six
                        // bytes give "AA:BB:CC:DD:EE:FF"; the length check keeps a zero-length
                        // address as "".
                        sb.append(String.format("%02X:", b));
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }

                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when no interface matches or when listing the interfaces throws.
        return defaultValue;
    }

    private String getMacAddressFromFile() {
        try {
            // Reads only the first line of the wlan0 address file and uppercases it.
            BufferedReader in = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            return in.readLine().toUpperCase().trim();
        } catch (IOException ex) {
            // A fixed placeholder address is returned when the file cannot be read.
            return "02:00:00:00:00:00";
        }
    }


    public static String getMacAddressWithNet(String net) {
        try {
            Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
            while (allNetInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = allNetInterfaces.nextElement();
                byte[] mac = netInterface.getHardwareAddress();
                if (mac != null) {
                    StringBuilder macAddress = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        // The colon goes after every byte but the last; every interface with a
                        // hardware address is formatted before its name is checked.
                        macAddress.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
                    }
                    // The match is exact and case-sensitive, unlike getMacAddress; null is
                    // returned when no interface matches.
                    if (Objects.equals(net, netInterface.getName())) {
                        return macAddress.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
