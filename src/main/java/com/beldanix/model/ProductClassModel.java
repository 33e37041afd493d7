/*
 * Bean for a product class mapped by Jackson; list nests further ProductClassModel objects, so the
 * tree can be as deep as the JSON.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * A product class from GetAllProductsClass; list holds its sub-classes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductClassModel implements Serializable {
    /**
     * ProductClassFragment does not read id; it goes by title.
     */
    private int id;
    private String title;
    /**
     * null when the JSON has no list; ProductClassFragment then shows only the class's header.
     */
    private List<ProductClassModel> list;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ProductClassModel> getList() {
        return list;
    }

    public void setList(List<ProductClassModel> list) {
        this.list = list;
    }
}
