/*
 * Reports null and zero-length strings as empty; whitespace-only strings are not empty.
 */
package com.melrara.wifimaster.util;

/**
 * 字符串工具类
 */

public class StringUtils {

    public static boolean isEmpty(String string) {
        if (string == null) {
            return true;
        }

        return string.length() == 0;
    }
}
