/*
 * Current weather for a place: province, city and area, plus condition, temperature, humidity,
 * PM2.5, AQI level and icon, all as strings.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class WeatherBean extends BaseBean {
    public String province;
    public String city;
    public String area;
    public String condition;
    public String temp;
    public String humidity;
    public String pm25;
    public String aqiLevel;
    public String icon;
}
