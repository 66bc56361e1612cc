// Stand-in for the bluefay framework's HTTP helper (com.bluefay.core.HttpUtils): gets a URL, posts a form, or a
// file with the form's fields as a multipart request, and answers the response body, or null on any failure.
// Requests to the map web service's host go to the address of the setting "wifimaster.mapservice" (its
// stand-in on this machine) instead.
package com.bluefay.core;

import com.bluefay.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class HttpUtils {

    private static final int TIMEOUT = 30 * 1000;
    private static final String MAP_SERVICE = "https://restapi.amap.com";

    public static String get(String url) {
        if (url.startsWith(MAP_SERVICE)) {
            url = System.getProperty("wifimaster.mapservice", "http://127.0.0.1:18081") + url.substring(MAP_SERVICE.length());
        }
        try {
            return request(url, null, null);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    public static String post(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            return request(url, "application/x-www-form-urlencoded", sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    public static String postFile(String url, Map<String, String> params, String path, String mimeType) {
        String boundary = UUID.randomUUID().toString();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            File file = new File(path);
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, body);
            }
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return request(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    private static String request(String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, result);
            }
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
