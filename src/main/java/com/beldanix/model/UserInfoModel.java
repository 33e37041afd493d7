/*
 * Bean for the user's profile, four strings mapped by Jackson with unknown fields ignored.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The user's profile from UserInfo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfoModel implements Serializable {
    /**
     * Any field absent from the JSON stays null.
     */
    private String nickName;
    private String mobilePhone;
    private String email;
    /**
     * A string rather than a number or enum, so whatever value the server sends is kept as is.
     */
    private String sex;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
