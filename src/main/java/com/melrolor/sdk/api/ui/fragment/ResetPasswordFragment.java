/*
 * Runs the reset-password screen, which takes a phone number, a new password and a code. The code
 * button starts a countdown on codeButton, and two other views jump to the register or login
 * screens through the listener. Each click is reported through ApiService.API.reportAdClick. On
 * confirm, "0" is reported first and "-1" for any failed check. Valid input is packed into a
 * UserLogin and sent with changePassword. ResetPasswordRequest mostly defers to LoginCallback and
 * adds one closing report in onFinish.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.ui.SmsCodeCountdown;
import com.melrolor.sdk.api.util.CommonUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * <p/>
 * 重置密码
 */
public class ResetPasswordFragment extends LogoTitleFragment {

    private TextView codeButton;
    private TextView registerView;
    private TextView loginView;
    private EditText userInput;
    private EditText codeInput;
    private EditText passwordInput;
    private Button submitButton;

    private SmsCodeCountdown captchaCountdown;

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_resetpwd");
        codeButton = view.findViewById(getViewId("gz_fragment_tv_hqyzm"));
        registerView = view.findViewById(getViewId("gz_fragment_tv_register"));
        loginView = view.findViewById(getViewId("gz_fragment_tv_login"));
        userInput = view.findViewById(getViewId("gz_fragment_et_user"));
        codeInput = view.findViewById(getViewId("gz_fragment_et_yzm"));
        passwordInput = view.findViewById(getViewId("gz_fragment_et_pwd"));
        submitButton = view.findViewById(getViewId("gz_fragment_btn_login"));
        return view;
    }

    @Override
    protected void onViewClick(int viewId) {
        // Clicks made before a listener is attached are ignored, without logging.
        if (listener == null) return;
        if (viewId == getViewId("gz_fragment_btn_login")) {
            //确认修改密码
            ApiService.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "0");
            // Checks run in this order: phone, empty password, password length, code. Only the
            // first failure is shown and reported, e.g. an empty phone with an empty code reports
            // just the phone message.
            String phone = userInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
                ApiService.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "-1");
                return;
            }
            if (TextUtils.isEmpty(password)) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_xmmbnwk")));
                ApiService.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "-1");

                return;
            }else if(password.length()<6){
                listener.showError(getString(getStringId("gz_fragment_resetpwd_mmcdbns")));
                ApiService.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "-1");
                return;
            }
            if (TextUtils.isEmpty(code)) {
                ApiService.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "-1");

                listener.showError(getString(getStringId("gz_fragment_resetpwd_yzmbnwk")));
                return;
            }
            UserLogin login = new UserLogin();
            login.setUserName(phone);
            login.setUserPassword(password);
            login.setMd5Password(CommonUtils.md5(password));
            login.setVerifyCode(code);
            // Unlike registration, no isLogin flag is set and the source is "ANDROIDSDK".
            login.setSource("ANDROIDSDK");

            ApiService.API.changePassword(getActivity().getApplicationContext(), login, new ResetPasswordRequest(this, login));
        } else if (viewId == getViewId("gz_fragment_tv_hqyzm")) {
            //请求验证码 & 开始倒计时
            ApiService.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_validCode", "0");
            String phone = userInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }
            // Reached only with a non-empty phone. The countdown is stored so onDestroyView can
            // reset it, and a new request replaces the stored reference.
            captchaCountdown = SmsCodeCountdown.startSmsCountdown(getActivity().getApplicationContext(), codeButton, phone);
        } else if (viewId == getViewId("gz_fragment_tv_register")) {
            //马上注册
            ApiService.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_reg", "0");
            listener.showRegister();
        } else if (viewId == getViewId("gz_fragment_tv_login")) {
            //立即登录 & 返回登录界面
            ApiService.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_login", "0");
            listener.showLogin();
        }
    }

    @Override
    protected void initData() {
        // Only wires click listeners. Nothing is checked until one of these views is clicked.
        submitButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        registerView.setOnClickListener(this);
        loginView.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null until the code button has been clicked with a non-empty phone.
        if (captchaCountdown != null) {
            captchaCountdown.reset();
        }
    }

    /**
     * Every override except onFinish only delegates to LoginCallback. onFinish sends its report
     * only while the fragment and its activity still exist, then clears the reference so later
     * hooks skip the fragment.
     */
    private static class ResetPasswordRequest extends LoginCallback {
        private WeakReference<ResetPasswordFragment> fragmentRef;

        ResetPasswordRequest(ResetPasswordFragment fragment, UserLogin login) {
            super(fragment.listener, login);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onLoginSuccess(Users data) {
            super.onLoginSuccess(data);
        }

        @Override
        protected void onJsonResult(JSONObject json) {
            super.onJsonResult(json);
        }

        @Override
        protected void onError(String msg) {
            super.onError(msg);
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                ResetPasswordFragment fragment = fragmentRef.get();
                ApiService.API.reportAdClick(fragment.getActivity().getApplicationContext(),
                        "forget_btn_confirm_modify", null);

                fragmentRef = null;
            }
        }
    }
}
