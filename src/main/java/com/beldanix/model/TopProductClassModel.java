package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One top tab of the home screen, kept in KJDB in the order it was saved.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopProductClassModel implements Serializable {
    private String title;
    private int classId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }
}
