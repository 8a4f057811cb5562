package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real-name verification form. Arguments: REAL_NAME_STATUS hides the back and close buttons;
 * REAL_NAME_IS_LOGINFRAGMENT chooses between closing and locking the form after success.
 */
public class RealNameFragment extends TitleBarFragment{
    private EditText realNameAuthET, idCardAuthET;
    private Button realNameAuthBtn;

    public static RealNameFragment newInstance(boolean realNameIn,boolean realNameIsLogin) {
    	RealNameFragment fragment = new RealNameFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("REAL_NAME_STATUS", realNameIn);
        bundle.putBoolean("REAL_NAME_IS_LOGINFRAGMENT", realNameIsLogin);
    	fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContent() {
        View root = inflateLayout("gz_fragment_realname");
        realNameAuthET = root.findViewById(getViewId("gz_realname_et_realname"));
        idCardAuthET = root.findViewById(getViewId("gz_realname_et_realnum"));
        realNameAuthBtn = root.findViewById(getViewId("gz_realname_btn_tjrz"));
        return root;
    }

    @Override
    protected void onViewClick(int id) {
        if (listener == null || id != getViewId("gz_realname_btn_tjrz")) return;
        if (CommonUtils.isActivityDestroyed(getActivity())) return;
        // Both are trimmed, so a name made only of spaces fails the empty check.
        final String realName = realNameAuthET.getText().toString().trim();
        final String idCard = idCardAuthET.getText().toString().trim();
        if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(idCard)) {
            listener.showError(getString(getStringId("gz_dialog_sfxxbnwk")));
        } else {
            listener.showLoading();
            // Loading is shown before the request and hidden in onFinish, so every outcome clears
            // the loading state.
            ApiService.API.authIdCard(getActivity().getApplicationContext(), realName, idCard, "1", new JsonResponseCallback<JSONObject>() {
                @Override
                protected JSONObject parseData(JSONObject result) {
                    return result;  // 直接返回整个 JSON，不需要解析 data 字段
                }

                @Override
                protected void onSuccess(JSONObject data) {
                    // 处理成功的结果
                    if (listener != null) {
                        try {
                            // 提示成功信息
                            listener.showError(data.getString("err_msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // reloadUserInfo has the host reload the user info for the user centre; the
                        // argument then closes or locks the form.
                        listener.reloadUserInfo();
                        // 根据不同的情况更新界面
                        if (getArguments().getBoolean("REAL_NAME_IS_LOGINFRAGMENT", false)) {
                            onCloseClick();
                        } else {
                            lockVerifiedState();
                        }
                    }
                }

                @Override
                protected void onJsonResult(JSONObject result) {
                    try {
                        if (listener != null) {
                            listener.showError(result.getString("err_msg"));  // 显示错误消息
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onError(String errorMessage) {
                    // 处理网络请求失败的信息
                    if (listener != null) {
                        listener.showError(errorMessage);
                    }
                }

                @Override
                protected void onFinish() {
                    // 最后的清理工作
                    if (listener != null) {
                        listener.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_realname_title"));
        boolean isRealName = getArguments().getBoolean("REAL_NAME_STATUS", false);
        if (isRealName) {
            setBackHidden(true);
            setCloseHidden(true);
        }
        realNameAuthBtn.setOnClickListener(this);
        JSONObject data = SdkPreferences.getInstance().getAccountUserInfo(getActivity().getApplicationContext());
        if (data != null && !data.isNull("idcard_status") && !data.isNull("id_card")) {
            try {
                String status = data.getString("idcard_status");
                String idcard = data.getString("id_card");
                // Status "3" with a non-empty stored ID number is treated as already verified: the
                // stored values are shown and the form is locked. If id_name is absent, "***" is
                // shown.
                if (!TextUtils.isEmpty(status) && status.equals("3")
                        && !TextUtils.isEmpty(idcard)) {
                    String name = "***";
                    if (!data.isNull("id_name")) {
                        name = data.getString("id_name");
                    }
                    realNameAuthET.setText(name);
                    idCardAuthET.setText(idcard);
                    lockVerifiedState();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disables both fields and the submit button so verified details cannot be edited or submitted
     * again.
     */
    private void lockVerifiedState() {
        realNameAuthET.setEnabled(false);
        idCardAuthET.setEnabled(false);
        realNameAuthBtn.setEnabled(false);
        realNameAuthBtn.setText(getStringId("gz_fragment_realname_ysmrz"));
    }
}
