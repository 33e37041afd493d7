/*
 * Bean for a product, mapped by Jackson. Identity is the int id alone: equals compares ids and
 * hashCode returns the id, so two objects with different names or prices but one id count as the
 * same product.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A product; two models are equal when their ids are, so lists skip repeats.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductModel implements Serializable {
    /**
     * An id missing from the JSON stays 0, so all such products equal each other.
     */
    private int id;
    private String productName;
    private String imgUrl;
    private double price;
    /**
     * ProductListAdapter does not read stock; it shows name, price and image.
     */
    private int stock;
    private String productUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Only another ProductModel can be equal, since instanceof gives false for null and other
        // types; ProductListAdapter.addItem uses this to skip a product already listed.
        return o instanceof ProductModel && ((ProductModel) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which keeps it consistent with equals.
        return id;
    }
}
