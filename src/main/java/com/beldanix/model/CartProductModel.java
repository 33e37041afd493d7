/*
 * Plain bean without Jackson annotations; ProductItemsAdapter reads its name, number, price and
 * image URL to draw an order line.
 */
package com.beldanix.model;

import java.io.Serializable;

/**
 * One cart row, kept in KJDB by CartDb.
 */
public class CartProductModel implements Serializable {
    /**
     * No equals override, so two rows with the same pid are still distinct objects to a list.
     */
    private int pid;
    private String productName;
    private String imageUrl;
    private int number;
    /**
     * The unit price, which ProductItemsAdapter shows per line.
     */
    private double price;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
