/*
 * Base activity that keeps the screen on and builds its screen from onCreate in a fixed order:
 * content view, then initViews, then initData. Whenever the window gains focus it reapplies
 * immersive fullscreen, hiding the navigation bar only when the physical display is larger than
 * the usable area.
 */
package com.melrolor.weblib.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public abstract class BaseActivity extends Activity {


    /**
     * Returning null skips setContentView, leaving the subclass to fill the window itself.
     */
    protected abstract View createContentView();

    protected abstract void initViews();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //初始化自己的内容
        if (createContentView() != null) setContentView(createContentView());
        //初始化视图
        initViews();
        //初始化数据
        initData();
    }

    protected int getContentId() {
        return android.R.id.content;
    }

    /**
     * Compares the full physical display size with the area apps may use, and treats any gap as a
     * navigation bar. E.g. real 1080x2340 against usable 1080x2214 gives a height difference of
     * 126, so the result is true.
     */
    private boolean hasNavigationBar(){
        Display display =getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // Below API 17 the real metrics stay at 0, both differences are zero or negative and the
        // result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(realDisplayMetrics);
        }
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        int widthDifference = realWidth - displayWidth;
        int heightDifference = realHeight - displayHeight;

        if(widthDifference > 0|| heightDifference > 0){
            return true;
        }
        return false;
    }

    /**
     * 隐藏虚拟按键
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void hideNavigationBar() {
        // The IMMERSIVE flag needs API 19; after the user swipes the bars back they stay until
        // these flags are set again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT&&hasNavigationBar()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e("dd","wwwwwwwwwwwwwww="+hasFocus);
        // Regaining focus, e.g. after a dialog closes, is when the bars may have come back, so the
        // flags are reapplied.
        if(hasFocus){
            hideNavigationBar();
        }
    }
}
