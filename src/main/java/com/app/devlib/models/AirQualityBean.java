/*
 * Air-quality reading: the inherited key, name, unit and value, plus an icon.
 */
package com.app.devlib.models;

public class AirQualityBean extends PropertyBaseBean {
    public String icon;
}
