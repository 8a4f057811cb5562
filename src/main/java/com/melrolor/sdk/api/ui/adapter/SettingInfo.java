package com.melrolor.sdk.api.ui.adapter;

/**
 * One row of MessageAdapter. MessageFragment fills it from a message: type is the id, sortOrder the
 * read status (1 read), url the title, iconName the description, summary the message type, label
 * the text, hint the date, title the icon URL and tag the web URL.
 */
public class SettingInfo {
    private int type;
    private int sortOrder;
    private String url;
    private String iconName;
    private String summary;
    private String label;
    private String hint;
    private String title;
    private String tag;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
