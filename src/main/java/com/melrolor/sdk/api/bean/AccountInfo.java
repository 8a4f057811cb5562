package com.melrolor.sdk.api.bean;

/**
 * Holder that SdkPreferences.getShareContent fills with the share data: appId the title, appKey
 * the text, channel the link, gameId the image URL, serverId the QR code.
 */
public class AccountInfo {

    private String appId;
    private String appKey;
    private String channel;
    private String gameId;
    private String serverId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
