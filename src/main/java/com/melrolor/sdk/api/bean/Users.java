/*
 * Mutable bean of fourteen fields with getters and setters, written to and read from a Parcel in
 * one fixed order. writeToParcel and the Parcel constructor must stay in step: each field is
 * written and read at the same position. Adding, removing or reordering a field therefore means
 * changing both. CREATOR rebuilds instances through that constructor.
 */
package com.melrolor.sdk.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user as the login response gives it. It goes back to the game in an Intent, so
 * it is Parcelable.
 */
public class Users implements Parcelable {

    private String userId;
    private String nickname;
    private String headimgurl;
    private String gameUrl;
    private String source;
    /**
     * The only non-String field; it crosses the Parcel as a single byte.
     */
    private boolean register;
    private String unionid;
    private String sign;
    private String timestamp;
    private String verifytime;
    private String verifysign;
    private String idcardStatus;
    private String idcardForceVerify;
    private String regId;

    /**
     * Leaves every String null and register false.
     */
    public Users() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; any mismatch shifts every later field.
     */
    protected Users(Parcel in) {
        userId = in.readString();
        nickname = in.readString();
        headimgurl = in.readString();
        gameUrl = in.readString();
        source = in.readString();
        // Any nonzero byte reads as true; writeToParcel only writes 0 or 1.
        register = in.readByte() != 0;
        unionid = in.readString();
        sign = in.readString();
        timestamp = in.readString();
        verifytime = in.readString();
        verifysign = in.readString();
        idcardStatus = in.readString();
        idcardForceVerify = in.readString();
        regId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and the matching readString returns null, so unset fields
        // survive the round trip.
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(headimgurl);
        dest.writeString(gameUrl);
        dest.writeString(source);
        dest.writeByte((byte) (register ? 1 : 0));
        dest.writeString(unionid);
        dest.writeString(sign);
        dest.writeString(timestamp);
        dest.writeString(verifytime);
        dest.writeString(verifysign);
        dest.writeString(idcardStatus);
        dest.writeString(idcardForceVerify);
        dest.writeString(regId);
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Android finds this through a public static final field named CREATOR; renaming it breaks
     * unparceling.
     */
    public static final Creator<Users> CREATOR = new Creator<Users>() {
        @Override
        public Users createFromParcel(Parcel in) {
            return new Users(in);
        }

        @Override
        public Users[] newArray(int size) {
            // The returned array's slots all start null.
            return new Users[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getVerifytime() {
        return verifytime;
    }

    public void setVerifytime(String verifytime) {
        this.verifytime = verifytime;
    }

    public String getVerifysign() {
        return verifysign;
    }

    public void setVerifysign(String verifysign) {
        this.verifysign = verifysign;
    }

    public String getIdcardStatus() {
        return idcardStatus;
    }

    public void setIdcardStatus(String idcardStatus) {
        this.idcardStatus = idcardStatus;
    }

    public String getIdcardForceVerify() {
        return idcardForceVerify;
    }

    public void setIdcardForceVerify(String idcardForceVerify) {
        this.idcardForceVerify = idcardForceVerify;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    @Override
    public String toString() {
        // Leaves out sign and verifysign; every other field appears, with nulls printed as the
        // text null.
        return "Users{userId=" + userId + ", nickname=" + nickname + ", headimgurl=" + headimgurl
                + ", gameUrl=" + gameUrl + ", source=" + source + ", register=" + register + ", unionid=" + unionid
                + ", timestamp=" + timestamp + ", verifytime=" + verifytime + ", idcardStatus=" + idcardStatus
                + ", idcardForceVerify=" + idcardForceVerify + ", regId=" + regId + "}";
    }
}
