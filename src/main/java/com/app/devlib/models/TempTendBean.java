/*
 * One point of a time series: a timestamp string and a float value.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class TempTendBean extends BaseBean {
    public String time;
    public float value;

    /**
     * Cuts a label out of time, which must have the form "year-month-day hour:minute". Type 0
     * returns the hour, so "08" becomes "8" while "00" becomes "0". Type 1 returns the day, so
     * "05" becomes "5". Type 2 returns month and day, so "09-16" becomes "09.16". Any other type
     * returns an empty string. It throws if time is null or lacks the separators the chosen case
     * needs.
     */
    public String getTime(int type) {
        String val = "";
        switch (type) {
            case 0:
                val = time.substring(time.indexOf(" ") + 1, time.indexOf(":"));
                if (val.length() > 1 && val.startsWith("0")) {
                    val = val.substring(1);
                }
                break;
            case 1:
                val = time.substring(time.lastIndexOf("-") + 1, time.indexOf(" "));
                if (val.startsWith("0")) {
                    val = val.substring(1);
                }
                break;
            case 2:
                val = time.substring(time.indexOf("-") + 1, time.indexOf(" "));
                val = val.replace("-", ".");
                break;
        }
        return val;
    }
}
