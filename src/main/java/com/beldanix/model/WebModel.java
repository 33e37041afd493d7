package com.beldanix.model;

import java.io.Serializable;

/**
 * A page to show: its title, its url and the layout type.
 */
public class WebModel implements Serializable {
    private String title;
    private String url;
    private int bujuType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBujuType() {
        return bujuType;
    }

    public void setBujuType(int bujuType) {
        this.bujuType = bujuType;
    }
}
