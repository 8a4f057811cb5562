package com.melrolor.sdk.api.ui.fragment;

import com.melrolor.sdk.api.bean.UserLogin;

/**
 * What the script of an SDK web page asks of the page that shows it, through JsBridge.
 */
public interface WebCallback {
    /**
     * The JsBridge methods reach these on the main thread.
     */
    void showRealNameView(boolean registered, boolean pay);

    void showBindPhone();

    void onTitleClickCancel();

    void showLoading();

    void setBadge(int number);

    void showWindow(String title, String url);

    void closeWindow();

    void switchAccount();

    void payAlipay(String body);

    void payWx(String body);

    void payYsdk(String body);

    void onQqLogin(UserLogin login);

    void showToast(String msg);

    void onWxLogin(UserLogin login);

    /**
     * ProgressWebView calls this, not JsBridge, for links whose scheme is neither http nor https.
     */
    boolean openUrl(String url, boolean login);

    void setTitle(String title);
}
