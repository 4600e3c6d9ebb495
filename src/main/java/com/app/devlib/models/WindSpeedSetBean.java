/*
 * Wind-speed setting built by hand from org.json objects. of reads value and a dataType object.
 * Datatype.of reads its type and each entry of the elements array. Element.of reads text, key and
 * value. Each get call throws JSONException when its key is missing, so one absent field stops the
 * whole build.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindSpeedSetBean extends BaseBean {
    public String value;
    public Datatype dataType;

    public static WindSpeedSetBean of(JSONObject obj) throws JSONException {
        WindSpeedSetBean bean = new WindSpeedSetBean();
        bean.value = obj.getString("value");
        bean.dataType = Datatype.of(obj.getJSONObject("dataType"));
        return bean;
    }

    public static class Datatype extends BaseBean {
        public String type;
        public List<Element> elements;

        public static Datatype of(JSONObject obj) throws JSONException {
            Datatype datatype = new Datatype();
            datatype.type = obj.getString("type");
            datatype.elements = new ArrayList<>();
            // Fetches the elements array again on each pass; an empty array leaves elements as an
            // empty list rather than null.
            for (int i = 0; i < obj.getJSONArray("elements").length(); i++) {
                JSONArray jsonArray = obj.getJSONArray("elements");
                datatype.elements.add(Element.of(jsonArray.getJSONObject(i)));
            }

            return datatype;
        }

        public static class Element extends BaseBean {
            public String text;
            public String key;
            public String value;

            public static Element of(JSONObject obj) throws JSONException {
                Element ele = new Element();
                ele.text = obj.getString("text");
                ele.key = obj.getString("key");
                ele.value = obj.getString("value");
                return ele;
            }
        }
    }
}
