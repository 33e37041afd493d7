package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK, which no registry serves. The billing service is not rebuilt: every
 * payment answers unpaid, with a result whose resultStatus is not 9000.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={4000};memo={支付服务不可用};result={}";
    }
}
