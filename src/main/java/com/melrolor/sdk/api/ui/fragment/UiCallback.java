/*
 * Operations a fragment's host provides, reached through BaseFragment.listener. Of these, the
 * fragments shown call showError, showLoading, hideLoading, switchAccount, reloadUserInfo,
 * showCustomerService, closeFragment and closeAll.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.app.Fragment;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.ui.adapter.MenuItem;

public interface UiCallback {
    void loginQq(UserLogin login);

    void loginWx(UserLogin login);

    void showText(String title, String content);

    void closeFragment(Fragment fragment);

    void closeAll(Fragment fragment);

    /**
     * BindPhoneFragment also sends its success texts through this method, so it serves as the
     * general message channel and not only for failures.
     */
    void showError(String message);

    void showLog(String url);

    void setMessageCount(int count);

    void payYsdk(String body);

    void payAlipay(String body);

    void setExitResult(int code);

    void showRealNameView(boolean hideBarButtons, boolean closeOnSuccess);

    void showCustomerService();

    void showFeedback();

    void showMoreGames();

    void closeWebPage();

    void showRegister();

    void showLogin();

    void shareGame(int channel);

    void payWx(String body);

    void reloadUserInfo();

    void showResetPassword();

    void closeFeedback();

    void switchAccount();

    /**
     * Opens an intent: link in the app that handles it, finishing the host too when finishAfter is
     * true; returns whether an app was started.
     */
    boolean openAppLink(String appLink, boolean finishAfter);

    void showAccountPage(int page);

    void onUserInfo(Users users);

    void onLoginSuccess(UserLogin userLogin);

    void showBindPhone();

    /**
     * Callers pair it with showLoading; BindPhoneFragment leaves the indicator shown between a
     * first attempt and its retry.
     */
    void hideLoading();

    void showLoading();

    void showWebPage(String title, String url);

    void showShare();

    void openMenuItem(MenuItem menuItem);
}
