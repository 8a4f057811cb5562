package com.melrolor.weblib.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrolor.weblib.jsbridge.JsBridge;
import com.melrolor.weblib.jsbridge.JsBridgeListener;
import com.melrolor.weblib.util.Logger;

/**
 * The game page on the platform web view: the page's script reaches the host through JsBridge,
 * links of other schemes go to openApp, and the loading overlay goes once the page has loaded.
 */
public class SystemWebView extends WebView {

	@SuppressLint({ "SetJavaScriptEnabled","AddJavascriptInterface" })
	public SystemWebView(Activity activity, final JsBridgeListener listener) {
		super(activity);
		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setSupportZoom(false);
		s.setBuiltInZoomControls(false);
		s.setAllowFileAccess(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setLoadsImagesAutomatically(true);
		s.setDefaultTextEncodingName("utf-8");
		s.setDomStorageEnabled(true);
		s.setDatabaseEnabled(true);
		addJavascriptInterface(new JsBridge(listener), JsBridge.NAME);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.debug("GZYX", "url===" + url);
				// False lets the web view load http and https itself. Any other scheme goes to the
				// listener and is not loaded here.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					return false;
				}
				listener.openApp(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs for every page that finishes, not only the first one.
				listener.hideLoadFragment();
			}
		});
	}
}
