// Stand-in for the QQ connect SDK (com.tencent.tauth): an error answer and its message.
package com.tencent.tauth;

public class UiError {

    public String errorMessage;

    public UiError(String message) {
        this.errorMessage = message;
    }
}
