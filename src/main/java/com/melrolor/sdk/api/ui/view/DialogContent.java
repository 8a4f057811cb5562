package com.melrolor.sdk.api.ui.view;

/**
 * What MessageDialog shows: title, HTML message, left button text and an optional right button
 * text (empty or null leaves one button).
 */
public class DialogContent {
    private String title;
    private String message;
    private String leftText;
    private String rightText;

    /**
     * There are no setters. To change the dialog, build a new object.
     */
    public DialogContent(String title, String message, String leftText, String rightText) {
        this.title = title;
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }
}
