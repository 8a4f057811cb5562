/*
 * Entry activity with no UI that receives intents meant for the SDK and passes them to
 * SdkManager.handleIntent. It shows a long toast when handleIntent returns false and finishes at
 * once, both on first creation and when an existing instance gets a new intent.
 */
package com.melrolor.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.social.SdkManager;

public class WXBasePayEntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("WXBasePayEntryActivity******onCreate");
        if (!SdkManager.getInstance().handleIntent(getApplicationContext(), getIntent())) {
            showToast("传入微信的参数不合法");
        }
        // Finishes whether or not the intent was accepted, so the activity never stays on screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return this one and not the
        // launch intent.
        setIntent(intent);
        Logger.logDebug("WXBasePayEntryActivity******onNewIntent");
        if (!SdkManager.getInstance().handleIntent(getApplicationContext(), intent)) {
            showToast("传入微信的参数不合法");
        }

        finish();
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
