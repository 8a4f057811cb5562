// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), a billing service, with no network: payV2 answers
// unpaid (resultStatus 6001, cancelled by the user) unless a test calls setResult with another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile String resultStatus = "6001";
    private static volatile String result = "";

    public PayTask(Activity activity) {
    }

    /** Test hook: the answer of the next payments (default "6001" and an empty result). */
    public static void setResult(String status, String resultJson) {
        resultStatus = status;
        result = resultJson;
    }

    /**
     * The stub ignores orderInfo and answers at once, while Alipay's payV2 blocks until the
     * payment ends.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", result);
        return answer;
    }
}
