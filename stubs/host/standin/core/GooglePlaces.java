package standin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's Maps web services that the place picker (app.location.GoogleMapProvider)
 * calls over HTTPS on maps.googleapis.com: reverse geocoding (/maps/api/geocode/json?latlng=) and
 * the Places nearby search (/maps/api/place/nearbysearch/json?location=&radius=[&keyword=]). It
 * answers from the places a test stores with {@link #addPlace} (what Google's map data holds): the
 * geocoder names the address of the nearest stored place within 100 m of the point, the nearby
 * search lists the stored places within the radius (by name, for a keyword), nearest first.
 * Carried by {@link WebServer}; the places are kept for the current core (a fresh test starts
 * with none).
 */
public final class GooglePlaces {

    public static final String HOST = "maps.googleapis.com";

    private static final double ADDRESS_RADIUS = 100;

    private static final List<double[]> positions = new ArrayList<>();
    private static final List<String[]> names = new ArrayList<>();
    private static Core owner;

    private GooglePlaces() {
    }

    /** A place of the map data: its name, its address and where it is. */
    public static synchronized void addPlace(String name, String address, double latitude, double longitude) {
        current();
        names.add(new String[]{name, address});
        positions.add(new double[]{latitude, longitude});
    }

    /** The answer (status code, JSON) to a request for that path and query. */
    static synchronized String[] handle(String path, String query) {
        current();
        String latlng = param(query, "latlng");
        String location = param(query, "location");
        try {
            if ("/maps/api/geocode/json".equals(path) && latlng != null) {
                double[] at = point(latlng);
                int nearest = -1;
                for (int i = 0; i < positions.size(); i++) {
                    double d = distance(at, positions.get(i));
                    if (d <= ADDRESS_RADIUS && (nearest < 0 || d < distance(at, positions.get(nearest)))) {
                        nearest = i;
                    }
                }
                JSONArray results = new JSONArray();
                if (nearest >= 0) {
                    results.put(new JSONObject().put("formatted_address", names.get(nearest)[1])
                            .put("geometry", geometry(positions.get(nearest))));
                }
                return answer(results);
            }
            if ("/maps/api/place/nearbysearch/json".equals(path) && location != null && param(query, "radius") != null) {
                double[] at = point(location);
                double radius = Double.parseDouble(param(query, "radius"));
                String keyword = param(query, "keyword");
                List<Integer> found = new ArrayList<>();
                for (int i = 0; i < positions.size(); i++) {
                    if (distance(at, positions.get(i)) <= radius && (keyword == null
                            || names.get(i)[0].toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))) {
                        found.add(i);
                    }
                }
                found.sort((a, b) -> Double.compare(distance(at, positions.get(a)), distance(at, positions.get(b))));
                JSONArray results = new JSONArray();
                for (int i : found) {
                    results.put(new JSONObject().put("name", names.get(i)[0]).put("vicinity", names.get(i)[1])
                            .put("geometry", geometry(positions.get(i))));
                }
                return answer(results);
            }
            return new String[]{"400", new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray()).toString()};
        } catch (JSONException | NumberFormatException e) {
            return new String[]{"400", "{\"status\":\"INVALID_REQUEST\",\"results\":[]}"};
        }
    }

    private static void current() {
        if (owner != Core.get()) {
            owner = Core.get();
            names.clear();
            positions.clear();
        }
    }

    private static String[] answer(JSONArray results) throws JSONException {
        return new String[]{"200", new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS")
                .put("results", results).toString()};
    }

    private static JSONObject geometry(double[] p) throws JSONException {
        return new JSONObject().put("location", new JSONObject().put("lat", p[0]).put("lng", p[1]));
    }

    private static double[] point(String latlng) {
        String[] parts = latlng.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Metres between two points (haversine, on a sphere of the earth's mean radius). */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
