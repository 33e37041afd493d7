/*
 * Serializable wrapper around a root list of Order2Model entries; the annotation makes Jackson
 * skip JSON properties with no matching field.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Order2JsonModel implements Serializable {

    private List<Order2Model> root;


    public List<Order2Model> getRoot() {
        return root;
    }

    public void setRoot(List<Order2Model> root) {
        this.root = root;
    }
}
