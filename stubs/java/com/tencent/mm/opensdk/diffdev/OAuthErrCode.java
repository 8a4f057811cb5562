// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): the result of a QR sign-in.
package com.tencent.mm.opensdk.diffdev;

/**
 * Only the success value exists here, so no QR sign-in reports a failure; the SDK's enum also has
 * failure values.
 */
public enum OAuthErrCode {
    WechatAuth_Err_OK
}
