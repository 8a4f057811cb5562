/*
 * Collects the old password and a new password typed twice, checks them locally, and sends a
 * change request. onViewClick does the checks, resets the attempt counter and calls
 * submitPasswordChange. That method's callback may call it again with signing on, and on success
 * clears the stored credentials and hands off to switchAccount. All callback work is skipped once
 * listener is null, and the loading indicator shown for each request is hidden in onFinish.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.SdkPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password change screen; a successful change clears the saved credentials and reports through
 * switchAccount, so the user must sign in again.
 */
public class ChangePasswordFragment extends TitleBarFragment {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button submitButton;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_changepwd");
        oldPassword = view.findViewById(getViewId("gz_bind_et_old_pwd"));
        newPassword = view.findViewById(getViewId("gz_bind_et_new_pwd"));
        confirmPassword = view.findViewById(getViewId("gz_bind_et_new_pwd2"));
        submitButton = view.findViewById(getViewId("gz_bind_btn_bind"));
        return view;
    }

    @Override
    protected void onViewClick(int id) {
        if (id == getViewId("gz_bind_btn_bind")) {
            // Each field is trimmed before checking, so spaces around a password are neither
            // counted nor sent: "  abc12 " is checked as "abc12".
            String oldPwd = oldPassword.getText().toString().trim();
            if (TextUtils.isEmpty(oldPwd)) {
                listener.showError("请输入原密码");
                return;
            }
            String newPwd = newPassword.getText().toString().trim();
            if (TextUtils.isEmpty(newPwd)) {
                listener.showError("请输入新密码");
                return;
            } else if (newPwd.length() < 6) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_mmcdbns")));
                return;
            }
            String confirmPwd = confirmPassword.getText().toString().trim();
            // The confirmation must equal the trimmed new password exactly, and case counts, so
            // "Abc123" and "abc123" do not match.
            if (TextUtils.isEmpty(confirmPwd) || !newPwd.equals(confirmPwd)) {
                listener.showError("两次输入的新密码不一致");
                return;
            }
            // The counter restarts at 1 on every tap, so each submission from the button gets
            // exactly one resend, however earlier attempts ended.
            this.retryCount = 1;
            submitPasswordChange(oldPwd, newPwd, confirmPwd, false);
        }
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_changepwd_title"));
        submitButton.setOnClickListener(this);
    }

    private void submitPasswordChange(final String oldPwd, final String newPwd, final String confirmPwd,
                                      final boolean shouldSign) {
        listener.showLoading();
        // Kept for the answer, which may come after the page was left and has no activity.
        final Context context = getActivity().getApplicationContext();
        // The first attempt is sent with shouldSign false; only the resends from the callback pass
        // true.
        ApiService.API.changePasswordWithOld(context, shouldSign, oldPwd, newPwd, confirmPwd,
                new JsonResponseCallback() {
                    @Override
                    protected JSONObject parseData(JSONObject json) {
                        return json;
                    }

                    @Override
                    protected void onSuccess(Object info) {
                        if (listener != null) {
                            listener.showError("密码修改成功，请重新登录");
                            // Credentials are cleared before switchAccount so whatever that
                            // callback opens sees no stored login.
                            SdkPreferences.getInstance().clearCredentials(context);
                            listener.switchAccount();
                        }
                    }

                    @Override
                    protected void onJsonResult(JSONObject json) {
                        try {
                            if (listener != null) {
                                // Trace: the first reply raises the count from 1 to 2, which still
                                // allows one resend with signing; the reply to that resend raises
                                // it to 3, so its err_msg is shown instead.
                                retryCount++;
                                String resCode = json.getString("res_code");
                                // Only res_code 10015 leads to a resend; any other code shows
                                // err_msg at once, and a missing res_code or err_msg throws and is
                                // only logged, so no error appears.
                                if ("10015".equals(resCode) && retryCount <= 2) {
                                    submitPasswordChange(oldPwd, newPwd, confirmPwd, true);
                                } else {
                                    listener.showError(json.getString("err_msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(String message) {
                        if (listener != null) {
                            // Network errors share the counter with server codes, so a failed
                            // first attempt of either kind uses up the single resend.
                            retryCount++;
                            if (retryCount <= 2) {
                                submitPasswordChange(oldPwd, newPwd, confirmPwd, true);
                            } else {
                                listener.showError(message);
                            }
                        }
                    }

                    @Override
                    protected void onFinish() {
                        if (listener != null) {
                            listener.hideLoading();
                        }
                    }
                });
    }

    // Request attempts; a failed change is retried once with signing enabled.
    private int retryCount = 0;
}
