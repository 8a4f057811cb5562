/*
 * Abstract activity that hosts a full-screen web page and implements the bridge callbacks that
 * need only UI work. loadPage picks a SystemWebView on an emulator and an X5WebView otherwise, and
 * replaces any previous view in the content frame. It then loads the URL and covers it with a
 * LoadFragment until hideLoadFragment runs. openUrl opens a WebDialog, openApp launches an intent
 * URI, and onDestroy tears down the dialog and both web views. pay, submitGameInfo and upGameInfo
 * are left for subclasses.
 */
package com.melrolor.weblib.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melrolor.weblib.util.EnvUtil;
import com.melrolor.weblib.util.Logger;
import com.melrolor.weblib.jsbridge.JsBridgeListener;
import com.melrolor.weblib.view.SystemWebView;
import com.melrolor.weblib.view.X5WebView;

import java.net.URISyntaxException;

public abstract class X5WebActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener,JsBridgeListener{
	private X5WebView x5WebView;
	private SystemWebView emulatorWebView;
	private WebDialog webDialog;
	private LoadFragment loadFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 获取内容布局并清空其中的视图
	 * @return
	 */
	protected FrameLayout clearContentLayout(){
		// Falls back to the decor view when no view has the content id; the cast expects that view
		// to be a FrameLayout.
		FrameLayout content = findViewById(getContentId());
		if(content==null){
			content=(FrameLayout) getWindow().getDecorView();
		}
		//页面展示以前将页面清空
		content.removeAllViews();
		return content;
	}

	public synchronized void showLoadFragment(){
		// Hiding first means at most one LoadFragment is tracked in the field.
		hideLoadFragment();
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		loadFragment=LoadFragment.newInstance();
		// commitAllowingStateLoss lets this run even after the activity state has been saved.
		transaction.replace(getContentId(), loadFragment,"load").commitAllowingStateLoss();
	}

	@Override
	public synchronized void hideLoadFragment() {
		if(loadFragment!=null){
			getFragmentManager().beginTransaction().remove(loadFragment).commitAllowingStateLoss();
			loadFragment=null;
		}
	}

	@Override
	public void toast(String rt) {
		Toast.makeText(getApplicationContext(),rt,Toast.LENGTH_SHORT).show();
	}

	@Override
	public void openUrl(String rt) {
		showWebDialog(rt);
	}

	@Override
	public void openApp(String rt) {
		try {
			Intent intent = Intent.parseUri(rt, Intent.URI_INTENT_SCHEME);
			if (intent.resolveActivity(getPackageManager()) == null) {
				toast("请先安装对应客户端");
			} else {
				// Same handling as WebDialog links: only browsable activities, with no explicit
				// component or selector.
				intent.addCategory("android.intent.category.BROWSABLE");
				intent.setComponent(null);
				intent.setSelector(null);
				startActivityIfNeeded(intent, 0);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	public void dismissWebDialog(){
		if(webDialog!=null){
			webDialog.dismiss();
			webDialog=null;
		}
	}

	public synchronized void showWebDialog(String url){
		// Closing the previous dialog first keeps one WebDialog open; a new one is built for each
		// URL because a dismissed WebDialog cannot be shown again.
		dismissWebDialog();
		webDialog=new WebDialog(this,url);
		webDialog.show();
	}

	//加载页面
	protected synchronized void loadPage(String url) {
		if(EnvUtil.isEmulator()){
			Log.d("GZYX","模拟器--------");
			if(emulatorWebView!=null){
				clearContentLayout();
				emulatorWebView.destroy();
			}
			emulatorWebView=new SystemWebView(this,this);
			clearContentLayout().addView(emulatorWebView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Each layout pass of the web view hides the navigation bar again through
			// onGlobalLayout.
			emulatorWebView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			emulatorWebView.loadUrl(url);
		}else{
			Log.d("GZYX","真机--------");
			if(x5WebView!=null){
				clearContentLayout();
				x5WebView.destroy();
			}
			x5WebView=new X5WebView(this,this);
			clearContentLayout().addView(x5WebView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			x5WebView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			x5WebView.loadUrl(url);
		}
		// Shown after the web view is in place, so the loading screen sits above it until
		// hideLoadFragment is called.
		showLoadFragment();
		Logger.info("GZYX","加载url--------" + url);
	}

	@Override
	public void onGlobalLayout() {
		hideNavigationBar();
	}

	@Override
	protected void onDestroy() {
		dismissWebDialog();
		if (emulatorWebView!= null) {
			emulatorWebView.clearCache(true);
			// On Lollipop and later the view is detached before it is destroyed; on older versions
			// it is destroyed first and detached afterwards.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				clearContentLayout();
				emulatorWebView.removeAllViews();
				emulatorWebView.destroy();
			} else {
				emulatorWebView.removeAllViews();
				emulatorWebView.destroy();
				clearContentLayout();
			}
			emulatorWebView = null;
		}

		if (x5WebView!= null) {
			x5WebView.clearCache(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				clearContentLayout();
				x5WebView.removeAllViews();
				x5WebView.destroy();
			} else {
				x5WebView.removeAllViews();
				x5WebView.destroy();
				clearContentLayout();
			}
			x5WebView = null;
		}
		super.onDestroy();
	}
}
