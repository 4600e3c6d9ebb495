/*
 * Plain data holder for a user account: a numeric id plus profile strings such as mobile, sex,
 * birthday and nickname, with no behaviour.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AccountBean extends BaseBean {

    public int id;
    public String mobile;
    public String address;
    public String sex;
    public String userName;
    public String avatar;
    public String birthday;
    public String uuid;
    public String userNickname;
    public String userStatus;

}
