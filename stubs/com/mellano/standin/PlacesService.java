/*
 * Stand-in for the CityGrid places API (GET <base>/content/places/v2/search/latlon?what=&lat=&lon=
 * &rpp=&format=json and /search/where?what=&where=&rpp=&format=json), answered on 127.0.0.1 from
 * places.txt in the folder named by the system property "start.data", one business a line, and
 * its reviews:
 *
 *   name|kinds|lat,lon|phone|address|website|tagline|rating 0-10|hours
 *   review|name|rating 0-10|title|author|yyyy-MM-dd|text
 *
 * Example:
 *
 *   Mario's Pizza|pizza, italian restaurant|51.512,-0.131|020 7946 0101|12 Dean St, London|http://marios.example|Wood-fired pizza|8|11am-11pm
 *
 * A business is found when every word of what (a plural "s" aside) is in its name or kinds; by
 * position it must lie within 8 km (nearest first), by where its address must hold the words.
 */
package com.mellano.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesService extends WebStandin {

    static final double RADIUS = 8000;

    public PlacesService() throws IOException {
        super("places.txt");
    }

    @Override
    protected String[] answer(String path, Map<String, String> params) {
        String what = params.getOrDefault("what", "").toLowerCase(Locale.US).trim();
        String where = params.getOrDefault("where", "").toLowerCase(Locale.US).trim();
        int max = 20;
        try {
            max = Integer.parseInt(params.getOrDefault("rpp", "20"));
        } catch (NumberFormatException e) {
        }
        boolean byPosition = path.endsWith("/latlon");
        double lat = 0, lon = 0;
        if (byPosition) {
            lat = Double.parseDouble(params.getOrDefault("lat", "0"));
            lon = Double.parseDouble(params.getOrDefault("lon", "0"));
        }
        List<String[]> found = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        List<String[]> reviews = new ArrayList<>();
        synchronized (lines) {
            for (String line : lines) {
                String[] f = line.split("\\|", -1);
                if (f[0].trim().equalsIgnoreCase("review")) {
                    if (f.length >= 7) reviews.add(f);
                    continue;
                }
                if (f.length < 4 || !matches(what, f[0] + " " + f[1])) continue;
                double[] at = position(f[2]);
                double distance = 0;
                if (byPosition) {
                    if (at == null) continue;
                    distance = metres(lat, lon, at[0], at[1]);
                    if (distance > RADIUS) continue;
                } else if (!matches(where, f.length > 4 ? f[4] : "")) {
                    continue;
                }
                int i = 0;
                while (i < distances.size() && distances.get(i) <= distance) i++;
                found.add(i, f);
                distances.add(i, distance);
            }
        }
        try {
            JSONArray locations = new JSONArray();
            for (int i = 0; i < found.size() && i < max; i++) locations.put(location(found.get(i), reviews));
            JSONObject results = new JSONObject().put("total_hits", found.size()).put("locations", locations);
            return new String[] { "application/json", new JSONObject().put("results", results).toString() };
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject location(String[] f, List<String[]> reviews) throws JSONException {
        JSONObject o = new JSONObject().put("name", f[0].trim()).put("phone_number", f[3].trim());
        double[] at = position(f[2]);
        if (at != null) o.put("latitude", at[0]).put("longitude", at[1]);
        if (f.length > 4 && !f[4].trim().isEmpty()) {
            String[] parts = f[4].split(",");
            o.put("address", new JSONObject().put("street", parts[0].trim()).put("city", parts.length > 1 ? parts[1].trim() : ""));
        }
        if (f.length > 5 && !f[5].trim().isEmpty()) o.put("website", f[5].trim());
        if (f.length > 6 && !f[6].trim().isEmpty()) o.put("tagline", f[6].trim());
        if (f.length > 7 && !f[7].trim().isEmpty()) o.put("rating", Double.parseDouble(f[7].trim()));
        if (f.length > 8 && !f[8].trim().isEmpty()) o.put("business_hours", f[8].trim());
        JSONArray list = new JSONArray();
        for (String[] r : reviews) {
            if (!r[1].trim().equalsIgnoreCase(f[0].trim())) continue;
            list.put(new JSONObject().put("review_rating", Integer.parseInt(r[2].trim())).put("review_title", r[3].trim())
                    .put("review_author", r[4].trim()).put("review_date", r[5].trim()).put("review_text", r[6].trim()));
        }
        o.put("reviews", list);
        return o;
    }

    /** Every word of the query (a plural "s" aside) is in the text; an empty query matches all. */
    static boolean matches(String query, String text) {
        String words = " " + text.toLowerCase(Locale.US).replaceAll("[^a-z0-9']+", " ") + " ";
        for (String word : query.split("[^a-z0-9']+")) {
            if (word.isEmpty()) continue;
            String singular = word.endsWith("s") && word.length() > 3 ? word.substring(0, word.length() - 1) : word;
            if (!words.contains(" " + word) && !words.contains(" " + singular)) return false;
        }
        return true;
    }
}
