package com.melrolor.sdk.launch;

import com.melrolor.sdk.api.callback.GameCallback;

/**
 * 外部回调的接口
 */

public interface SdkCallback extends GameCallback {


}
