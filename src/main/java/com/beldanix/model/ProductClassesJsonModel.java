/*
 * Wraps the root list of ProductClassModel entries that NetApiUtil.getProductClassesJsonModel
 * parses from the category reply; Jackson skips any JSON property without a matching field.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * entity model: [Root]
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductClassesJsonModel implements Serializable {

    private List<ProductClassModel> root;


    public List<ProductClassModel> getRoot() {
        return root;
    }

    public void setRoot(List<ProductClassModel> root) {
        this.root = root;
    }
}
