/*
 * Plain data for one menu entry as read by MenuAdapter: a title, a drawable id used when the image
 * URL is empty, an image URL, and a badge count that is shown only when it is positive.
 */
package com.melrolor.sdk.api.ui.adapter;

public class MenuItem {
    /**
     * title
     */
    private String title;
    /**
     * icon resource id
     */
    private int iconRes;
    /**
     * image url
     */
    private String imageUrl;
    /**
     * badge count
     */
    private int badgeCount;
    /**
     * MenuAdapter reads neither this field nor extra.
     */
    private int flag;
    private String extra;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
