/*
 * Makes one blocking form POST through HttpURLConnection with timeouts in milliseconds. Only a 200
 * answer is read back, whole, into memory; any other status and any exception come back as null,
 * and the connection is closed in every case.
 */
package com.elbebex.core;

import com.bluefay.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request body and answers the response body, or null when the request fails.
 */
public class WkHttp {

    public static byte[] post(String url, byte[] body, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Any other status, even another 2xx such as 204, returns null without reading the
            // body, and the finally block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read reports the end of the stream with -1.
                while ((n = in.read(buffer)) > 0) {
                    result.write(buffer, 0, n);
                }
            }
            return result.toByteArray();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
