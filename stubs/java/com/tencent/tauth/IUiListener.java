// Stand-in for the QQ connect SDK (com.tencent.tauth): receives the answer of a QQ sign-in, profile or share.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
