/*
 * Bean for a row of the order list; equals and hashCode both go through String.valueOf(orderNo),
 * so they agree and hashed collections treat rows with the same number as one.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An order in the order list; list is "name~imgUrl~price~count|…". Equal by orderNo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderModel implements Serializable {
    private String orderNo;
    private double totalPrice;
    private int orderState;
    /**
     * One string; this class does not split it.
     */
    private String list;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public int getOrderState() {
        return orderState;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null orderNo into "null", so two orders whose numbers are both
        // null are equal, and an order numbered "null" equals them too.
        return o instanceof OrderModel && String.valueOf(orderNo).equals(String.valueOf(((OrderModel) o).orderNo));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf form as equals, so equal orders hash alike.
        return String.valueOf(orderNo).hashCode();
    }
}
