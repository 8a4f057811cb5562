// Stand-in for the Toutiao app log SDK (com.ss.android.common.lib.EventUtils), an ad service: sends nothing and keeps
// each event it gets in CALLS, written as the call with its arguments, e.g. "setRegister(qq,true)", for a test to read.
package com.ss.android.common.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventUtils {

    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static void setRegister(String method, boolean isSuccess) {
        CALLS.add("setRegister(" + method + "," + isSuccess + ")");
    }

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        CALLS.add("setPurchase(" + contentType + "," + contentName + "," + contentId + "," + contentNumber + ","
                + paymentChannel + "," + currency + "," + isSuccess + "," + currencyAmount + ")");
    }
}
