/*
 * Device status snapshot: free-form properties and protocol maps, both null until assigned.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.google.gson.internal.LinkedTreeMap;

public class StatusBean extends BaseBean {
    public LinkedTreeMap<String, Object> properties;
    public LinkedTreeMap<String, Object> protocol;
}
