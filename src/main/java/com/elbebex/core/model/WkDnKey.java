/*
 * Plain holder for three string values, ai, ak and mk, each read and written through its own
 * accessor with no checks or defaults.
 */
package com.elbebex.core.model;

public class WkDnKey {

    private String ai;

    private String ak;

    private String mk;

    public String getAk() {
        return this.ak;
    }

    public void setAk(String accessKey) {
        this.ak = accessKey;
    }

    public String getAi() {
        return ai;
    }

    public void setAi(String appId) {
        this.ai = appId;
    }

    public String getMk() {
        return mk;
    }

    public void setMk(String masterKey) {
        this.mk = masterKey;
    }
}
