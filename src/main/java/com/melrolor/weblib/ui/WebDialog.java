/*
 * Shows a URL in a fullscreen dialog holding a newly built WebView with a back button. The
 * WebViewClient keeps http and https links inside the view and hands any other scheme to an
 * installed app as an intent. It closes the dialog when a page whose URL contains /Pay/payFinish
 * finishes. Any dismissal, whether by back button, finish page or dismiss(), destroys the WebView,
 * so each instance is shown at most once.
 */
package com.melrolor.weblib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrolor.weblib.GZApp;
import com.melrolor.weblib.ResourceIds;
import com.melrolor.weblib.util.Logger;

import java.net.URISyntaxException;

public class WebDialog {
	private Dialog dialog;
	private WebView webView;
	private ImageView backButton;
	/**
	 * Turns script alert() calls into a native AlertDialog; the script resumes only when OK calls
	 * result.confirm(), and returning true stops the WebView from showing its own alert.
	 */
	private WebChromeClient chromeClient=new WebChromeClient(){
		@Override
		public boolean onJsAlert(WebView view, String url,
				final String message, final JsResult result) {

			if(dialog!=null){
				AlertDialog.Builder noActionTitle= new AlertDialog.Builder(dialog.getContext());
				noActionTitle.setTitle(null);
				noActionTitle.setMessage(message);
				noActionTitle.setCancelable(false);
				noActionTitle.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				noActionTitle.show();
			}
			return true;
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	};

	@SuppressLint({ "SetJavaScriptEnabled","AddJavascriptInterface" })
	public WebDialog(final Activity activity, final String url) {
		Logger.info("支付地址"+url);
		dialog = new Dialog(activity,ResourceIds.StyleIds.gz_dialog_fullscreen);
		View view = LayoutInflater.from(activity).inflate(ResourceIds.LayoutIds.dialog_web, null);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView = new WebView(activity.getApplicationContext());
		FrameLayout frameLayout=view.findViewById(ResourceIds.ViewIds.gz_fl_content);
		backButton=view.findViewById(ResourceIds.ViewIds.gz_iv_back);
		frameLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		WebSettings s = webView.getSettings();
		s.setJavaScriptEnabled(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setSupportZoom(false);
		s.setBuiltInZoomControls(false);
		s.setDisplayZoomControls(true);
		s.setAllowFileAccess(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setLoadsImagesAutomatically(true);
		s.setDefaultTextEncodingName("utf-8");
		s.setDomStorageEnabled(true);
		s.setDatabaseEnabled(true);
		s.setAppCacheEnabled(true);
		// 关键代码，允许Js调用alert等方法
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.debug("支付==="+url);
				// Because this method always returns true, the WebView never navigates on its own,
				// so http(s) URLs are reloaded here.
				if(url.startsWith("http://")||url.startsWith("https://")){
					view.loadUrl(url);
				}else{
					try {
						// Other schemes are parsed as intent URIs; if no activity can take the
						// intent, a toast asks the user to install the client.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						if (intent.resolveActivity(activity.getPackageManager()) == null) {
							GZApp.showToast("请安装对应的支付客户端");
						} else {
							// Adding BROWSABLE and clearing component and selector stop the page
							// from naming an explicit target; only activities that accept
							// browsable links can match.
							intent.addCategory("android.intent.category.BROWSABLE");
							intent.setComponent(null);
							intent.setSelector(null);
							activity.startActivityIfNeeded(intent, -1);
						}
					} catch (URISyntaxException e) {
						// An unparsable link is only logged and otherwise ignored.
						e.printStackTrace();
					}
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Matched as a substring, so any host or query around /Pay/payFinish also closes
				// the dialog.
				if(url.contains("/Pay/payFinish")){
					WebDialog.this.dismiss();
				}
			}
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Any certificate error cancels the load; the page cannot proceed past it.
				handler.cancel();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The page is blanked, history cleared and the view detached before destroy;
				// setting webView to null keeps a later dismissal from using the destroyed view.
				if(webView!=null){
					webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
					webView.clearHistory();
					ViewGroup viewGroup = (ViewGroup) webView.getParent();
					if(viewGroup!=null){
						viewGroup.removeView(webView);
					}
					webView.destroy();
					webView=null;
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		webView.loadUrl(url);
	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Clears dialog even when it is already null, so later show() and dismiss() calls do nothing.
	 */
	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
