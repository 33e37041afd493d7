/*
 * The constructor pulls resultStatus and result out of the raw string with one regex per key; a
 * null string leaves both null.
 */
package com.beldanix.pay.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝返回的结果："resultStatus={…};result={…};memo={…}"，取出各字段的值。
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = valueOf(rawResult, "resultStatus");
        result = valueOf(rawResult, "result");
    }

    private static String valueOf(String rawResult, String key) {
        // The key must start the string or follow a semicolon, and the closing brace must end the
        // string or precede one; e.g. "resultStatus={A};result={B};memo={}" gives A and B, and
        // "result" never matches inside "resultStatus" because "=" must follow the key.
        Matcher m = Pattern.compile("(?:^|;)" + key + "=\\{(.*?)\\}(?=;|$)").matcher(rawResult);
        // Returns null when the key is missing.
        return m.find() ? m.group(1) : null;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
