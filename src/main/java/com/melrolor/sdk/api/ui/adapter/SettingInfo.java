/*
 * Plain mutable record: each getter returns exactly what its setter stored, with no checks or
 * conversion. A fresh instance holds 0 for id and readStatus and null for every string.
 */
package com.melrolor.sdk.api.ui.adapter;

/**
 * One row of MessageAdapter, which MessageFragment fills from a message; readStatus 1 means read.
 */
public class SettingInfo {
    /**
     * The id is whatever the setter receives; no instance creates one itself.
     */
    private int id;
    private int readStatus;
    private String title;
    private String description;
    /**
     * The type is kept as text, not as a numeric code.
     */
    private String msgType;
    private String content;
    /**
     * The creation time stays a string as given; nothing here parses or formats it.
     */
    private String createTime;
    private String iconUrl;
    private String webUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
