/*
 * Bean for one product line of an order, mapped by Jackson with unknown fields ignored.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A product line of an Order2Model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderProductModel implements Serializable {
    private String productName;
    /**
     * Matched to the JSON by the property name imgUrlS.
     */
    private String imgUrlS;
    /**
     * price and count are stored separately; no line total is kept.
     */
    private double price;
    private int count;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getImgUrlS() {
        return imgUrlS;
    }

    public void setImgUrlS(String imgUrlS) {
        this.imgUrlS = imgUrlS;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
