/*
 * Shows a WeChat QR code so a user can log in by scanning it on another device, then turns the
 * scan result into a login. initData hides the image area and calls requestQrcode, which fetches a
 * ticket through SdkManager and starts diffdev OAuth with this fragment as the OAuthListener.
 * onAuthGotQrcode decodes and shows the code. onAuthFinish exchanges the auth code for user info,
 * builds a UserLogin and hands it to ApiService.loginByAuth. Most failure paths call requestQrcode
 * again for a fresh code, and the inherited listener drives the loading and error UI throughout.
 */
package com.melrolor.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.LoginCallback;
import com.melrolor.sdk.api.ui.fragment.TitleBarFragment;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.social.LoginListener;
import com.melrolor.sdk.social.SdkManager;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WxQrcodeFragment extends TitleBarFragment implements OAuthListener {

    /**
     * Stays empty until onAuthGotQrcode supplies a bitmap.
     */
    private ImageView qrcodeImage;
    /**
     * Hidden in initData and shown only once a QR image has arrived, together with hintView.
     */
    private View containerView;
    private TextView hintView;

    public static WxQrcodeFragment newInstance() {
        return new WxQrcodeFragment();
    }

    @Override
    protected View createContent() {
        // The layout and each view id are looked up by resource name at runtime, so renaming a
        // resource breaks these lookups without a compile error.
        View view = inflateLayout("gz_fragment_wx_qrcode");
        containerView = view.findViewById(getViewId("gz_wx_qrcode_cv"));
        qrcodeImage = view.findViewById(getViewId("gz_wx_qrcode_iv"));
        hintView = view.findViewById(getViewId("gz_wx_qrcode_tv"));
        return view;
    }

    @Override
    protected void onViewClick(int id) {

    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_wxqrcode_title"));
        // Keeps the image frame and hint invisible while the ticket is requested, so no empty
        // frame appears.
        containerView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);

        requestQrcode();
    }

    private void requestQrcode() {
        // A detached fragment has no activity, and then nothing is requested and no loading
        // indicator is shown.
        if (getActivity() != null) {
            // Loading stays visible across the ticket request and is hidden only in onFailure or
            // onAuthGotQrcode.
            listener.showLoading();
            SdkManager.getInstance().getWxTicket(getActivity().getApplicationContext(), new LoginCallback() {
                @Override
                public void onSuccess(int i, String ticket) {
                    // Loading is not hidden here; passing this fragment as listener routes the QR
                    // image and the final result to the OAuthListener methods below.
                    SdkManager.getInstance().authWxDiffDev(ticket, WxQrcodeFragment.this);
                }

                @Override
                public void onFailure(int i, String msg) {
                    listener.hideLoading();
                    listener.showError(msg);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Ends the running diffdev session before the views are torn down by super.onDestroyView.
        SdkManager.getInstance().stopWxDiffDevAuth();
        super.onDestroyView();
    }

    @Override
    public void onAuthGotQrcode(String s, byte[] bytes) {
        Logger.logDebug("onAuthGotQrcode--");
        listener.hideLoading();
        // Decodes the image bytes from the callback; the whole array is used, from offset 0 to
        // bytes.length.
        Bitmap qrcodeBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        qrcodeImage.setImageBitmap(qrcodeBmp);
        containerView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onQrcodeScanned() {
        Logger.logDebug("onQrcodeScanned--");
    }

    @Override
    public void onAuthFinish(OAuthErrCode oAuthErrCode, String authCode) {

        Logger.logDebug("onAuthFinish--" + authCode + "|");

        // Any result code other than WechatAuth_Err_OK starts over with a new ticket, so the
        // screen keeps offering a fresh code.
        if (oAuthErrCode == OAuthErrCode.WechatAuth_Err_OK) {

            // With no listener, nothing further happens: no user-info fetch and no retry.
            if (listener != null) {
                listener.showLoading();
                SdkManager.getInstance().fetchWxUserInfo(authCode, new LoginListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String message) {
                        Logger.logDebug("微信扫码登录成功" + message);
                        //传递第三方用户信息

                        try {
                            // If the message is null or the fragment is detached, this only logs
                            // and no login call is made.
                            if (message != null && getActivity() != null) {
                                JSONObject json = new JSONObject(message);
                                UserLogin userLogin = new UserLogin();
                                // getString throws JSONException when a key is missing, so every
                                // one of these seven fields must be present or the catch below
                                // runs.
                                userLogin.setOpenid(json.getString("openid"));
                                userLogin.setUnionid(json.getString("unionid"));
                                userLogin.setNickname(json.getString("nickname"));
                                userLogin.setSex(json.getString("sex"));
                                userLogin.setCountry(json.getString("country"));
                                userLogin.setProvince(json.getString("province"));
                                userLogin.setHeadimgurl(json.getString("headimgurl"));
                                userLogin.setSource("WX");
                                // Loading is left on here; LoginCallback receives the
                                // listener for the rest of the flow.
                                ApiService.API.loginByAuth(getActivity().getApplicationContext(), userLogin, new com.melrolor.sdk.api.ui.fragment.LoginCallback(listener, userLogin));
                            } else {
                                Logger.logDebug("kong-----" + getActivity());
                            }
                        } catch (JSONException e) {
                            // A parse failure hides loading and requests a new QR code, so the
                            // user can scan again.
                            e.printStackTrace();
                            listener.hideLoading();
                            requestQrcode();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        listener.hideLoading();
                        Logger.logDebug("微信扫码登录失败" + msg);
                        // An empty message shows no error, but the retry below still runs.
                        if (!TextUtils.isEmpty(msg)) {
                            listener.showError(msg);
                        }
                        // requestQrcode turns loading back on while it fetches the new ticket.
                        requestQrcode();
                    }
                });
            }
        } else {
            requestQrcode();
        }
    }
}
