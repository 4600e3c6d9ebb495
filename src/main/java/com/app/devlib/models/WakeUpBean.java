/*
 * Holds a list of free-form key-value records, which starts empty.
 */
package com.app.devlib.models;

import java.util.ArrayList;
import java.util.Map;

public class WakeUpBean {
    public ArrayList<Map<String, Object>> datas = new ArrayList<>();

}
