// Stand-in for the app's back end (the URLs in AppConstants), a small HTTP server on this machine at the port of
// AppConstants.SERVER_URL. It checks each request's signature with the app's keys (WkServer), stores uploaded
// images (multipart) and files (FileUpload protobuf) and serves them at the URL it answers, records hotspot and
// shop shares and answers from what they carry, and deletes the account of the account-deletion request (pid
// "01800305"). A JSON request whose pid it can't route gets the error envelope the app reads. It holds no data
// of its own. Tests and the start runner call start()/stop() and read requests().
package backend;

import com.elbebex.core.WkServer;
import com.elbebex.task.protobuf.HotSpotShareRequestOuterClass.HotSpotShareRequest;
import com.elbebex.task.protobuf.HotSpotShareResponseOuterClass.HotSpotShareResponse;
import com.melrara.wifimaster.Ad.Config;
import com.melrara.wifimaster.Base.AppConstants;
import com.server.proto.core.common.response.ResponseProto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wk.file.upload.proto.FileUploadRequestOuterClass.FileUploadRequest;
import com.wk.file.upload.proto.FileUploadResponseOuterClass.FileUploadResponse;
import com.wk.shop.share.api.core.model.proto.ShopShareRequestOuterClass.ShopShareRequest;
import com.wk.shop.share.api.core.model.proto.ShopShareResponseOuterClass.ShopShareResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    /** the account-deletion request's pid (AccountSafeDeleteActivity) */
    public static final String PID_DELETE_ACCOUNT = "01800305";

    /** one request the server handled: its path, pid and what it carried (decrypted) or answered */
    public static final class Request {
        public final String path;
        public final String pid;
        public final Map<String, String> fields;

        Request(String path, String pid, Map<String, String> fields) {
            this.path = path;
            this.pid = pid;
            this.fields = fields;
        }
    }

    private static HttpServer server;
    private static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final List<String> deletedAccounts = new CopyOnWriteArrayList<>();
    private static final Map<String, Queue<String>> given = new ConcurrentHashMap<>();

    /** starts the server (once) on the port of AppConstants.SERVER_URL */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(AppConstants.SERVER_URL);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    /** stops the server and forgets what it recorded and stored */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        requests.clear();
        files.clear();
        deletedAccounts.clear();
        given.clear();
    }

    /**
     * a test's own answers to the next JSON requests to url that the stand-in can't route (their pids are blank), in
     * the order asked; once they are used up, those requests get the error envelope again
     */
    public static void answerNext(String url, String... answers) {
        given.computeIfAbsent(path(url), p -> new ConcurrentLinkedQueue<>()).addAll(Arrays.asList(answers));
    }

    /** every request handled so far, oldest first */
    public static List<Request> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** the users (uhid) whose accounts were deleted */
    public static List<String> deletedAccounts() {
        return Collections.unmodifiableList(new ArrayList<>(deletedAccounts));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = URI.create(AppConstants.SERVER_URL).getPath();
            String route = path.startsWith(base) ? path.substring(base.length()) : path;
            byte[] body = readAll(exchange.getRequestBody());
            if (route.startsWith("/files/") && files.containsKey(route.substring(7))) {
                send(exchange, 200, "application/octet-stream", files.get(route.substring(7)));
            } else if (path.equals(path(AppConstants.API_URL)) || path.equals(path(AppConstants.SHOP_API_URL))) {
                sendJson(exchange, api(path, parseForm(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals(path(Config.uploadPath))) {
                sendJson(exchange, adUpload(path, exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestHeaders().getFirst("Cookie"), body));
            } else if (path.equals(path(AppConstants.IMAGE_UPLOAD_URL))) {
                sendJson(exchange, uploadImage(path, exchange.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (path.equals(path(AppConstants.FILE_UPLOAD_URL)) || path.equals(path(AppConstants.SHOP_SHARE_URL))
                    || path.equals(path(AppConstants.HOTSPOT_SHARE_URL))) {
                send(exchange, 200, "application/x-www-form-urlencoded", protobuf(path, body));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // JSON requests: signed form fields; only the account deletion carries a pid that can be routed
    private static String api(String path, Map<String, String> params) throws Exception {
        String pid = params.get("pid");
        Map<String, String> fields = new LinkedHashMap<>(params);
        if (!signed(params)) {
            requests.add(new Request(path, pid, fields));
            return error("-2", "签名错误");
        }
        String ed = params.get(WkServer.ENCRYPTED_KEY);
        if (ed != null) {
            String json = URLDecoder.decode(new String(decrypt(ed), StandardCharsets.UTF_8), "UTF-8");
            fields.put(WkServer.ENCRYPTED_KEY, json);
        }
        requests.add(new Request(path, pid, fields));
        if (PID_DELETE_ACCOUNT.equals(pid) && path.equals(path(AppConstants.API_URL))) {
            String uhid = jsonString(fields.get(WkServer.ENCRYPTED_KEY), "uhid");
            if (uhid.isEmpty()) {
                return "{\"retCd\":\"-1\",\"success\":false,\"failType\":1,\"retMsg\":\"用户不存在\"}";
            }
            deletedAccounts.add(uhid);
            return "{\"retCd\":\"0\",\"success\":true}";
        }
        Queue<String> answers = given.get(path);
        String answer = answers == null ? null : answers.poll();
        return answer != null ? answer : error("-1", "无法识别的请求");
    }

    // multipart: the signed form fields and the image, which is stored and served at the answered URL
    private static String uploadImage(String path, String contentType, byte[] body) throws Exception {
        String boundary = contentType == null ? "" : contentType.replaceAll(".*boundary=", "");
        Map<String, String> params = new TreeMap<>();
        byte[] content = null;
        String fileName = "";
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(new String(marker, StandardCharsets.ISO_8859_1))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        Map<String, String> fields = new LinkedHashMap<>(params);
        fields.put("fileName", fileName);
        requests.add(new Request(path, params.get("pid"), fields));
        if (!signed(params)) {
            return error("-2", "签名错误");
        }
        if (content == null || content.length == 0) {
            return error("-1", "没有图片");
        }
        String url = store(fileName, content);
        fields.put("url", url);
        return "{\"retCd\":\"0\",\"url\":\"" + url + "\"}";
    }

    // the ad console's picture (multipart field "file", the console's cookie instead of a signature): stored and
    // served at the URL answered in the console's form {success, result}
    private static String adUpload(String path, String contentType, String cookie, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("cookie", String.valueOf(cookie));
        requests.add(new Request(path, null, fields));
        for (String part : text.split(Pattern.quote("--" + String.valueOf(contentType).replaceAll(".*boundary=", "")))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("filename=\"") && part.endsWith("\r\n")) {
                fields.put("fileName", part.substring(0, headerEnd).replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                String url = store(fields.get("fileName"),
                        part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                fields.put("url", url);
                return "{\"success\":true,\"result\":\"" + url + "\"}";
            }
        }
        return "{\"success\":false,\"result\":\"\"}";
    }

    // protobuf requests: a signed form carrying the encrypted message; the answer is the same kind of form
    private static byte[] protobuf(String path, byte[] body) throws Exception {
        Map<String, String> params = parseForm(new String(body, StandardCharsets.UTF_8));
        Map<String, String> fields = new LinkedHashMap<>();
        requests.add(new Request(path, params.get("pid"), fields));
        if (!signed(params)) {
            return answer(-1, ResponseProto.Response.newBuilder().setRetcode("-2").setRetmsg("签名错误").build().toByteArray());
        }
        byte[] message = decrypt(params.get(WkServer.ENCRYPTED_KEY));
        if (path.equals(path(AppConstants.FILE_UPLOAD_URL))) {
            FileUploadRequest request = FileUploadRequest.parseFrom(message);
            fields.put("fileName", request.getFileName());
            fields.put("category", request.getCategory());
            if (request.getContent().isEmpty()) {
                return answer(-1, ResponseProto.Response.newBuilder().setRetcode("-1").setRetmsg("没有文件").build().toByteArray());
            }
            String url = store(request.getFileName(), request.getContent().toByteArray());
            fields.put("url", url);
            return answer(0, FileUploadResponse.newBuilder().setUrl(url).build().toByteArray());
        } else if (path.equals(path(AppConstants.SHOP_SHARE_URL))) {
            ShopShareRequest request = ShopShareRequest.parseFrom(message);
            String password = request.getPassword().isEmpty() ? ""
                    : URLDecoder.decode(new String(decrypt(request.getPassword()), StandardCharsets.UTF_8), "UTF-8");
            fields.put("uhid", request.getUhid());
            fields.put("dhid", request.getDhid());
            fields.put("ssid", request.getSsid());
            fields.put("bssid", request.getBssid());
            fields.put("password", password);
            fields.put("shareType", String.valueOf(request.getShareType()));
            fields.put("hotType", request.getHotType());
            fields.put("title", request.getShareType() == 1 ? request.getPersonalTitle() : request.getShopTitle());
            fields.put("description", request.getDescription());
            fields.put("address", request.getAddress());
            fields.put("contact", request.getContact());
            fields.put("remark", request.getRemark());
            fields.put("picUrl", request.getPicUrl());
            boolean result = !request.getSsid().isEmpty() && !password.isEmpty();
            return answer(0, ShopShareResponse.newBuilder().setResult(result).build().toByteArray());
        } else {
            HotSpotShareRequest request = HotSpotShareRequest.parseFrom(message);
            fields.put("hotType", request.getHotType());
            fields.put("ssid", request.getSsid());
            fields.put("bssid", request.getBssid());
            fields.put("hotpwd", request.getHotpwd());
            fields.put("shopId", String.valueOf(request.getShopId()));
            String flag = !request.getSsid().isEmpty() && !request.getHotpwd().isEmpty() ? "1" : "0";
            return answer(0, HotSpotShareResponse.newBuilder().setFlag(flag).setShopId(request.getShopId())
                    .build().toByteArray());
        }
    }

    private static String store(String fileName, byte[] content) {
        String name = (files.size() + 1) + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, content);
        return AppConstants.SERVER_URL + "/files/" + name;
    }

    private static byte[] answer(int code, byte[] message) throws Exception {
        Map<String, String> params = new TreeMap<>();
        params.put("retcd", String.valueOf(code));
        params.put(WkServer.ENCRYPTED_KEY, hex(cipher(Cipher.ENCRYPT_MODE).doFinal(message)));
        params.put("sign", sign(params));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String error(String code, String message) {
        return "{\"" + AppConstants.RET_CODE_KEY + "\":\"" + code + "\",\"" + AppConstants.RET_MSG_KEY + "\":\""
                + message + "\"}";
    }

    // the signature: MD5 (upper-case hex) over the values in the order of their names, then the app's MD5 key
    private static boolean signed(Map<String, String> params) throws Exception {
        return WkServer.APP_ID.equals(params.get("appId")) && sign(params).equals(params.get("sign"));
    }

    private static String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("sign")) {
                sb.append(entry.getValue());
            }
        }
        sb.append(WkServer.MD5_KEY);
        return hex(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(WkServer.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(WkServer.AES_IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    private static byte[] decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String jsonString(String json, String key) {
        String marker = "\"" + key + "\":\"";
        int start = json == null ? -1 : json.indexOf(marker);
        return start < 0 ? "" : json.substring(start + marker.length(), json.indexOf('"', start + marker.length()));
    }

    private static Map<String, String> parseForm(String form) throws Exception {
        Map<String, String> params = new TreeMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String path(String url) {
        return URI.create(url).getPath();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
