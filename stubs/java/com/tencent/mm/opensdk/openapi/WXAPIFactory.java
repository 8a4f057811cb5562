// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk) and the WeChat app behind it, with no network.
// WeChat counts as not installed unless a test calls setInstalled(true); then a sent request is answered the way
// WeChat answers: it starts <app package>.wxapi.WXEntryActivity (WXPayEntryActivity for pay) with the answer in the
// extras, and handleIntent hands it to the handler's onResp. A sign-in answers with an auth code; pay answers
// "cancelled by the user" unless a test calls setPaid(true). Auth codes are new each time (WeChat takes each once).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {

    private static final String EXTRA_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";

    private static boolean installed;
    private static boolean paid;
    private static int codes;

    private WXAPIFactory() {
    }

    /** Test hook: whether the WeChat app counts as installed (default false). */
    public static void setInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    /** Test hook: whether a WeChat pay answers paid (default false: the user cancelled). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return installed;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!installed || req == null) {
                    return false;
                }
                int type = req.getType();
                Intent answer = new Intent();
                String pkg = appContext.getPackageName();
                answer.setClassName(pkg, pkg + (type == ConstantsAPI.COMMAND_PAY_BY_WX
                        ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity"));
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                answer.putExtra(EXTRA_TYPE, type);
                if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    answer.putExtra(EXTRA_ERR_CODE, paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
                } else {
                    // Shares and sign-ins always answer ERR_OK here, so a refused share cannot be
                    // produced.
                    answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                }
                if (req instanceof SendAuth.Req) {
                    answer.putExtra(EXTRA_AUTH_CODE, "wxcode" + System.currentTimeMillis() + "_" + (++codes));
                }
                appContext.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
                    return false;
                }
                final int type = intent.getIntExtra(EXTRA_TYPE, 0);
                BaseResp resp;
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
                    resp = auth;
                } else if (type == 2) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    // A pay answer arrives as a bare BaseResp here, while the SDK hands a PayResp,
                    // so a cast to PayResp fails with this stub.
                    resp = new BaseResp() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
