/*
 * Wraps the root list of AdvImgsModel entries for the advert-image reply; Jackson skips JSON
 * properties that have no matching field.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvImgsJsonModel implements Serializable {

    private List<AdvImgsModel> root;


    public List<AdvImgsModel> getRoot() {
        return root;
    }

    public void setRoot(List<AdvImgsModel> root) {
        this.root = root;
    }
}
