/*
 * Serializable location record with an id, an English area name, city, province, city id and
 * district.
 */
package com.app.devlib.models;

import java.io.Serializable;

public class WeatherInfo implements Serializable {
    public String id;
    public String area_en;
    public String city;
    public String province;
    public String city_id;
    public String district;

}
