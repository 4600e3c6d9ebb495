/*
 * Energy data: the latest value, which defaults to zero, plus a series of time and value points.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;

public class EnergyBean extends BaseBean {

    public double lastEnergyValue = 0d;
    public ArrayList<TempTendBean> datas;

}
