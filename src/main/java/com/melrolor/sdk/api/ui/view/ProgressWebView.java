package com.melrolor.sdk.api.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.ui.fragment.WebCallback;

/**
 * WebView of the SDK pages with a thin progress bar along its top, which the page's chrome client
 * drives. Script reaches the page through JsBridge as "gzyx"; links of any scheme but http(s) go to
 * the callback's openUrl, which hands them to the app that takes them.
 */
public class ProgressWebView extends WebView {
    private ProgressBar progressView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public ProgressWebView(Context context, final WebCallback callback) {
        super(context);
        progressView = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Max 100 matches the 0 to 100 progress that a WebChromeClient reports.
        progressView.setMax(100);
        // Children of a WebView are laid out as in an AbsoluteLayout. This bar is 6 px, not dp,
        // placed at 0,0 along the top.
        addView(progressView, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6, 0, 0));
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDefaultTextEncodingName("utf-8");
        // The name is the script-side object, so a page calls window.gzyx.setTitle(...) and so on.
        addJavascriptInterface(new JsBridge(callback), "gzyx");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https itself. Any other scheme is
                // handed off and not loaded here.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                callback.openUrl(url, false);
                return true;
            }
        });
    }

    public ProgressBar getProgressView() {
        return progressView;
    }
}
