/*
 * Device model description: id, name and icon, lists of properties, functions and events, and
 * free-form expands and protocol maps. The maps use Gson's LinkedTreeMap, which keeps insertion
 * order. Every collection starts empty, so it is not null unless something assigns null.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class DeviceBean extends BaseBean {
    /**
     * "expands": {},
     * "id": "thingbridge",
     * "icon": "live",
     * "properties": [],
     * "functions": [],
     * "events": [],
     * "protocol": {
     * "imId": "tb",
     * "id": "thingbridge"
     * }
     */
    public LinkedTreeMap<String, Object> expands = new LinkedTreeMap<>();
    public String id;
    public String name;
    public String icon;
    public ArrayList<PropertyBean> properties = new ArrayList<>();
    public ArrayList<Object> functions = new ArrayList<>();
    public ArrayList<Object> events = new ArrayList<>();
    public LinkedTreeMap<String, Object> protocol = new LinkedTreeMap<>();

}
