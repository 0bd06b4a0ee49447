package com.valvobex.center.bean;

/**
 * A stored account of the SDK center.
 */
public class UserBean {

    private long uId;
    private String token;
    private String uName;
    private String phone;
    /** 0 until the real name is verified */
    private int age;
    /** seconds since epoch */
    private long lastLoginTime;
    /** minutes played on the day of lastLoginTime */
    private int loginedTime;
    /** an account of a channel, saved from the fusion login */
    private boolean third;

    public long getUId() {
        return uId;
    }

    public void setUId(long uId) {
        this.uId = uId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUName() {
        return uName;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getLoginedTime() {
        return loginedTime;
    }

    public void setLoginedTime(int loginedTime) {
        this.loginedTime = loginedTime;
    }

    public boolean isThird() {
        return third;
    }

    public void setThird(boolean third) {
        this.third = third;
    }
}
