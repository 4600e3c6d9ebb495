/*
 * Version info: download URL, an int force-update flag, message, version number and version name.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AppVersionBean extends BaseBean {
    public String downloadUrl;
    public int forceUpdate;
    public String msg;
    public int number;
    public String version;
}
