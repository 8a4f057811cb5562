/*
 * Plain mutable holder with no validation or copying: each field starts null, and each getter
 * returns whatever its setter last stored.
 */
package com.melrolor.sdk.api.bean;

/**
 * Holder that SdkPreferences.getShareContent fills with the share data: title, text, link
 * (titleUrl), image URL and QR code.
 */
public class AccountInfo {

    private String title;
    private String text;
    private String titleUrl;
    private String shareImageUrl;
    /**
     * A String like the others; nothing here checks its format.
     */
    private String shareQrcode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public void setShareImageUrl(String shareImageUrl) {
        this.shareImageUrl = shareImageUrl;
    }

    public String getShareQrcode() {
        return shareQrcode;
    }

    public void setShareQrcode(String shareQrcode) {
        this.shareQrcode = shareQrcode;
    }
}
