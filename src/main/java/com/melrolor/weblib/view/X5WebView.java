package com.melrolor.weblib.view;

import android.app.Activity;

import com.melrolor.weblib.jsbridge.JsBridgeListener;

/**
 * The game page on a device. No X5 core ships with this build (QbSdk's stand-in reports none), so
 * the page runs on the platform web view with the same setup as SystemWebView.
 */
public class X5WebView extends SystemWebView {

	public X5WebView(Activity activity, JsBridgeListener listener) {
		// Adds nothing to SystemWebView, so both pages behave alike.
		super(activity, listener);
	}
}
