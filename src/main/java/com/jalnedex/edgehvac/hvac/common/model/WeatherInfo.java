/*
 * Carries one weather reading as text fields. of copies eleven named fields from a JSON node, and
 * updateInfoToDisk writes the object as JSON to a file under the event bus's base path.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import cn.hutool.core.io.file.FileWriter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeatherInfo implements Jsonable {
    private String aqi;
    private String aqiLevel;
    private String area;
    private String city;
    private String cityCode;
    private String condition;
    private String humidity;
    private String icon;
    private String pm25;
    private String province;
    private String temp;


    /**
     * Every field must be present: a missing one makes get return null and asText throw
     * NullPointerException. Numeric JSON values keep their text form, such as "26".
     */
    public static WeatherInfo of(JsonNode node) {
        WeatherInfo weatherInfo = new WeatherInfo();
        weatherInfo.setAqi(node.get("aqi").asText());
        weatherInfo.setAqiLevel(node.get("aqiLevel").asText());
        weatherInfo.setArea(node.get("area").asText());
        weatherInfo.setCity(node.get("city").asText());
        weatherInfo.setCityCode(node.get("cityCode").asText());
        weatherInfo.setCondition(node.get("condition").asText());
        weatherInfo.setHumidity(node.get("humidity").asText());
        weatherInfo.setIcon(node.get("icon").asText());
        weatherInfo.setPm25(node.get("pm25").asText());
        weatherInfo.setProvince(node.get("province").asText());
        weatherInfo.setTemp(node.get("temp").asText());
        return weatherInfo;
    }

    public void updateInfoToDisk() throws JsonProcessingException {
        // The base path is joined without a separator, so it must already end with one. Hutool's
        // write replaces any earlier file content.
        FileWriter writer = new FileWriter(ReallinksEventBus.getPath() + "temp/weather.json");
        writer.write(this.toJson(WeatherInfo.class));
    }

}
