/*
 * Plain bean of five strings with getters and setters. Unlike the other response models here it is
 * not annotated to ignore unknown JSON fields.
 */
package com.beldanix.model;

import java.io.Serializable;

/**
 * The Alipay signing data of an order, from GetAliPaySigns.
 */
public class AliPrepayModel implements Serializable {
    private String it_b_pay;
    private String seller_id;
    /**
     * total_fee is kept as text, not a number, so its format is whatever the server sends.
     */
    private String total_fee;
    private String partner;
    /**
     * signedString holds the signed string exactly as received; the underscore field names follow
     * the server's naming so they map by name.
     */
    private String signedString;

    public String getIt_b_pay() {
        return it_b_pay;
    }

    public void setIt_b_pay(String it_b_pay) {
        this.it_b_pay = it_b_pay;
    }

    public String getSeller_id() {
        return seller_id;
    }

    public void setSeller_id(String seller_id) {
        this.seller_id = seller_id;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(String total_fee) {
        this.total_fee = total_fee;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getSignedString() {
        return signedString;
    }

    public void setSignedString(String signedString) {
        this.signedString = signedString;
    }
}
