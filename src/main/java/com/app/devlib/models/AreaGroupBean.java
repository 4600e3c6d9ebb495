/*
 * Node of an area and device tree: each record describes a device or group with its area, category
 * and brand details. Child nodes can go in list, and keyed groups of nodes can go in areaMap. It
 * also holds a refresh listener and a power flag.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaGroupBean extends BaseBean {

    public int id;
    public String name;
    public int areaId;
    public String areaName;
    public int deviceId;
    public String deviceNo;
    public String edgeNo;
    public int categoryId;
    public String categoryName;
    public String modelType;
    public String icon;
    public String brandName;
    public String temperature;
    public String humidity;
    public long totalElec;
    public BaseViewAdapter.OnItemRefreshListener itemRefreshListener;
    public List<AreaGroupBean> list = new ArrayList<>();

    public Map<String, List<AreaGroupBean>> areaMap = new HashMap<>();

    public AreaGroupBean() {
    }


    public AreaGroupBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Uses the given list as is, replacing the default empty list; a null argument leaves list
     * null.
     */
    public AreaGroupBean(int id, String name, List<AreaGroupBean> list) {
        this.id = id;
        this.name = name;

        this.list = list;
    }

    public boolean power;
}
