/*
 * Plain mutable bean with getters, setters and a toString; nothing validates, trims or copies the
 * values it holds.
 */
package com.melrolor.sdk.api.bean;

/**
 * One login: what is sent to the login, register and reset requests and what SdkPreferences saves
 * for the account list. md5Password is set for account logins, and extra holds the last login
 * time.
 */
public class UserLogin {

    private String userName;
    /**
     * md5Password and userPassword are separate fields; setting one never changes the other.
     */
    private String md5Password;
    private String userPassword;
    private String verifyCode;
    /**
     * Kept as a String rather than a boolean, so it holds whatever text the caller sets, null
     * included.
     */
    private String isLogin;
    private String source;
    /**
     * openid through headimgurl start null and stay null unless their setters are called; no field
     * here depends on another.
     */
    private String openid;
    private String unionid;
    private String accessToken;
    private String nickname;
    private String sex;
    private String country;
    private String province;
    private String headimgurl;
    private String extra;
    private String sdkType;
    /**
     * The primitive flags default to false on a new instance, while every String field starts
     * null.
     */
    private boolean keepLogin;
    private boolean autLogin;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMd5Password() {
        return md5Password;
    }

    public void setMd5Password(String md5Password) {
        this.md5Password = md5Password;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(String isLogin) {
        this.isLogin = isLogin;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public boolean isKeepLogin() {
        return keepLogin;
    }

    public void setKeepLogin(boolean keepLogin) {
        this.keepLogin = keepLogin;
    }

    public boolean isAutLogin() {
        return autLogin;
    }

    public void setAutLogin(boolean autLogin) {
        this.autLogin = autLogin;
    }

    /**
     * Prints most fields, but verifyCode, isLogin, accessToken, keepLogin and autLogin never
     * appear; null fields print as the text null.
     */
    @Override
    public String toString() {
        return "UserLogin{userName=" + userName + ", userId=" + md5Password + ", userPassword=" + userPassword
                + ", source=" + source + ", openid=" + openid + ", unionid=" + unionid + ", nickname=" + nickname
                + ", city=" + sex + ", country=" + country + ", province=" + province + ", headimgurl=" + headimgurl
                + ", extra=" + extra + ", realName=" + sdkType + "}";
    }
}
