/*
 * Plain bean mapped by Jackson; fields in the JSON that this class lacks are ignored instead of
 * failing the parse.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One carousel advert from GetAdvImgs; the startup screen keeps the rows in KJDB.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvImgsModel implements Serializable {
    private String title;
    /**
     * An int, so it stays 0 when the JSON lacks it.
     */
    private int productId;
    private String imgUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
