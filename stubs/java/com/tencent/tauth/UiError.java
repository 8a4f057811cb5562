// Stand-in for the QQ connect SDK (com.tencent.tauth): an error answer; b is the message (the name the code reads).
package com.tencent.tauth;

public class UiError {

    public String b;

    public UiError(String message) {
        this.b = message;
    }
}
