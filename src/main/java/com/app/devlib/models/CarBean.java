/*
 * Device record that ties an edge number and a device id and number to its area, brand and
 * category, each by id and name. It also carries the model name, protocol, icon and an int status.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class CarBean extends BaseBean {
    public String edgeNo;
    public int areaId;
    public int brandId;
    public int categoryId;
    public int deviceId;
    public String areaName;
    public String categoryName;
    public String brandName;
    public String deviceNo;
    public String modelName;
    public String name;
    public String protocol;
    public String icon;
    public int status;
}
