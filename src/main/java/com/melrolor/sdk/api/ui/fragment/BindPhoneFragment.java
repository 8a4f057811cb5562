/*
 * Screen for binding or replacing the account's phone number with an SMS code. initData reads the
 * stored account info: a non-empty "openid" puts the screen in locked mode, with that value in a
 * disabled phone field; otherwise the field is editable for a first bind. The bind click calls
 * submitBind, which sends setPhoneNumber when the field is editable or verifyUserPhone when it is
 * locked. BindPhoneCallback retries once with the token flag, moves the screen between modes on
 * success and reports failures through the host listener. Every mode change and onDestroyView
 * resets the shared countdown.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.SmsCodeCountdown;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneFragment extends TitleBarFragment {
    private EditText phoneText;

    private EditText yzmEt;

    private TextView yzmTxt;

    private Button bindBtn;

    /**
     * Null until the first code request; kept so that mode changes and onDestroyView can reset its
     * countdown.
     */
    private SmsCodeCountdown smsTimer;

    private TextView tishiTv;

    /**
     * True when the stored profile had an openid at initData; after a new bind it decides whether
     * the host switches account or reloads user info.
     */
    private boolean hasOpenId;

    public BindPhoneFragment() {
    }

    public static BindPhoneFragment newInstance() {
        return new BindPhoneFragment();
    }

    @Override
    protected View createContent() {
        View content = inflateLayout("gz_fragment_bindphone");
        phoneText = content.findViewById(getViewId("gz_bind_et_phone"));
        yzmEt = content.findViewById(getViewId("gz_bind_et_yzm"));
        yzmTxt = content.findViewById(getViewId("gz_bind_txt_yzm"));
        bindBtn = content.findViewById(getViewId("gz_bind_btn_bind"));
        tishiTv = content.findViewById(getViewId("gz_bind_tv_tishi"));
        return content;
    }

    @Override
    protected void onViewClick(int id) {
        // View ids are resolved by name at runtime, so they are compared through getViewId rather
        // than as constants.
        if (id == getViewId("gz_bind_txt_yzm")) {
            String phone = phoneText.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
            } else {
                // In locked mode the shown number is not passed; the countdown gets an empty
                // string, and only a number typed in bind mode is sent.
                String send = phoneText.isEnabled() ? phone : "";
                smsTimer = SmsCodeCountdown.startVoiceCountdown(getActivity().getApplicationContext(), yzmTxt, send);
            }
        } else if (id == getViewId("gz_bind_btn_bind")) {
            // bind phone number
            submitBind(false, 1);
        }
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_bindphone_title"));
        yzmTxt.setOnClickListener(this);
        bindBtn.setOnClickListener(this);
        try {
            // Reset before the lookup so that a JSONException leaves it false; in that case
            // neither mode method runs and the views keep the texts from the layout.
            hasOpenId = false;
            JSONObject profile = SdkPreferences.getInstance().getAccountUserInfo(getActivity().getApplicationContext());
            // The openid value is what lockPhone writes into the phone field, so an account that
            // has one opens in locked mode.
            if (profile != null && !profile.isNull("openid") && !TextUtils.isEmpty(profile.getString("openid"))) {
                lockPhone(profile.getString("openid"));
                hasOpenId = true;
            } else resetToBindMode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (smsTimer != null) smsTimer.reset();
    }

    /**
     * The three mode setters share one shape: they clear the code field, reset the countdown,
     * re-enable the code button and set the button and hint texts. Bind mode keeps the phone field
     * editable and empty and uses the tishi1 hint.
     */
    private void resetToBindMode() {
        phoneText.setText("");
        phoneText.setEnabled(true);
        yzmEt.setText("");
        if (smsTimer != null) smsTimer.reset();
        yzmTxt.setText(getStringId("gz_fragment_bindphone_hqyzm"));
        yzmTxt.setEnabled(true);
        bindBtn.setText(getStringId("gz_fragment_bindphone_title"));
        tishiTv.setVisibility(View.VISIBLE);
        tishiTv.setText(getStringId("gz_fragment_bindphone_tishi1"));
    }

    /**
     * Locked mode disables the phone field, which sends the next submit down the verifyUserPhone
     * path. A null or empty phone keeps the current text, which is how a number just bound stays
     * on screen after success.
     */
    private void lockPhone(String phone) {
        if (!TextUtils.isEmpty(phone))
            phoneText.setText(phone);
        phoneText.setEnabled(false);
        yzmEt.setText("");
        if (smsTimer != null) smsTimer.reset();
        yzmTxt.setText(getStringId("gz_fragment_bindphone_hqyzm"));
        yzmTxt.setEnabled(true);
        bindBtn.setText(getStringId("gz_fragment_bindphone_ghsjh"));
        tishiTv.setVisibility(View.VISIBLE);
        tishiTv.setText(getStringId("gz_fragment_bindphone_tishi"));
    }

    /**
     * Entered after the locked number is verified: the field is cleared and made editable, so the
     * next submit goes through setPhoneNumber as a new bind, with its own button text.
     */
    private void resetToRebindMode() {
        phoneText.setText("");
        phoneText.setEnabled(true);
        yzmEt.setText("");
        if (smsTimer != null) smsTimer.reset();
        yzmTxt.setText(getStringId("gz_fragment_bindphone_hqyzm"));
        yzmTxt.setEnabled(true);
        bindBtn.setText(getStringId("gz_fragment_bindphone_bdxsjh"));
        tishiTv.setVisibility(View.VISIBLE);
        tishiTv.setText(getStringId("gz_fragment_bindphone_tishi"));
    }

    /**
     * A click starts at retryCount 1, and the callbacks resubmit with 2 and hasToken true;
     * anything above 2 is dropped, so one click sends at most two requests.
     */
    private void submitBind(boolean hasToken, int retryCount) {
        if (retryCount > 2) return;
        String phone = phoneText.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            listener.showError(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
        } else {
            String yzm = yzmEt.getText().toString().trim();
            if (TextUtils.isEmpty(yzm)) {
                listener.showError(getString(getStringId("gz_login_hint_yzm")));
            } else {
                listener.showLoading();
                // The field's enabled state selects the request: editable means a new number is
                // bound, disabled means the locked number is checked using only the code.
                if (phoneText.isEnabled())
                    ApiService.API.setPhoneNumber(getActivity().getApplicationContext(), hasToken,
                            phone, yzm, new BindPhoneCallback(this, retryCount, true));
                else
                    ApiService.API.verifyUserPhone(getActivity().getApplicationContext(), hasToken,
                            yzm, new BindPhoneCallback(this, retryCount, false));
            }
        }
    }

    /**
     * Holds the fragment weakly, so a pending request does not keep a closed screen alive, and
     * each handler does nothing once it has been collected. attempt is the submit count the
     * request belongs to, and newBind records whether it was setPhoneNumber.
     */
    private static class BindPhoneCallback extends JsonResponseCallback {
        private WeakReference<BindPhoneFragment> holder;

        private int attempt;

        private boolean newBind;

        BindPhoneCallback(BindPhoneFragment fragment, int attempt, boolean newBind) {
            holder = new WeakReference<>(fragment);
            this.attempt = attempt;
            this.newBind = newBind;
        }

        /**
         * The response passes through unchanged; onSuccess casts it back to JSONObject.
         */
        @Override
        protected Object parseData(JSONObject response) {
            return parseResponse(response);
        }

        protected JSONObject parseResponse(JSONObject response) {
            return response;
        }

        @Override
        protected void onSuccess(Object data) {
            onBindSucceeded((JSONObject) data);
        }

        /**
         * Hides loading first; a successful check of the locked number (newBind false) then
         * switches to rebind mode so that a replacement number can be entered.
         */
        protected void onBindSucceeded(JSONObject data) {
            if (holder != null && holder.get() != null) {
                BindPhoneFragment fragment = holder.get();
                fragment.listener.hideLoading();
                if (newBind) {
                    // After a new bind the field is locked to its current text; with a prior
                    // openid the user must log in again, otherwise the user info is reloaded.
                    fragment.lockPhone(null);
                    if (fragment.hasOpenId) {
                        fragment.listener.showError("绑定新手机号成功，请重新登录");
                        fragment.listener.switchAccount();
                    } else {
                        fragment.listener.reloadUserInfo();
                        fragment.listener.showError("手机号绑定成功");
                    }
                } else
                    fragment.resetToRebindMode();
            }
        }

        /**
         * A retry on "10015" returns before hideLoading, so the indicator stays shown for the
         * second request. For other codes err_msg is shown; a missing field lands in the catch,
         * which skips the message but still hides loading.
         */
        @Override
        protected void onJsonResult(JSONObject response) {
            if (holder != null && holder.get() != null) {
                BindPhoneFragment fragment = holder.get();
                try {
                    // retry once more with the token flag set
                    if (response.getString("res_code").equals("10015") && attempt + 1 <= 2) {
                        fragment.submitBind(true, attempt + 1);
                        return;
                    }
                    fragment.listener.showError(response.getString("err_msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fragment.listener.hideLoading();
            }
        }

        /**
         * A failure on attempt 1 is retried silently with hasToken true; from attempt 2 the
         * indicator is hidden and the message shown. For example, a click whose request fails and
         * whose retry also fails shows the second failure's message.
         */
        @Override
        protected void onError(String message) {
            if (holder != null && holder.get() != null) {
                BindPhoneFragment fragment = holder.get();
                if (attempt > 1) {
                    fragment.listener.hideLoading();
                    fragment.listener.showError(message);
                } else fragment.submitBind(true, attempt + 1);
            }
        }

        @Override
        protected void onFinish() {

        }
    }
}
