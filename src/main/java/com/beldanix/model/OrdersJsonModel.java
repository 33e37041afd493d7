/*
 * Serializable wrapper around a root list of OrderModel entries; the annotation makes Jackson skip
 * JSON properties that have no matching field.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrdersJsonModel implements Serializable {

    private List<OrderModel> root;


    public List<OrderModel> getRoot() {
        return root;
    }

    public void setRoot(List<OrderModel> root) {
        this.root = root;
    }
}
