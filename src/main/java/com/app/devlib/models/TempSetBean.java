/*
 * Temperature setting with type, unit, current value, min, max and step, all as strings;
 * AreaDetailBean uses type to choose the display format.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class TempSetBean extends BaseBean {
    public String type;
    public String unit;
    public String value;
    public String min;
    public String max;
    public String step;
}
