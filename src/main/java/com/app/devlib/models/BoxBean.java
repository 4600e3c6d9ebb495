/*
 * Edge box record: id, name, edge number, int type and status, house id and a master string.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class BoxBean extends BaseBean {
    public int id;
    public String name;
    public String edgeNo;
    public int type;
    public int status;
    public int houseId;
    public String master;
}
