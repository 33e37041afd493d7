/*
 * Bean for one order as Jackson maps it, with unknown fields ignored. Besides the order number,
 * state and total it holds the receiver's name, phone and addresses, and the product lines as a
 * List of OrderProductModel.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * One order with its receiver and products, from GetUserOrderByNo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order2Model implements Serializable {
    /**
     * orderId is a number while orderNo is text; the two are separate fields.
     */
    private int orderId;
    private String orderNo;
    /**
     * A raw int from the server; no names are given to its values here.
     */
    private int orderState;
    /**
     * Kept as sent; it is not recomputed from orderProducts.
     */
    private double totalPrice;
    private String receiveName;
    private String mobilePhone;
    /**
     * destination and receiveAddress are each stored as sent.
     */
    private String destination;
    private String receiveAddress;
    /**
     * Stays null when the JSON has no orderProducts field; nothing here replaces it with an empty
     * list.
     */
    private List<OrderProductModel> orderProducts;

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public int getOrderState() {
        return orderState;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getReceiveName() {
        return receiveName;
    }

    public void setReceiveName(String receiveName) {
        this.receiveName = receiveName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getReceiveAddress() {
        return receiveAddress;
    }

    public void setReceiveAddress(String receiveAddress) {
        this.receiveAddress = receiveAddress;
    }

    /**
     * Returns the held list itself, so changes made through it change this order.
     */
    public List<OrderProductModel> getOrderProducts() {
        return orderProducts;
    }

    public void setOrderProducts(List<OrderProductModel> orderProducts) {
        this.orderProducts = orderProducts;
    }
}
