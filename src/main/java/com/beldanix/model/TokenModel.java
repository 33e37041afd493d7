/*
 * Bean holding the one token string; Jackson ignores the answer's other fields.
 */
package com.beldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * root[0] of the login and registration answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenModel implements Serializable {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
