/*
 * Carries a payment status string and its trade-state description; NetApiUtil.getPayStatus fills
 * one by parsing the server reply through JSONUtil and hands it to the listener.
 */
package com.beldanix.model;

import java.io.Serializable;

public class PayStatusModel implements Serializable {
    private String status;
    private String tradeStateDesc;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTradeStateDesc() {
        return tradeStateDesc;
    }

    public void setTradeStateDesc(String tradeStateDesc) {
        this.tradeStateDesc = tradeStateDesc;
    }
}
