/*
 * Callbacks for page events; JsBridge forwards only the first five, while openApp and
 * hideLoadFragment are not dispatched by it.
 */
package com.melrolor.weblib.jsbridge;

public interface JsBridgeListener {
    void pay(String gamejson);
    void submitGameInfo(String gamejson);
    void upGameInfo(String gamejson);
    //rt 为Toast的内容
    void toast(String rt);
    //rt 为需要打开的网页地址
    void openUrl(String rt);
    //打开app
    void openApp(String rt);
    //隐藏Fragment
    void hideLoadFragment();
}
