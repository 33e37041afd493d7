/*
 * Bean for an error answer's code and message; Jackson ignores any further fields.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An error answer: the code and message of error_response[0].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorModel implements Serializable {
    /**
     * An int, so a missing code reads as 0.
     */
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
