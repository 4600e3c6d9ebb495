/*
 * One mode option: its stored value, display text and key.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class ModeEleBean extends BaseBean {
    public String value;
    public String text;
    public String key;
}
