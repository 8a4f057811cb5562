// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): the answer WeChat hands back through IWXAPI.handleIntent.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    /**
     * The SDK also has ERR_COMM (-1) and ERR_SENT_FAILED (-3); this stub never sends them.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;

    public abstract int getType();
}
