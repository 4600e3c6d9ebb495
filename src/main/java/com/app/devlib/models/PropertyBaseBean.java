/*
 * Base for keyed readings: key, name, unit and value, all held as strings.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class PropertyBaseBean extends BaseBean {
    public String key;
    public String name;
    public String unit;
    public String value;
}
