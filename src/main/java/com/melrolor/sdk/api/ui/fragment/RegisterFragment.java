/*
 * Runs the registration screen, which has two modes switched by one toggle view. Account mode
 * hides the code row and prefills random account and password hints. Phone mode shows the code row
 * and needs a code. initData applies the mode, hides third-party icons whose stored status is -1,
 * and wires clicks and focus listeners. onViewClick routes each click. submitRegistration checks
 * the input and sends it through ApiService.API.loginByAccount with a RegisterRequest. On success,
 * that callback saves a screenshot before the base handling runs. phoneMode and hintsCleared are
 * shared by these steps and decide when hint text may stand in for empty input.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.SmsCodeCountdown;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileStorage;
import com.melrolor.sdk.api.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 注册界面
 */
public class RegisterFragment extends LogoTitleFragment {

    private TextView fetchCodeView;
    private TextView registerView;
    private TextView loginView;
    private EditText accountInput;
    private EditText passwordInput;
    private EditText codeInput;
    private TextView agreementView;
    private TextView privacyView;
    private FrameLayout codeLayout;
    private Button submitButton;
    private ImageView qqIcon;
    private ImageView wxIcon;
    private CheckBox agreementCheckBox;
    //验证码倒计时
    private SmsCodeCountdown captchaCountdown;
    private LinearLayout registerLayout;
    /**
     * False means account mode. The toggle click flips it, and updateMode, both focus listeners
     * and submitRegistration read it.
     */
    private boolean phoneMode = false;
    /**
     * Set to true the first time either input gains focus in account mode, when the random hints
     * are swapped for prompt text. randomizeHints sets it back to false. While it is false,
     * submitRegistration may use the hints as the account and password.
     */
    private boolean hintsCleared;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    protected View createContent() {
        // Only looks up views by resource name through getViewId. Listeners and the starting mode
        // are applied later in initData.
        View view = inflateLayout("gz_fragment_register");

        registerLayout = view.findViewById(getViewId("gz_register_linl"));
        fetchCodeView = view.findViewById(getViewId("gz_register_tv_hqyzm"));

        registerView = view.findViewById(getViewId("gz_register_tv_register"));
        loginView = view.findViewById(getViewId("gz_register_tv_login"));
        accountInput = view.findViewById(getViewId("gz_register_et_user"));
        passwordInput = view.findViewById(getViewId("gz_register_et_pwd"));
        codeInput = view.findViewById(getViewId("gz_register_et_yzm"));
        agreementCheckBox = view.findViewById(getViewId("gz_register_cb_ty"));
        agreementView = view.findViewById(getViewId("gz_register_tv_yhxy"));
        privacyView = view.findViewById(getViewId("gz_register_tv_yszc"));

        codeLayout = view.findViewById(getViewId("gz_register_fl_yzm"));
        submitButton = view.findViewById(getViewId("gz_register_btn_login"));

        qqIcon = view.findViewById(getViewId("gz_register_iv_qq"));
        wxIcon = view.findViewById(getViewId("gz_register_iv_wx"));

        return view;
    }


    @Override
    protected void onViewClick(int id) {
        // Every branch below calls the listener, so a click that arrives before one is attached is
        // logged and dropped.
        if (listener == null) {
            Logger.logDebug("mCallback == null");
            return;
        }
        if (id == getViewId("gz_register_tv_hqyzm")) {
            ApiService.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_validCode", "0");
            //请求验证码
            requestCode();
        } else if (id == getViewId("gz_register_tv_register")) {
            // Each toggle flips the mode and applies it again, so returning to account mode draws
            // a fresh pair of random hints every time.
            phoneMode = !phoneMode;
            updateMode(phoneMode);
        } else if (id == getViewId("gz_register_tv_login")) {
            //账号登录 & 返回登录界面

            if (!agreementCheckBox.isChecked()) {
                // Without the agreement box checked, this action and the submit and third-party
                // login actions only show the agreement prompt. In that case nothing is reported
                // or sent.
                listener.showError(getString(getStringId("gz_dialog_yhxy")));
            } else {
                ApiService.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_login", "0");
                listener.showLogin();
            }
        } else if (id == getViewId("gz_register_btn_login")) {
            //提交按钮
            if (!agreementCheckBox.isChecked()) {
                listener.showError(getString(getStringId("gz_dialog_yhxy")));
            } else {
                ApiService.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_confirm_reg", "0");
                submitRegistration();
            }


        } else if (id == getViewId("gz_register_iv_qq")) {
            //qq登录
            if (!agreementCheckBox.isChecked()) {
                listener.showError(getString(getStringId("gz_dialog_yhxy")));
            } else {
                ApiService.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_qq", "0");
                listener.loginQq(null);
            }
        } else if (id == getViewId("gz_register_iv_wx")) {
            //微信登录

            if (!agreementCheckBox.isChecked()) {
                listener.showError(getString(getStringId("gz_dialog_yhxy")));
            } else {
                ApiService.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_wx", "0");
                listener.loginWx(null);
            }
        } else if (id == getViewId("gz_register_tv_yhxy")) {
            //用户协议
            listener.showWebPage(getString(getStringId("gz_fragment_register_yhxy")),
                    "http://www.studio.example/agreement.html");
        } else if (id == getViewId("gz_register_tv_yszc")) {
            //隐私政策
            listener.showWebPage(getString(getStringId("gz_fragment_register_yszc")),
                    "http://www.studio.example/yinsi.html");
        }
    }

    /**
     * Phone mode shows the code row and replaces both hints with prompt text. Account mode hides
     * the code row and calls randomizeHints. The toggle view gets the account string in phone mode
     * and the phone string in account mode.
     */
    private void updateMode(boolean phone) {
        if (phone) {
            registerView.setText(getStringId("gz_fragment_register_account"));
            codeLayout.setVisibility(View.VISIBLE);
            accountInput.setHint(getStringId("gz_fragment_resetpwd_sjhbnwk"));
            passwordInput.setHint(getStringId("gz_login_hint_pwd"));
        } else {
            registerView.setText(getStringId("gz_fragment_register_phone"));
            codeLayout.setVisibility(View.GONE);
            randomizeHints();
        }

    }

    private void randomizeHints() {
        registerLayout.setFocusable(true);
        registerLayout.setFocusableInTouchMode(true);
        // Math.random() is below 1, so the cast gives 0 to 999999999, and 10000 is then added. For
        // example, 0.5 gives 500000000 + 10000 = 500010000, so the hint is "g2500010000".
        int accountNumber = (int) (Math.random() * 1000000000) + 10000;
        // 建议密码使用安全随机数
        int passwordNumber = new SecureRandom().nextInt(100000) + 10000;
        String accountHint = "g2";
        String passwordHint = "Gz";
        accountHint += accountNumber;
        accountInput.setHint(accountHint);
        passwordHint += passwordNumber;
        passwordInput.setHint(passwordHint);

        // Re-arms the focus listeners, so the next focus on either input replaces these new hints.
        hintsCleared = false;
    }

    @Override
    protected void initData() {
        // Applies the current mode before anything is shown; in account mode this also fills the
        // random hints.
        updateMode(phoneMode);
        // A status of -1 hides the icon and any other value shows it. The wx icon below follows
        // the same rule.
        int qqisexist = SdkPreferences.getInstance().getQqAppIdStatus(getActivity().getApplicationContext());
        if (qqisexist == -1) {
            qqIcon.setVisibility(View.GONE);
        } else {
            qqIcon.setVisibility(View.VISIBLE);
        }
        int wxisexist = SdkPreferences.getInstance().getWxAppIdStatus(getActivity().getApplicationContext());
        if (wxisexist == -1) {
            wxIcon.setVisibility(View.GONE);
        } else {
            wxIcon.setVisibility(View.VISIBLE);
        }
        fetchCodeView.setOnClickListener(this);
        registerView.setOnClickListener(this);
        loginView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        qqIcon.setOnClickListener(this);
        wxIcon.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        privacyView.setOnClickListener(this);

        // Both focus listeners do the same work. On the first focus in account mode they put
        // prompt text in both hints and set hintsCleared. After that, the random pair is no longer
        // used as a fallback for empty input.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 此处为得到焦点时的处理内容
                    if (!hintsCleared && !phoneMode) {
                        hintsCleared = true;
                        accountInput.setHint(getString(getStringId("gz_fragment_register_account_qsrzh")));
                        passwordInput.setHint(getString(getStringId("gz_login_hint_pwd")));

                    }

                }
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 此处为得到焦点时的处理内容
                    if (!hintsCleared && !phoneMode) {
                        hintsCleared = true;
                        accountInput.setHint(getString(getStringId("gz_fragment_register_account_qsrzh")));
                        passwordInput.setHint(getString(getStringId("gz_login_hint_pwd")));

                    }

                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // captchaCountdown is set only after requestCode passes its empty check, so it may still
        // be null here.
        if (captchaCountdown != null) {
            captchaCountdown.reset();
        }
    }

    /**
     * 请求验证码
     */
    public void requestCode() {

        // Uses the account input as the phone number in either mode, and checks only that it is
        // not empty. RegisterRequest also calls this when the server answers with res_code "10".
        String phone = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            listener.showError(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }
        //倒计时
        codeLayout.setVisibility(View.VISIBLE);
        // Replaces any stored countdown with the new one, so onDestroyView resets only the most
        // recent one.
        captchaCountdown = SmsCodeCountdown.startSmsCountdown(getActivity().getApplicationContext(), fetchCodeView, phone);
    }

    /**
     * 点击注册,提交注册信息
     */
    private void submitRegistration() {
        // Checks run in this order: phone, password, code. Only the first failure is shown, e.g.
        // an empty phone with an empty code reports just the phone message.
        if (phoneMode) {
            String phone = accountInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }
            String password = passwordInput.getText().toString().trim();
            // The length is measured after trimming, so "  abc12 " counts as 5 characters and is
            // rejected.
            if (TextUtils.isEmpty(password) || password.length() < 6) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_mmcdbns")));
                return;
            }
            String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_yzmbnwk")));
                return;
            }
            // Phone registration sends the code with source "SJ". Both branches set isLogin to "0"
            // and both go through loginByAccount.
            UserLogin userLogin = new UserLogin();
            userLogin.setUserName(phone);
            userLogin.setUserPassword(password);
            userLogin.setMd5Password(CommonUtils.md5(password));
            userLogin.setVerifyCode(code);
            userLogin.setIsLogin("0");
            userLogin.setSource("SJ");

            ApiService.API.loginByAccount(getActivity().getApplicationContext(), userLogin, new RegisterRequest(this, userLogin));

        } else {
            String account = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            // 未输入时使用提示中的随机账号密码
            if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password) && hintsCleared == false) {
                // Only reached when both inputs are empty and the random hints are still showing.
                // If the account hint equals one of the prompt strings, both values are cleared,
                // so the check below reports an empty account.
                account = accountInput.getHint().toString().trim();
                if (account.equals(getString(getStringId("gz_fragment_register_account_qsrzh"))) || account.equals(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")))) {
                    account = "";
                    password = "";
                } else {
                    // The password hint is taken the same way and dropped if it equals the
                    // password prompt.
                    password = passwordInput.getHint().toString().trim();
                    if (password.equals(getString(getStringId("gz_login_hint_pwd")))) {
                        password = "";
                    }
                }
            }

            // Account mode requires a non-empty account that CommonUtils.containsLetter accepts,
            // and a password of at least 6 characters.
            if (TextUtils.isEmpty(account)) {
                listener.showError(getString(getStringId("gz_fragment_register_account_qsrzh")));
                return;
            } else if (!CommonUtils.containsLetter(account)) {
                listener.showError(getString(getStringId("gz_fragment_register_account_zhbxbhygzm")));
                return;
            }
            if (TextUtils.isEmpty(password) || password.length() < 6) {
                listener.showError(getString(getStringId("gz_fragment_resetpwd_mmcdbns")));
                return;
            }
            // Unlike phone mode, no verify code is set and the source is "KD".
            UserLogin userLogin = new UserLogin();
            userLogin.setUserName(account);
            userLogin.setUserPassword(password);
            userLogin.setMd5Password(CommonUtils.md5(password));
            userLogin.setIsLogin("0");
            userLogin.setSource("KD");
            ApiService.API.loginByAccount(getActivity().getApplicationContext(), userLogin, new RegisterRequest(this, userLogin));
        }
    }

    /**
     * Draws the view with id gz_gzyx_main_fl_login, or the content layout if that view is not
     * found, into a PNG named after fileName. The file goes in a subfolder of
     * FileStorage.getStorageDir. It then broadcasts a media scan and reports the result through
     * listener.showError. Returns the file path, or null when there is no activity, no view, or
     * the write fails.
     */
    private String saveCaptureImage(String fileName) {

        String filePath = null;
        if (getActivity() == null) {
            return null;
        }
        View v = getActivity().findViewById(CommonUtils.getViewId(getActivity(), "gz_gzyx_main_fl_login"));
        if (v == null) {
            v = getContentLayout();
        }
        if (v == null) {
            return filePath;
        }
        //创建对应大小的位图
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawing cache is turned on here and turned off again in the finally block, whether
        // or not the write succeeded.
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        bitmap = v.getDrawingCache();
        File originalDir = FileStorage.getStorageDir(getActivity().getApplicationContext());
        File fileDir = new File(originalDir, "示例工作室");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            File file = new File(fileDir, fileName + ".png");
            // If a file with this name exists, the stream below overwrites it.
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            Uri contentUri = Uri.fromFile(file);
            // The scan broadcast asks the media store to index the new file.
            Intent notificationIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            getActivity().sendBroadcast(notificationIntent);
            if (listener != null) {
                listener.showError("账号密码截图已保存至手机相册");
            }
            filePath = file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.showError("账号密码截图保存失败");
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            v.setDrawingCacheEnabled(false);
        }
        return filePath;
    }

    /**
     * Holds the fragment through a weak reference, so a pending request does not keep it
     * reachable. Each hook checks the reference before using the fragment.
     */
    private static class RegisterRequest extends LoginCallback {
        private WeakReference<RegisterFragment> fragmentRef;

        RegisterRequest(RegisterFragment fragment, UserLogin login) {
            super(fragment.listener, login);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onLoginSuccess(Users data) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                // The screenshot is named after the submitted user name and is saved before
                // super.onLoginSuccess runs.
                fragmentRef.get().saveCaptureImage(loginInfo.getUserName());
            }
            super.onLoginSuccess(data);
        }

        @Override
        protected void onJsonResult(JSONObject json) {
            super.onJsonResult(json);
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                RegisterFragment fragment = fragmentRef.get();
                try {
                    // getString throws JSONException when res_code is missing, and that is caught
                    // below. A value of "10" makes the fragment request a code for the current
                    // account input.
                    String resCode = json.getString("res_code");
                    if (!TextUtils.isEmpty(resCode)) {
                        if (resCode.equals("10")) {
                            fragment.requestCode();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onError(String msg) {
            super.onError(msg);
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                RegisterFragment fragment = fragmentRef.get();
                // This closing report passes null as its third value, unlike the "0" sent when the
                // submit button is clicked.
                ApiService.API.reportAdClick(fragment.getActivity().getApplicationContext(),
                        "reg_btn_confirm_reg", null);

                // Clearing the reference means any later hook on this callback skips the fragment.
                fragmentRef = null;
            }
        }
    }
}
