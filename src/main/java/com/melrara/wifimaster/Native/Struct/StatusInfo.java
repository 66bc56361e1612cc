/*
 * Bare holder for a success flag and a message in public fields.
 */
package com.melrara.wifimaster.Native.Struct;

public class StatusInfo {
    public boolean success;
    public String message;
}
