/*
 * Hosts a web page in a ProgressWebView under a title bar and passes itself to that view as its
 * callback. Each callback request, such as login, payment, loading, badges or opening and closing
 * windows, is relayed to the listener when one is set. The Chrome client turns JS alerts into
 * native dialogs, drives the progress bar and opens the system file chooser, whose result comes
 * back through onActivityResult. loadPage records the current URL and, for one login address,
 * registers a receiver through which broadcasts can switch pages. onDestroyView tears down both
 * the web view and that receiver.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.view.ProgressWebView;
import com.melrolor.sdk.api.util.Logger;

public class WebFragment extends TitleBarFragment implements WebCallback {

    /*加载的URL地址*/
    private String loadUrl;

    /*页面*/
    private ProgressWebView webView;
    /**
     * 用来处理上传文件
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * 用来处理上传文件
     */
    public ValueCallback<Uri[]> filePathCallback;

    /*点击标题的次数*/
    private static int adminClickCount = 0;

    /**
     * 网页弹窗
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // The dialog cannot be cancelled, so the page's JsResult is always confirmed through
            // the OK button. Returning true tells WebView that the alert has been handled.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            result.confirm();
                        }
                    });
            builder.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (webView != null) {
                // Below 100 the bar is visible, but values of 5 or less do not move it. For
                // example, 3 shows the bar unchanged, 40 sets it to 40, and 100 hides it.
                if (newProgress < 100) {
                    webView.getProgressView().setVisibility(View.VISIBLE);
                    if (newProgress > 5) {
                        webView.getProgressView().setProgress(newProgress);
                    }
                } else {
                    webView.getProgressView().setVisibility(View.GONE);
                }
            }
        }


        /**
         * 5.0以上文件上传
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // An earlier pending chooser callback is answered with null before being replaced, so
            // that request is not left waiting.
            if (WebFragment.this.filePathCallback != null) {
                WebFragment.this.filePathCallback.onReceiveValue(null);
                WebFragment.this.filePathCallback = null;
            }
            WebFragment.this.filePathCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                // onActivityResult handles the result under code 100. If no chooser app exists,
                // the callback is cleared and false is returned, which reports that no chooser was
                // shown.
                getActivity().startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                WebFragment.this.filePathCallback = null;
                Toast.makeText(getActivity(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    };


    /**
     * 使用工厂方法创建实例对象
     */
    public static WebFragment newInstance(String title, String url) {
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WEB_TITLE", title);
        bundle.putString("WEB_LOAD_URL", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContent() {
        webView = new ProgressWebView(getActivity(), WebFragment.this);
        return webView;
    }


    @Override
    protected void onBackClick() {
        // 返回键时，先判断网页是否能够返回
        if (webView.canGoBack()) {
            // While the page has history, back only steps the page back. The base class handles
            // back only when there is no page history left.
            webView.goBack();
        } else {
            super.onBackClick();
        }
    }

    @Override
    protected void onCloseClick() {
        super.onCloseClick();

    }

    @Override
    protected void onTitleClick() {
        // The counter is static, so taps add up across all instances in the process. From the
        // seventh tap on, every tap opens the password dialog.
        adminClickCount++;
        if (adminClickCount > 6) {
            final EditText input = new EditText(getActivity());
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    getActivity());
            alert.setTitle("请输入管理员密码").setView(input);
            alert.setPositiveButton("确定", new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String password = input.getText().toString().trim();
                    // The password is "gzyx" followed by the game_id value from SdkPreferences; a
                    // match shows the current URL.
                    if (password.equals("gzyx" + SdkPreferences.getInstance()
                            .getString(getActivity(), "game_id"))) {
                        // loadUrl is the last URL passed to loadPage while the web view existed.
                        listener.showLog(loadUrl);

                    }

                }
            }).show();
        }
    }

    @Override
    protected void onViewClick(final int viewId) {

    }

    @Override
    protected void initData() {
        // The Chrome client is set before the first load so the first page's progress and alerts
        // are already handled.
        webView.setWebChromeClient(chromeClient);


        Bundle bundle = getArguments();
        setTitle(bundle.getString("WEB_TITLE"));
        loadPage(bundle.getString("WEB_LOAD_URL"));

    }


    public void loadPage(String url) {
        // After onDestroyView sets webView to null, no page loads and loadUrl keeps its previous
        // value.
        if (webView != null) {
            loadUrl = url;
            webView.loadUrl(url);
        }
        // Only this login URL registers the receiver that lets later pages be switched by
        // broadcast, once per view.
        if(webReceiver==null&&!TextUtils.isEmpty(url)&&url.startsWith("https://login.gamesdk.example/authLogin/qqWebLogin")){
            // 注册一个接收页面切换的广播接收者
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melrolor.sdk.api.ui.fragment.WebFragment");
            webReceiver = new WebReceiver();
            // API 33 requires an explicit export flag; NOT_EXPORTED keeps the receiver to
            // broadcasts from this app. Below 33 a signature permission that the sender must
            // hold does the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(webReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(webReceiver, filter,
                        getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
    }

    /**
     * 处理文件返回回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        //LOG
        Logger.logDebug("onActivityResult*****" + requestCode + resultCode + intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0以上
            Uri[] results = null;
            // Code 100 matches onShowFileChooser. parseResult returns null when the user cancels.
            // The callback is cleared so the next chooser starts fresh.
            if (requestCode == 100) {
                if (null == filePathCallback) {
                    return;
                }

                results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        } else {//5.0以下

            // Below 5.0 only request code 2 is answered. A missing intent or a non-OK result
            // passes null to the callback, and any other code shows a failure toast.
            if (requestCode == 2) {
                if (uploadCallback != null) {
                    if (intent == null) {
                        uploadCallback.onReceiveValue(null);
                        uploadCallback = null;
                        return;
                    }

                    Uri result = resultCode != Activity.RESULT_OK ? null : intent.getData();
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
            } else {
                Toast.makeText(getActivity(), "Failed to Upload Image", Toast.LENGTH_LONG).show();

            }
        }

    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Passing false clears only the in-memory cache and leaves disk cache files in place.
            webView.clearCache(false);
            webView.destroy();
            webView.removeAllViews();
            // Setting webView to null makes loadPage and the progress handler skip their web view
            // work once the view is gone.
            webView = null;
        }


        // 注销广播接收者
        if (webReceiver != null) {
            // Unregistering here pairs with the registration in loadPage. Resetting the field lets
            // a later view register the receiver again.
            getActivity().unregisterReceiver(webReceiver);
            webReceiver = null;
        }

        super.onDestroyView();
    }

    /*接收H5界面切换界面*/
    private WebReceiver webReceiver;
    private class WebReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context,Intent intent){
            // A broadcast hides the loading indicator and loads the URL carried in its
            // WEB_LOAD_URL extra.
            if(intent != null){
                if (listener != null) {
                    listener.hideLoading();
                }
                loadPage(intent.getStringExtra("WEB_LOAD_URL"));
            }
        }
    }


    @Override
    public void showRealNameView(boolean registered, boolean pay) {
        // This and each callback method below only forward to the listener, and do nothing when no
        // listener is attached.
        if (listener != null) {
            listener.showRealNameView(registered, pay);
        }
    }

    @Override
    public void showBindPhone() {
        if (listener != null) {
            listener.showBindPhone();
        }
    }

    @Override
    public void onTitleClickCancel() {
        if (listener != null) {
            listener.hideLoading();
        }
    }

    @Override
    public void showLoading() {
        if (listener != null) {
            listener.showLoading();
        }
    }

    @Override
    public void setBadge(int number) {
        if (listener != null) {
            listener.setMessageCount(number);
        }
    }

    @Override
    public void showWindow(String title, String url) {
        if (listener != null) {
            listener.showWebPage(title, url);
        }
    }

    @Override
    public void closeWindow() {
        if (listener != null) {
            listener.closeWebPage();
        }
    }

    @Override
    public void switchAccount() {
        if (listener != null) {
            listener.switchAccount();
        }
    }

    @Override
    public void payAlipay(String body) {
        if (listener != null) {
            listener.payAlipay(body);
        }
    }

    @Override
    public void payWx(String body) {
        if (listener != null) {
            listener.payWx(body);
        }
    }

    @Override
    public void payYsdk(String body) {
        if (listener != null) {
            listener.payYsdk(body);
        }
    }

    @Override
    public void onQqLogin(UserLogin login) {
        if (listener != null) {
            listener.loginQq(login);
        }
    }

    @Override
    public void showToast(String msg) {
        if (listener != null) {
            listener.showError(msg);
        }
    }

    @Override
    public void onWxLogin(UserLogin login) {
        if (listener != null) {
            listener.loginWx(login);
        }
    }

    @Override
    public boolean openUrl(String url, boolean login) {
        if (listener != null) {
            // Returns the listener's answer, or false when no listener is attached.
            return listener.openAppLink(url, login);
        }
        return false;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

}
