/*
 * App-level settings held as strings: several page URLs, a service phone number and a QR code
 * value.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AppConfBean extends BaseBean {
    public String aboutUsUrl;
    public String appIntroUrl;
    public String helpUrl;
    public String privacyUrl;
    public String agreementUrl;
    public String serviceMobile;
    public String wechatQrCode;
}
