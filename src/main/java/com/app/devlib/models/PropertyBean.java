/*
 * One device property: id, name, access mode, remark, and a value typed Object so a number, string
 * or nested object fits. dataType and expands hold free-form maps and start empty.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.google.gson.internal.LinkedTreeMap;

public class PropertyBean extends BaseBean {
    /**
     * "dataType": {}, "expands": {},
     * "id": "power",
     * "name": "对象插座工作状态",
     * "value": 1,
     * "accessMode": "rw",
     * "remark": ""
     */
    public LinkedTreeMap<String, Object> dataType = new LinkedTreeMap<>();
    public LinkedTreeMap<String, Object> expands = new LinkedTreeMap<>();
    public Object value;
    public String id;
    public String name;
    public String accessMode;
    public String remark;

}
