/*
 * Holds a named credential value with an extra string and an enabled flag, all set once in the
 * constructor; only name and value have getters.
 */
package com.melrara.wifimaster.Native.Struct;

public class CredentialInfo {
    private String name;
    private String value;
    private String extra;
    private boolean enabled;

    public CredentialInfo(String name, String value, String extra, boolean enabled) {
        this.name = name;
        this.value = value;
        this.extra = extra;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
