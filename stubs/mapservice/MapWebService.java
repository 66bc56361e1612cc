// Stand-in for the map web service (geocode, reverse geocode and place search, the REST calls of the app's
// amap client), a small HTTP server on this machine at the address of the setting "wifimaster.mapservice",
// where com.bluefay.core.HttpUtils sends the service's requests. It answers from the places in
// stubs/mapservice/places.txt by what each request carries: an address (geocode), a "longitude,latitude"
// location (reverse geocode; place search around it) or a city (place search in it), keywords and paging. A
// request that carries none of what it needs gets the service's error answer (INVALID_PARAMS). Tests and the
// start runner call start()/stop(); requests() lists what it was asked.
package mapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapWebService {

    private static final String DATA = "stubs/mapservice/places.txt";

    private static HttpServer server;
    private static List<Place> places;
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    private static final class Place {
        String province, city, district, name, address;
        double lng, lat;
        double distance = -1;

        String region() {
            return province + (city.equals(province) ? "" : city) + district;
        }
    }

    /** starts the server (once) on the port of the setting "wifimaster.mapservice" */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 6) {
                continue;
            }
            Place p = new Place();
            p.province = f[0];
            p.city = f[1];
            p.district = f[2];
            p.name = f[3];
            p.address = f[4];
            p.lng = Double.parseDouble(f[5].split(",")[0]);
            p.lat = Double.parseDouble(f[5].split(",")[1]);
            places.add(p);
        }
        URI uri = URI.create(System.getProperty("wifimaster.mapservice", "http://127.0.0.1:18081"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", MapWebService::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        requests.clear();
    }

    /** the requests handled so far, oldest first, as "path?query" with the query decoded */
    public static List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            requests.add(path + "?" + exchange.getRequestURI().getQuery());
            // Any key that is not empty passes, whereas the real service rejects a key it did not
            // issue.
            if (q.get("key").isEmpty()) {
                answer = error("INVALID_USER_KEY", 10001);
            } else if (path.equals("/v3/geocode/geo")) {
                answer = geocode(q.get("address"));
            } else if (path.equals("/v3/geocode/regeo")) {
                answer = regeocode(location(q.get("location")));
            } else if (path.equals("/v3/place/around")) {
                answer = around(q);
            } else {
                answer = error("UNKNOWN_API", 20003);
            }
        } catch (Exception e) {
            answer = error("UNKNOWN_ERROR", 20000);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // the place that names most of the address: its own address or name counts most, then district, city, province
    private static JSONObject geocode(String address) throws Exception {
        // The city parameter and batch requests are ignored, so at most one geocode comes back,
        // where the real geocoder can narrow by city and answer several addresses joined by "|".
        if (address.isEmpty()) {
            return error("INVALID_PARAMS", 20000);
        }
        Place best = null;
        int bestScore = 0;
        boolean bestOwn = false;
        for (Place p : places) {
            boolean own = !p.name.isEmpty() && (address.contains(p.address) || address.contains(p.name));
            int score = (address.contains(p.province) ? 1 : 0) + (address.contains(p.city) ? 2 : 0)
                    + (address.contains(p.district) ? 4 : 0) + (own ? 8 : 0);
            if (score > bestScore) {
                best = p;
                bestScore = score;
                bestOwn = own;
            }
        }
        JSONArray geocodes = new JSONArray();
        if (best != null) {
            geocodes.put(new JSONObject()
                    .put("formatted_address", best.region() + (bestOwn ? best.address : ""))
                    .put("province", best.province).put("city", best.city).put("district", best.district)
                    .put("township", new JSONArray()).put("location", best.lng + "," + best.lat)
                    .put("level", bestOwn ? "兴趣点" : "区县"));
        }
        return ok(geocodes.length()).put("geocodes", geocodes);
    }

    private static JSONObject regeocode(double[] location) throws Exception {
        if (location == null) {
            return error("INVALID_PARAMS", 20000);
        }
        Place nearest = null;
        for (Place p : places) {
            p.distance = distance(location, p);
            if (nearest == null || p.distance < nearest.distance) {
                nearest = p;
            }
        }
        JSONObject component = new JSONObject().put("province", nearest.province).put("city", nearest.city)
                .put("district", nearest.district).put("township", new JSONArray());
        // Only the base answer is given: the pois, roads and aois that the real service adds when
        // asked for extensions=all never appear here.
        return ok(1).put("regeocode", new JSONObject()
                .put("formatted_address", nearest.region() + nearest.address).put("addressComponent", component));
    }

    // places with a name, around the location (within the radius) or in the city, that hold one of the keywords
    private static JSONObject around(Map<String, String> q) throws Exception {
        double[] location = location(q.get("location"));
        String city = q.get("city");
        // A city alone is accepted here and searched without distances, whereas the real around
        // search requires a location.
        if (location == null && city.isEmpty()) {
            return error("INVALID_PARAMS", 20000);
        }
        double radius = q.get("radius").isEmpty() ? 5000 : Double.parseDouble(q.get("radius"));
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            p.distance = location == null ? -1 : distance(location, p);
            if (p.name.isEmpty() || (!city.isEmpty() && !(p.province + p.city + p.district).contains(city))
                    || (location != null && p.distance > radius) || !hasKeyword(p, q.get("keywords"))) {
                continue;
            }
            found.add(p);
        }
        if (location != null) {
            found.sort(Comparator.comparingDouble(p -> p.distance));
        }
        int page = q.get("page").isEmpty() ? 1 : Integer.parseInt(q.get("page"));
        int offset = q.get("offset").isEmpty() ? 20 : Integer.parseInt(q.get("offset"));
        JSONArray pois = new JSONArray();
        for (int i = (page - 1) * offset; i < Math.min(found.size(), page * offset); i++) {
            Place p = found.get(i);
            pois.put(new JSONObject().put("name", p.name).put("location", p.lng + "," + p.lat)
                    .put("pname", p.province).put("cityname", p.city).put("adname", p.district)
                    .put("address", p.address).put("distance", p.distance < 0 ? "" : String.valueOf(Math.round(p.distance))));
        }
        return ok(found.size()).put("pois", pois);
    }

    private static boolean hasKeyword(Place p, String keywords) {
        if (keywords.isEmpty()) {
            return true;
        }
        // Each keyword counts only as a plain substring of the name or address; the real search
        // also finds related and fuzzy matches and ranks them.
        for (String keyword : keywords.split("\\|")) {
            if (!keyword.isEmpty() && (p.name.contains(keyword) || p.address.contains(keyword))) {
                return true;
            }
        }
        return false;
    }

    // "longitude,latitude", or null when the request carries none
    private static double[] location(String value) {
        String[] parts = value.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // metres between a "longitude,latitude" pair and a place (haversine)
    private static double distance(double[] location, Place p) {
        double dLat = Math.toRadians(p.lat - location[1]);
        double dLng = Math.toRadians(p.lng - location[0]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(location[1]))
                * Math.cos(Math.toRadians(p.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject ok(int count) throws Exception {
        return new JSONObject().put("status", "1").put("info", "OK").put("infocode", "10000").put("count", String.valueOf(count));
    }

    private static JSONObject error(String info, int infocode) {
        try {
            return new JSONObject().put("status", "0").put("info", info).put("infocode", String.valueOf(infocode));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // the query's parameters; one it lacks reads as ""
    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String value = super.get(key);
                return value == null ? "" : value;
            }
        };
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
