/*
 * Generic HTTP reply: an int code, a message, and the payload kept as a raw string.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class HttpResultBean extends BaseBean {
    public int code;
    public String data;
    public String msg;
}
