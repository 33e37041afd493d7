package com.pgyersdk.javabean;

/**
 * Stand-in for the Pgyer update SDK's app description, which no registry serves.
 */
public class AppBean {
    private final String downloadURL;

    public AppBean(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
