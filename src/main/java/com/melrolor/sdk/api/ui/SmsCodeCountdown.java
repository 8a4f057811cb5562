/*
 * Locks a verification-code button for 60 seconds while it requests a code by SMS or voice, and
 * frees it when the timer ends or the request fails. The static factories choose type 1 (SMS) or 2
 * (voice), and the constructor starts both the countdown and the request. The voice path retries
 * once with isVoiceCode true, after an error or after a reply with res_code "10015"; a failure on
 * that retry resets the button and shows a toast. reset cancels the timer and drops the button, so
 * any later tick does nothing.
 */
package com.melrolor.sdk.api.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeCountdown {
    private TextView button;
    private CountDownTimer timer;
    /**
     * Counts the voice requests sent since the last reset; above 1 means the single retry has
     * already been used.
     */
    private int retryCount;

    public static SmsCodeCountdown startSmsCountdown(Context context, TextView button, String mobile) {
        return new SmsCodeCountdown(context, button, mobile, 1);
    }

    public static SmsCodeCountdown startVoiceCountdown(Context context, TextView button, String mobile) {
        return new SmsCodeCountdown(context, button, mobile, 2);
    }

    public SmsCodeCountdown(Context context, TextView button, String mobile, int type) {
        button.setEnabled(false);
        this.button = button;
        // Runs 60 s in 1 s ticks. Integer division means 59500 ms left shows "59s".
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (SmsCodeCountdown.this.button != null) {
                    SmsCodeCountdown.this.button.setEnabled(false);
                    SmsCodeCountdown.this.button.setText(millisUntilFinished / 1000 + "s");
                }
            }

            @Override
            public void onFinish() {
                timer = null;
                if (SmsCodeCountdown.this.button != null) {
                    SmsCodeCountdown.this.button.setEnabled(true);
                    SmsCodeCountdown.this.button.setText("验证码");
                }
            }
        };
        timer.start();
        if (type == 2) {
            requestVoiceCode(context, false, mobile);
        } else {
            requestSmsCode(context, mobile);
        }
    }

    /**
     * The first call passes false and both retries pass true. On success nothing changes and the
     * countdown keeps running.
     */
    private void requestVoiceCode(final Context context, boolean isVoiceCode, final String mobile) {
        retryCount++;
        ApiService.API.sendPhoneVerifyCode(context, isVoiceCode, mobile, new JsonResponseCallback() {
            @Override
            protected void onSuccess(Object data) {
                handleResult((JSONObject) data);
            }

            @Override
            protected Object parseData(JSONObject json) {
                return toResult(json);
            }

            protected JSONObject toResult(JSONObject json) {
                return json;
            }

            protected void handleResult(JSONObject result) {

            }

            @Override
            protected void onJsonResult(JSONObject json) {
                try {
                    // Checked before res_code, so a second "10015" ends the attempt instead of
                    // retrying forever.
                    if (retryCount > 1) {
                        reset();
                        Toast.makeText(context, json.getString("err_msg"), Toast.LENGTH_SHORT).show();
                    } else if (json.getString("res_code").equals("10015")) {
                        requestVoiceCode(context, true, mobile);
                    } else {
                        reset();
                        Toast.makeText(context, json.getString("err_msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    reset();
                }
            }

            @Override
            protected void onError(String error) {
                if (retryCount > 1) {
                    reset();
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                } else {
                    requestVoiceCode(context, true, mobile);
                }
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * No retry here. On success the countdown keeps running; on failure the button is reset and
     * err_msg or the error text is shown.
     */
    private void requestSmsCode(Context context, String phone) {
        ApiService.API.sendSms(context, phone, CommonUtils.getTimestamp(), new JsonResponseCallback() {
            @Override
            protected void onSuccess(Object data) {
                handleResult((String) data);
            }

            @Override
            protected Object parseData(JSONObject json) {
                return toResult(json);
            }

            protected String toResult(JSONObject json) {
                return "0";
            }

            protected void handleResult(String result) {

            }

            @Override
            protected void onJsonResult(JSONObject json) {
                reset();
                try {
                    Toast.makeText(context, json.getString("err_msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(String error) {
                reset();
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * After this, the instance no longer touches the button, so a new countdown needs a new
     * object. It is called from the failure callbacks and can also be called by the owner.
     */
    public void reset() {
        if (button != null) {
            button.setText("验证码");
            button.setEnabled(true);
            button = null;

        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        retryCount = 0;
    }
}
