// Stand-in for the QQ connect SDK (com.tencent.connect.common) and the QQ app behind it: the screen Tencent.login
// starts for result (request code 11101). It signs in the stand-in's one QQ account at once and returns its openid
// and access token to the caller's onActivityResult, where Tencent.onActivityResultData reads them.
package com.tencent.connect.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistActivity extends Activity {

    public static final String OPENID = "qqopenid1";
    public static final String ACCESS_TOKEN = "qqtoken1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", OPENID);
            response.put("access_token", ACCESS_TOKEN);
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, new Intent().putExtra("key_response", response.toString()));
        finish();
    }
}
