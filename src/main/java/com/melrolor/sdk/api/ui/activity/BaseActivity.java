/*
 * Runs the SDK's full-screen screens inside one translucent activity. An integer extra chosen by
 * the caller decides what happens at launch: the main menu, an automatic login, a payment page,
 * update, exit, real-name, web or customer-service pages, or only a storage-permission request.
 * Screens are fragments placed into containers looked up by resource name, and each one placed is
 * recorded in a shared set. Removing the last tracked fragment, or closing a main fragment through
 * closeAll, finishes the activity. Fragments call back through UiCallback to switch screens, show
 * toasts and a loading overlay, and return results with setResult codes 30, 31, 32 or 34 before
 * finishing.
 */
package com.melrolor.sdk.api.ui.activity;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.AccountInfo;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.fragment.AccountFragment;
import com.melrolor.sdk.api.ui.fragment.BindPhoneFragment;
import com.melrolor.sdk.api.ui.fragment.ChangePasswordFragment;
import com.melrolor.sdk.api.ui.fragment.CustomerServiceFragment;
import com.melrolor.sdk.api.ui.fragment.DownloadFragment;
import com.melrolor.sdk.api.ui.fragment.ExitFragment;
import com.melrolor.sdk.api.ui.fragment.FeedbackFragment;
import com.melrolor.sdk.api.ui.fragment.LogFragment;
import com.melrolor.sdk.api.ui.fragment.LoginCallback;
import com.melrolor.sdk.api.ui.fragment.LoginFragment;
import com.melrolor.sdk.api.ui.fragment.MainFragment;
import com.melrolor.sdk.api.ui.fragment.MessageFragment;
import com.melrolor.sdk.api.ui.fragment.OfficialAccountFragment;
import com.melrolor.sdk.api.ui.fragment.RealNameFragment;
import com.melrolor.sdk.api.ui.fragment.RegisterFragment;
import com.melrolor.sdk.api.ui.fragment.ResetPasswordFragment;
import com.melrolor.sdk.api.ui.fragment.SettingFragment;
import com.melrolor.sdk.api.ui.fragment.ShareFragment;
import com.melrolor.sdk.api.ui.fragment.TextFragment;
import com.melrolor.sdk.api.ui.fragment.UiCallback;
import com.melrolor.sdk.api.ui.fragment.UpdateFragment;
import com.melrolor.sdk.api.ui.fragment.WebFragment;
import com.melrolor.sdk.api.ui.view.FloatingMenuView;
import com.melrolor.sdk.api.ui.view.LogoSplashView;
import com.melrolor.sdk.api.util.ApkUtil;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.image.ImageLoader;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the UiCallback for every fragment it hosts, and as the timeout listener of the loading
 * overlay it creates itself.
 */
public class BaseActivity extends PermissionsActivity implements UiCallback, LogoSplashView.OnTimeoutListener {

    /**
     * These cached instances are created on the first show call and reused afterwards, so a later
     * call keeps the first instance's arguments unless a close method sets the field back to null.
     */
    private MainFragment mainFragment;
    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;
    private ResetPasswordFragment resetPasswordFragment;
    private UpdateFragment updateFragment;
    private ExitFragment exitFragment;
    private ShareFragment shareFragment;
    private BindPhoneFragment bindPhoneFragment;
    private RealNameFragment realNameFragment;
    private ChangePasswordFragment changePasswordFragment;
    private WebFragment webFragment;
    private CustomerServiceFragment serviceFragment;
    private FeedbackFragment feedbackFragment;

    /**
     * Every fragment added or replaced here is recorded in this set. Because it is a HashSet,
     * adding the same instance twice keeps one entry, and a fragment replaced out of its container
     * stays recorded until it is removed or the set is cleared.
     */
    private HashSet<Fragment> fragments = new HashSet<>();          // 被引用的fragment
    private LogoSplashView loadingView;
    /**
     * This stays true from showLoading until hideLoading, so repeated showLoading calls build only
     * one overlay.
     */
    private boolean loadingShowing;
    /**
     * startPay sets this to total_fee divided by 100 using integer division, so 650 gives 6. It
     * keeps its old value if total_fee is missing.
     */
    protected int payAmount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout inflates with the translucent
        // full-screen style.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setContentView(CommonUtils.getLayoutId(this, "gz_activity_gzyx_main"));

        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        }

        // The caller picks the screen with this extra, and a missing extra reads as 0.
        int flag = intent.getIntExtra("SHOW_TAG_FRAGMENT", 0);
        Logger.logDebug( "---------activity----------show------" + flag);
        // A flag of zero or less means the activity was opened for a link: its data URI is
        // forwarded to web pages by broadcast, and then the activity closes.
        if (flag <= 0) {
            broadcastUrl(intent);
            finish();
            return;
        }
        if (flag == 30) {
            // Flag 30 opens the main menu. The image disk cache is initialised first because the
            // menu loads images, and onDestroy clears it again.
            ImageLoader.DISK.initCache(getApplicationContext());
            showMainPage();
        } else if (flag == 31) {
            // Flag 31 tries a stored login and also asks for storage permission, and the
            // permission result leads to the install report.
            autoLogin();
            requestStoragePermissions();
        } else if (flag == 32) {
            // 显示支付页面
            try {
                // The extra holds the payment parameters as JSON text. If it does not parse, a
                // toast shows the raw text and the activity stays open without a payment page.
                JSONObject data = new JSONObject(intent.getStringExtra("ACTIVITY_SEND_DATA"));
                startPay(data);
            } catch (JSONException e) {
                e.printStackTrace();
                showError("支付参数有误" + intent.getStringExtra("ACTIVITY_SEND_DATA"));
            }
        } else if (flag == 36) {
            // Flag 36 opens the URL from the extra as a web page with an empty title.
            String barTitle = "";
            String url = intent.getStringExtra("ACTIVITY_SEND_DATA");
            showWebPage(barTitle, url);
        } else if (flag == 33) {
            String updateData = intent.getStringExtra("ACTIVITY_SEND_DATA");
            showUpdatePage(updateData);
        } else if (flag == 34) {
            showExitPage();
        } else if (flag == 35) {
            String forceVerify = intent.getStringExtra("ACTIVITY_SEND_DATA");
            // For flag 35, only the exact text "1" passes true as the first argument. Any other
            // value, null included, passes false, and both calls pass true as onlyClose.
            if (!TextUtils.isEmpty(forceVerify) && forceVerify.equals("1")) {
                showRealNameView(true, true);
            } else {
                showRealNameView(false, true);
            }
        } else if(flag==37){
            showCustomerService();
        }else if (flag == 38) {
            Logger.logDebug("*******请求权限*************");
            requestStoragePermissions();
        } else {
            // Any other positive flag closes the activity at once.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered while the activity is already running is forwarded the same way as at
        // launch, but here the activity is not finished.
        broadcastUrl(intent);
    }

    private void broadcastUrl(Intent intent) {
        if (null != intent) {
            Uri uri = intent.getData();
            if (null != uri) {
                Intent msg = new Intent();
                // The broadcast carries the whole URI string under WEB_LOAD_URL, and its action
                // string equals WebFragment's class name, so only receivers registered for that
                // action get it.
                msg.putExtra("WEB_LOAD_URL", uri.toString());
                msg.setAction("com.melrolor.sdk.api.ui.fragment.WebFragment");
                sendBroadcast(msg);
            }
        }
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // The install report is sent each time permissions are granted.
        reportInstall();
    }

    // 上报安装，接口返回渠道号时保存新的渠道
    private void reportInstall() {
        // Without a network the report is only logged and skipped, and nothing here retries it.
        if (DeviceInfo.isNetworkConnected(getApplicationContext())) {
            ApiService.API.reportUserInstall(getApplicationContext(), new JsonResponseCallback() {
                @Override
                protected void onJsonResult(JSONObject json) {

                }

                @Override
                protected Object parseData(JSONObject json) {
                    // parseData hands back the raw JSON unchanged, so onSuccess receives the whole
                    // response object.
                    return parseJson(json);
                }

                @Override
                protected void onSuccess(Object object) {
                    saveChannelId((JSONObject) object);
                }

                @Override
                protected void onError(String error) {

                }

                @Override
                protected void onFinish() {

                }

                protected JSONObject parseJson(JSONObject json) {
                    return json;
                }

                protected void saveChannelId(JSONObject json) {
                    try {
                        // getString throws when channel_id is absent. The exception is caught and
                        // printed, so the stored channel is left as it was, while an empty value
                        // takes the else branch instead.
                        String channelid = json.getString("channel_id");
                        if (!CommonUtils.isNullOrEmpty(channelid)) {
                            SdkPreferences.getInstance().saveString(BaseActivity.this.getApplicationContext(), "channel_id", channelid);
                            Logger.logDebug("通过安装接口更改了渠道" + channelid);
                        } else {
                            Logger.logDebug("统计安装调用成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Logger.logDebug("/app/InstallData/userInstall请求没网络-----");
        }
    }

    @Override
    protected void onPermissionsDenied() {
        super.onPermissionsDenied();
        // A denial is handled the same as a grant, so the install report runs whichever choice the
        // user makes.
        onPermissionsGranted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the current WebFragment gets activity results, for example from an app launched by
        // openAppLink with request code 666.
        if (webFragment != null && webFragment.isAdded()) {
            // Forwarding by hand is needed because the result arrives at the activity; fragments
            // that are not the current web page never see it.
            webFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when no tracked fragment is attached. While any screen
        // shows, back does nothing, and the screens must close themselves through closeFragment or
        // closeAll.
        if (!hasAddedFragment()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Fragments are removed and the set emptied before the activity finishes, so every path
        // that calls finish, removeFragment and closeAll included, also clears them.
        clearFragments(true);
        super.finish();
        // The transition is overridden after super.finish so that it applies to this exit.
        overridePendingTransition(CommonUtils.getAnimId(this, "gz_push_right_in"), CommonUtils.getAnimId(this, "gz_push_right_out"));
    }

    @Override
    protected void onDestroy() {
        // This pairs with the cache initialised for flag 30 in onCreate.
        ImageLoader.DISK.clearCache();
        super.onDestroy();
    }

    /**
     * The id is a layout resource name resolved at run time, such as gz_gzyx_main_fl_show, and add
     * stacks the fragment over whatever that container already holds.
     */
    protected void addFragment(Fragment fragment, String id) {
        // The isAdded check avoids re-adding an attached instance, which the fragment manager
        // rejects. commitAllowingStateLoss lets the commit run even after state is saved, but it
        // may be lost if the activity is recreated.
        if (!fragment.isAdded()) {
            getFragmentManager().beginTransaction().add(CommonUtils.getViewId(this, id), fragment).commitAllowingStateLoss();
            fragments.add(fragment);
        }
    }

    protected void replaceFragment(Fragment fragment, String id) {
        // Replace detaches every fragment already in the container, yet those stay in the set.
        // hasAddedFragment skips them through isAdded, but the empty check in removeFragment still
        // counts them.
        getFragmentManager().beginTransaction().replace(CommonUtils.getViewId(this, id), fragment).commitAllowingStateLoss();
        fragments.add(fragment);
    }

    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            if (fragment.isAdded()) {
                getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
        // The set entry is dropped even when the fragment is null or not attached. If the set is
        // then empty, the activity finishes.
        fragments.remove(fragment);
        if (fragments.size() <= 0) {
            finish();
        }
    }

    private boolean isMainFragment(Fragment fragment) {
        // The main menu and the screens shown in the login container count as main, and closeAll
        // from any of them ends the whole activity. The comparison is against the cached fields,
        // so a fragment that was never cached is never main.
        return fragment.equals(mainFragment)
                || fragment.equals(loginFragment)
                || fragment.equals(registerFragment)
                || fragment.equals(resetPasswordFragment)
                || fragment.equals(updateFragment)
                || fragment.equals(exitFragment);
    }

    // 清理子页面fragments
    private void clearFragments(boolean clearAll) {
        if (clearAll) {
            for (Fragment fragment : fragments) {
                if (null != fragment && fragment.isAdded()) {
                    getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
            fragments.clear();
        } else {
            // Matches are gathered in a separate list and removed afterwards, because removing
            // from a HashSet while iterating over it throws ConcurrentModificationException.
            ArrayList<Fragment> toRemove = new ArrayList<>();
            for (Fragment fragment : fragments) {
                // Main fragments are left attached and tracked, and only the others are removed.
                if (null != fragment && !isMainFragment(fragment)) {
                    toRemove.add(fragment);
                    if (fragment.isAdded()) {
                        getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }
            }
            for (Fragment fragment : toRemove) {
                fragments.remove(fragment);
            }
        }
    }

    private boolean hasAddedFragment() {
        for (Fragment fragment : fragments) {
            if (null != fragment && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    private void showMainPage() {//主布局
        if (null == mainFragment) {
            mainFragment = MainFragment.newInstance();
        }
        // The main menu is created once. Each call replaces the main container and then starts a
        // user-info load that refreshes its menu.
        replaceFragment(mainFragment, "gz_gzyx_main_fl_main");
        reloadUserInfo();
    }

    @Override
    public void reloadUserInfo() {
        // Before the main page exists there is no menu to refresh, so the call does nothing.
        if (mainFragment != null) {
            ApiService.API.loadUserInfo(getApplicationContext(), true, new MainFragment.MenuRefreshListener(mainFragment));
        }
    }

    private void showMessagePage() {
        // Message and official-account pages are new instances on each call and replace whatever
        // the shared container holds.
        replaceFragment(MessageFragment.newInstance(), "gz_gzyx_main_fl_show");
    }
    private void showOfficialAccountPage() {
        replaceFragment(OfficialAccountFragment.newInstance(), "gz_gzyx_main_fl_show");
    }
    @Override
    public void showRealNameView(boolean disabled, boolean onlyClose) {
        // Since the instance is cached, the arguments of whichever call created it stay in effect,
        // even if a later call passes different ones.
        if (null == realNameFragment) {
            realNameFragment = RealNameFragment.newInstance(disabled, onlyClose);
        }
        replaceFragment(realNameFragment, "gz_gzyx_main_fl_show");
    }
    private void showSettingPage() {
        // Settings is a new instance on each call, added on top of the shared container.
        addFragment(SettingFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    @Override
    public void showBindPhone() {
        if (null == bindPhoneFragment) {
            bindPhoneFragment = BindPhoneFragment.newInstance();
        }
        // Bind phone, change password, customer service and feedback are cached, so while one is
        // attached a second request adds nothing.
        addFragment(bindPhoneFragment, "gz_gzyx_main_fl_show");
    }
    private void showChangePasswordPage() {
        if (null == changePasswordFragment) {
            changePasswordFragment = ChangePasswordFragment.newInstance();
        }
        addFragment(changePasswordFragment, "gz_gzyx_main_fl_show");
    }
    @Override
    public void showCustomerService() {
        if (null == serviceFragment) {
            serviceFragment = CustomerServiceFragment.newInstance();
        }
        addFragment(serviceFragment, "gz_gzyx_main_fl_show");
    }
    @Override
    public void showFeedback() {
        if (null == feedbackFragment) {
            feedbackFragment = FeedbackFragment.newInstance();
        }
        addFragment(feedbackFragment, "gz_gzyx_main_fl_show");
    }
    @Override
    public void closeFeedback() {
        // Clearing the field after removal makes the next showFeedback build a fresh
        // FeedbackFragment.
        if (null != feedbackFragment) {
            removeFragment(feedbackFragment);
            feedbackFragment = null;
        }
    }
    private void showDownloadPage() {
        // The download page serves showMoreGames, and it is a new instance on each call.
        replaceFragment(DownloadFragment.newInstance(), "gz_gzyx_main_fl_show");
    }
    private void showSharePage() {
        if (null == shareFragment) {
            shareFragment = ShareFragment.newInstance();
        }
        // The share page is cached and replaces the shared container's content.
        replaceFragment(shareFragment, "gz_gzyx_main_fl_show");
    }
    @Override
    public void payYsdk(String body) {
    }
    @Override
    public void showWebPage(String title, String url) {
        // Each call builds a new WebFragment and overwrites webFragment. The earlier one stays
        // tracked in the set, and only the newest receives activity results.
        webFragment = WebFragment.newInstance(title, url);
        addFragment(webFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void showText(String text, String tip) {
        // Each call adds a new text page on top of the shared container.
        addFragment(TextFragment.newInstance(text, tip), "gz_gzyx_main_fl_show");
    }

    @Override
    public void showLog(String msg) {
        LogFragment fragment = LogFragment.newInstance(msg);
        // The log screen is added over the whole content view rather than a named container, and
        // it is tracked like the others, so it must be closed through closeFragment too.
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitAllowingStateLoss();
        fragments.add(fragment);
    }

    @Override
    public void closeWebPage() {
        if (null != webFragment) {
            removeFragment(webFragment);
            // Once the field is cleared, activity results reach no web page until showWebPage runs
            // again.
            webFragment = null;
        }
    }

    private void showUpdatePage(String data) {
        if (null == updateFragment) {
            // The update data of the first creation is kept; later calls with other data reuse the
            // same instance.
            updateFragment = UpdateFragment.newInstance(data);
        }
        // The login container holds the update, exit, login, register and reset screens, and
        // replacing swaps one of them for another.
        replaceFragment(updateFragment, "gz_gzyx_main_fl_login");
    }

    private void showExitPage() {
        if (null == exitFragment) {
            exitFragment = ExitFragment.newInstance();
        }
        replaceFragment(exitFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showLogin() {
        if (null == loginFragment) {
            loginFragment = LoginFragment.newInstance();
        }
        replaceFragment(loginFragment, "gz_gzyx_main_fl_login");
        Logger.logDebug("*********调用果子sdk登录界面************");
    }

    @Override
    public void showRegister() {
        if (null == registerFragment) {
            registerFragment = RegisterFragment.newInstance();
        }
        replaceFragment(registerFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showResetPassword() {
        if (null == resetPasswordFragment) {
            resetPasswordFragment = ResetPasswordFragment.newInstance();
        }
        replaceFragment(resetPasswordFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showLoading() {
        // A destroyed activity cannot take a new view, so the call returns early.
        if (CommonUtils.isActivityDestroyed(this)) {
            Logger.logError("showLoadingView Activity == null");
            return;
        }
        if (loadingShowing) {
            return;
        }
        loadingShowing = true;
        // The activity passes itself as the timeout listener, so a timeout calls onTimeout, which
        // hides the overlay.
        loadingView = new LogoSplashView(this, this);
        loadingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout frameLayout = getContentLayout();
        if (frameLayout != null) {
            // If no layout is found, the flag stays set, so later showLoading calls return early
            // until hideLoading resets it.
            frameLayout.addView(loadingView);
        }
    }

    @Override
    public void onTimeout() {
        hideLoading();
    }

    @Override
    public void hideLoading() {
        if (null != loadingView) {
            try {
                // If destroy or removal throws, the exception is printed and loadingView stays
                // set. The flag is still reset below, so the next showLoading builds a fresh
                // overlay.
                loadingView.destroy();
                FrameLayout frameLayout = getContentLayout();
                if (frameLayout != null) {
                    frameLayout.removeView(loadingView);
                }
                loadingView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadingShowing = false;
    }

    private FrameLayout getContentLayout() {
        FrameLayout frameLayout = null;
        if (null != getWindow()) {
            // The decor view is cast to FrameLayout so the overlay covers the whole window. The
            // content view is used only when there is no decor view.
            frameLayout = (FrameLayout) getWindow().getDecorView();
            if (frameLayout == null) {
                frameLayout = this.findViewById(android.R.id.content);
            }
        }
        return frameLayout;
    }

    @Override
    public void closeFragment(Fragment fragment) {
        removeFragment(fragment);
    }

    @Override
    public void closeAll(Fragment fragment) {
        // From a main fragment the activity finishes. From any other fragment, every non-main
        // fragment is cleared, and the activity finishes only if nothing remains tracked.
        if (isMainFragment(fragment)) {
            finish();
        } else {
            clearFragments(false);
            if (fragments.size() <= 0) {
                finish();
            }
        }
    }

    @Override
    public void showError(String error) {
        // The toast uses the SDK's own layout and renders the text as HTML. Callers can therefore
        // pass markup, such as the font tag in onUserInfo, and plain text containing < or & is
        // parsed as markup.
        Toast toast = new Toast(getApplicationContext());
        View toastView = View.inflate(this, CommonUtils.getLayoutId(this, "gz_view_toast"), null);
        TextView message = toastView.findViewById(CommonUtils.getViewId(this, "gz_toast_txt"));
        toast.setView(toastView);
        // The overload that takes flags is used from API 24 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message.setText(Html.fromHtml(error, Html.FROM_HTML_MODE_LEGACY));
        } else {
            message.setText(Html.fromHtml(error));
        }
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void setMessageCount(int resId) {
        if (null != mainFragment) {
            // The value is passed through unchanged, and nothing happens before the main page
            // exists.
            mainFragment.setMessageCount(resId);
        }
    }

    @Override
    public void openMenuItem(MenuItem item) {
        // Menu flags: 0 messages, 1 customer service, 2 official account, 3 a signed web page titled
        // by the item, 4 real-name verification, 5 settings. Other values do nothing.
        int flag = item.getFlag();
        if (flag == 0) {
            showMessagePage();
        } else if (flag == 1) {
            // When FloatingMenuView counts service replies, the badge is cleared and the chat URL
            // opens. If that stored URL is empty, nothing opens.
            if (FloatingMenuView.sServiceCount > 0 && mainFragment != null) {
                mainFragment.setServiceCount(0);
                String kefuChatUrl = SdkPreferences.getInstance().getKefuChatUrl(getApplicationContext());
                if (!TextUtils.isEmpty(kefuChatUrl)) {
                    showWebPage(getString(CommonUtils.getStringId(this, "gz_fragment_kefu_rgkf")), kefuChatUrl);
                }
            } else {
                showCustomerService();
            }
        } else if (flag == 2) {
            showOfficialAccountPage();
        } else if (flag == 3) {
            String title = item.getTitle();
            showWebPage(title, ApiService.API.buildSignedUrl(getApplicationContext(), item.getExtra()));
        } else if (flag == 4) {
            showRealNameView(false, false);
        } else if (flag == 5) {
            showSettingPage();
        }
    }

    @Override
    public void onLoginSuccess(UserLogin info) {
        // The current date-time is stored in extra before saving, so the saved login records when
        // it succeeded.
        info.setExtra(CommonUtils.getCurrentDateTime());
        SdkPreferences.getInstance().setUserLogin(getApplicationContext(), info);
    }

    @Override
    public void onUserInfo(Users users) {
        // The nickname is inserted into the HTML as it is, between the coloured font tags.
        showError("用户<font color='#ff8338'>" + users.getNickname() + "</font>，欢迎进入游戏！");
        SdkPreferences.getInstance().setUser(getApplicationContext(), users);
        Intent intent = getIntent();
        intent.putExtra("ACTIVITY_SEND_DATA", users);
        // Result 31 returns the user object under ACTIVITY_SEND_DATA on the launching intent, then
        // closes the activity.
        setResult(31, intent);
        finish();
    }

    @Override
    public void switchAccount() {
        Logger.logDebug("调用的切换账号**********");
        // The stored login is cleared before result 30 is returned, so the next automatic login
        // finds no saved account to use.
        SdkPreferences.getInstance().clearLoginInfo(getApplicationContext());
        Intent intent = getIntent();
        intent.putExtra("ACTIVITY_SEND_DATA", 30);
        setResult(30, intent);
        finish();
    }

    /**
     * Result 32 always carries the raw code and data. On RESULT_OK, the error field of the JSON is
     * shown when it is present and not null, and data that does not parse shows nothing. Any other
     * code shows the fixed message.
     */
    protected void onPayResult(int resultCode, String resultData) {
        String msg = null;
        if (resultCode == RESULT_OK) {
            try {
                JSONObject json = new JSONObject(resultData);
                if (!json.isNull("error")) {
                    msg = json.getString("error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            msg = "支付成功";
        }
        if (!TextUtils.isEmpty(msg)) {
            showError(msg);
        }
        Intent intent = getIntent();
        intent.putExtra("ACTIVITY_SEND_CODE", resultCode);
        intent.putExtra("ACTIVITY_SEND_DATA", resultData);
        setResult(32, intent);
        finish();
    }

    @Override
    public void setExitResult(int code) {
        Intent intent = getIntent();
        intent.putExtra("ACTIVITY_SEND_DATA", code);
        // Result 34 carries the code chosen on the exit screen.
        setResult(34, intent);
        finish();
    }

    @Override
    public boolean openAppLink(String appLink, boolean goApp) {
        try {
            // URI_INTENT_SCHEME parses the link as an intent URI. A malformed link returns false
            // and shows nothing.
            Intent intent = Intent.parseUri(appLink, Intent.URI_INTENT_SCHEME);
            if (intent.resolveActivity(getPackageManager()) == null) {
                showError("请先安装对应客户端");
            } else {
                // Adding BROWSABLE and clearing the component and selector leaves only the action,
                // data and categories for resolution. The link can then open only activities that
                // accept browsable intents, not a component named inside it.
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
                // With request code 666 the result comes back through onActivityResult to the
                // current web page. The boolean from startActivityIfNeeded is ignored, and true is
                // returned either way.
                startActivityIfNeeded(intent, 666);
                if (goApp) {
                    finish();
                }
                return true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void payAlipay(String body) {

    }

    @Override
    public void payWx(String body) {

    }

    public void startPay(JSONObject params) {
        try {
            // If total_fee is missing, the exception is printed and payment still proceeds with
            // the unchanged payAmount.
            payAmount = params.getInt("total_fee") / 100;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONObject basicParams = ApiService.API.buildBaseParams(getApplicationContext());
        if (basicParams != null) {
            try {
                // The short MD5 of the APK signature is added as apk_sign, and gzyx_sign is
                // removed from the base parameters before merging.
                basicParams.put("apk_sign", CommonUtils.md5Short(ApkUtil.getApkSignature(getApplicationContext())));
                basicParams.remove("gzyx_sign");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The caller's parameters and the base parameters are merged and appended as a query
        // string to the newPay path. The result opens as a web page titled with the word for
        // payment.
        JSONObject pms = ApiService.API.mergeJson(params, basicParams);
        String url = ApiService.API.appendQueryFromJson(ApiService.API.buildUrl("/pay/SdkPay/newPay"), pms);
        showWebPage("支付", url);
    }

    public void autoLogin() {
        Logger.logDebug("*********调用果子sdk登录************");
        UserLogin item = SdkPreferences.getInstance().getDefaultUserLogin(getApplicationContext());
        // The checks run in this order: a "QQ" source with an openid; a "WX" source with both
        // openid and unionid; then a saved user name and password. A "WX" login missing its
        // unionid falls through to the password check.
        if (null != item && !TextUtils.isEmpty(item.getSource()) && "QQ".equals(item.getSource())
                && !CommonUtils.isNullOrEmpty(item.getOpenid())) {
            item.setAutLogin(true);
            doLogin(item);
        } else if (null != item && !TextUtils.isEmpty(item.getSource()) && "WX".equals(item.getSource())
                && !CommonUtils.isNullOrEmpty(item.getOpenid()) && !CommonUtils.isNullOrEmpty(item.getUnionid())) {
            item.setAutLogin(true);
            doLogin(item);
        } else if (null != item && !CommonUtils.isNullOrEmpty(item.getUserName()) && !CommonUtils.isNullOrEmpty(item.getUserPassword())) {
            // Only the account-and-password path sets isLogin to "1" before logging in.
            item.setIsLogin("1");
            item.setAutLogin(true);
            ApiService.API.loginByAccount(getApplicationContext(), item, new LoginCallback(this, item));
        } else if (SdkPreferences.getInstance().getUserLoginList(getApplicationContext()).size() <= 0) {
            showRegister();
        } else {
            showLogin();
        }
    }

    protected void doLogin(UserLogin item) {
        // Both automatic third-party logins and loginQq or loginWx use this auth login, and
        // LoginCallback receives this activity and the login item.
        ApiService.API.loginByAuth(getApplicationContext(), item, new LoginCallback(this, item));
    }

    @Override
    public void loginQq(UserLogin info) {
        if (info != null) {
            doLogin(info);
        }
    }

    public void loginByDevice() {
        hideLoading();
        // Any loading overlay is hidden before the web login page opens, so it does not cover the
        // page.
        String url = ApiService.API.getQqWebLoginUrl(getApplicationContext());
        showWebPage("", url);
    }

    @Override
    public void loginWx(UserLogin info) {
        if (info != null) {
            doLogin(info);
        }
    }

    public void loginByWechatQr() {
        hideLoading();
        String url = ApiService.API.getWxWebLoginUrl(getApplicationContext());
        // The title is a prompt asking the user to scan a QR code to log in.
        showWebPage("请用微信扫描二维码登录", url);
    }

    @Override
    public void showMoreGames() {
        showDownloadPage();
    }

    @Override
    public void showShare() {
        showSharePage();
    }

    @Override
    public void showAccountPage(int code) {
        if (code == 0) {
            // Code 0 adds a new account page each time; 1 and 2 reuse cached screens, and other
            // codes do nothing.
            addFragment(AccountFragment.newInstance(), "gz_gzyx_main_fl_show");
        } else if (code == 1) {
            showChangePasswordPage();
        } else if (code == 2) {
            showBindPhone();
        }
    }

    // 获取分享内容后按渠道分享：0 微信，1 QQ，2 复制下载地址，其它为系统分享
    @Override
    public void shareGame(final int which) {
        // The fully qualified name is needed because another class named LoginCallback is imported
        // from the fragment package.
        com.melrolor.sdk.api.network.LoginCallback callback = new com.melrolor.sdk.api.network.LoginCallback() {
            @Override
            public void onSuccess(int rows, String response) {
                // The share content is read from SdkPreferences rather than from the response
                // arguments, and a null value only shows a toast.
                AccountInfo info = SdkPreferences.getInstance().getShareContent(getApplicationContext());
                if (info == null) {
                    showError("获取分享数据失败");
                } else if (which == 0) {
                    shareToWechat(info);
                } else if (which == 1) {
                    shareToQq(info);
                } else if (which == 2) {
                    ClipboardManager clipboardManager = (ClipboardManager) getApplicationContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied text is the field read by getTitleUrl, which the message below
                    // calls the download address.
                    ClipData clipData = ClipData.newPlainText("text", info.getTitleUrl());
                    clipboardManager.setPrimaryClip(clipData);
                    showError("已将游戏下载地址复制到剪切板");
                } else {
                    shareGeneric(info);
                }
            }

            @Override
            public void onFailure(int failType, String error) {
                // The failure text from the service is shown as it is.
                showError(error);
            }
        };
        ApiService.API.shareContent(getApplicationContext(), callback);
    }
    //分享到 QQ
    protected void shareToQq(AccountInfo info) {
        try {
            // An explicit component in another app's package is targeted and wrapped in a chooser.
            // Any exception while building or starting it shows the prompt to install the client.
            ComponentName componentName = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.setAction(Intent.ACTION_SEND);
            // The shared text is the content text, a download-address label, and the URL from
            // getTitleUrl.
            intent.putExtra(Intent.EXTRA_TEXT, info.getText() + "下载地址：" + info.getTitleUrl());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, "分享到"));
        } catch (Exception e) {
            showError("请先安装对应客户端");
        }
    }
    //分享到 微信
    protected void shareToWechat(AccountInfo info) {
        try {
            // This works the same as shareToQq, but targets a different fixed component.
            ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, info.getText() + "下载地址：" + info.getTitleUrl());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, "分享到"));
        } catch (Exception e) {
            showError("请先安装对应客户端");
        }
    }

    private void shareGeneric(AccountInfo info) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Without a component, the chooser lists every app that accepts text/plain.
        intent.putExtra(Intent.EXTRA_TEXT, info.getText() + "下载地址：" + info.getTitleUrl());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "分享到"));
    }

}
