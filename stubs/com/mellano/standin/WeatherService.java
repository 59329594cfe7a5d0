/*
 * Stand-in for the World Weather Online weather API (GET <base>/free/v1/weather.ashx?q=<lat,lon |
 * place>&format=xml&num_of_days=N&key=...), answered on 127.0.0.1 from weather.txt in the folder
 * named by the system property "start.data", one line a place and day:
 *
 *   place|lat,lon|day|conditions|key=value key=value ...
 *
 * day is "now" (the current conditions), "today", "tomorrow", "+N" (N days on) or yyyy-MM-dd;
 * keys (metric; the imperial values are worked out): temp, low, high (C), wind (km/h), dir
 * (16-point compass), precip (mm), humidity (%), pressure (mb), visibility (km), cloud (%).
 * Example:
 *
 *   London, United Kingdom|51.51,-0.13|now|Partly cloudy|temp=12 wind=11 dir=WSW humidity=71 precip=0.0
 *   London, United Kingdom|51.51,-0.13|tomorrow|Light rain|low=6 high=11 wind=20 dir=SW precip=7.5
 *
 * A position is answered with the nearest place within 50 km, a name with the place whose name
 * (or its part before the first comma) is the name; the forecast covers today and the following
 * days, num_of_days in all, for the days the file has. No place: the service's error element.
 */
package com.mellano.standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WeatherService extends WebStandin {

    public WeatherService() throws IOException {
        super("weather.txt");
    }

    @Override
    protected String[] answer(String path, Map<String, String> params) {
        String q = params.getOrDefault("q", "").trim();
        int days = 2;
        try {
            days = Integer.parseInt(params.getOrDefault("num_of_days", "2"));
        } catch (NumberFormatException e) {
        }
        String place = null;
        String type = "City";
        String query;
        double[] at = position(q);
        List<String[]> rows = rows();
        if (at != null) {
            type = "LatLon";
            query = "Lat " + at[0] + " and Lon " + at[1];
            double best = 50000;
            for (String[] row : rows) {
                double[] p = position(row[1]);
                if (p == null) continue;
                double d = metres(at[0], at[1], p[0], p[1]);
                if (d < best) {
                    best = d;
                    place = row[0];
                }
            }
        } else {
            if (q.matches("[0-9 ]+")) type = "Zipcode";
            query = q;
            for (String[] row : rows) {
                String name = row[0].toLowerCase(Locale.US);
                String first = name.contains(",") ? name.substring(0, name.indexOf(',')).trim() : name;
                if (name.equals(q.toLowerCase(Locale.US)) || first.equals(q.toLowerCase(Locale.US).split(",")[0].trim())) {
                    place = row[0];
                    query = row[0];
                    break;
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>");
        if (place == null) {
            out.append("<error><msg>Unable to find any matching weather location to the query submitted!</msg></error></data>");
            return new String[] { "application/xml", out.toString() };
        }
        out.append("<request><type>").append(type).append("</type><query>").append(xml(query)).append("</query></request>");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String[] now = null;
        Map<String, String[]> byDate = new HashMap<>();
        for (String[] row : rows) {
            if (!row[0].equals(place)) continue;
            if (row[2].equalsIgnoreCase("now")) now = row;
            else byDate.put(date(row[2], day), row);
        }
        if (now != null) {
            Map<String, String> v = values(now[4]);
            SimpleDateFormat time = new SimpleDateFormat("hh:mm a", Locale.US);
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            out.append("<current_condition><observation_time>").append(time.format(new java.util.Date())).append("</observation_time>");
            element(out, "temp_C", v.get("temp"));
            element(out, "temp_F", fahrenheit(v.get("temp")));
            conditions(out, now[3], v);
            element(out, "humidity", v.getOrDefault("humidity", "0"));
            element(out, "visibility", v.getOrDefault("visibility", "10"));
            element(out, "pressure", v.getOrDefault("pressure", "1013"));
            element(out, "cloudcover", v.getOrDefault("cloud", "0"));
            out.append("</current_condition>");
        }
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < days; i++) {
            String date = day.format(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, 1);
            String[] row = byDate.get(date);
            if (row == null) continue;
            Map<String, String> v = values(row[4]);
            out.append("<weather><date>").append(date).append("</date>");
            element(out, "tempMaxC", v.get("high"));
            element(out, "tempMaxF", fahrenheit(v.get("high")));
            element(out, "tempMinC", v.get("low"));
            element(out, "tempMinF", fahrenheit(v.get("low")));
            element(out, "winddirection", v.getOrDefault("dir", "N"));
            conditions(out, row[3], v);
            out.append("</weather>");
        }
        out.append("</data>");
        return new String[] { "application/xml", out.toString() };
    }

    /** The elements a current or forecast block shares: code, icon, description, wind, precipitation. */
    private static void conditions(StringBuilder out, String description, Map<String, String> v) {
        element(out, "weatherCode", Integer.toString(Math.abs(description.toLowerCase(Locale.US).hashCode()) % 400));
        out.append("<weatherIconUrl><![CDATA[http://www.worldweatheronline.com/images/wsymbols01_png_64/wsymbol_")
                .append(description.toLowerCase(Locale.US).replaceAll("[^a-z]+", "_")).append(".png]]></weatherIconUrl>");
        out.append("<weatherDesc><![CDATA[").append(description).append("]]></weatherDesc>");
        String kmph = v.getOrDefault("wind", "0");
        element(out, "windspeedMiles", Long.toString(Math.round(Double.parseDouble(kmph) / 1.609344)));
        element(out, "windspeedKmph", kmph);
        element(out, "winddirDegree", Integer.toString(degrees(v.getOrDefault("dir", "N"))));
        element(out, "winddir16Point", v.getOrDefault("dir", "N"));
        element(out, "precipMM", v.getOrDefault("precip", "0.0"));
    }

    private static void element(StringBuilder out, String name, String value) {
        out.append('<').append(name).append('>').append(xml(value == null ? "" : value)).append("</").append(name).append('>');
    }

    private static String fahrenheit(String celsius) {
        if (celsius == null || celsius.isEmpty()) return "";
        return Long.toString(Math.round(Double.parseDouble(celsius) * 9 / 5 + 32));
    }

    private static int degrees(String point) {
        String[] compass = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };
        for (int i = 0; i < compass.length; i++) if (compass[i].equalsIgnoreCase(point)) return (int) (i * 22.5);
        return 0;
    }

    /** The yyyy-MM-dd of a day column: today, tomorrow, +N or a date. */
    private static String date(String text, SimpleDateFormat day) {
        Calendar c = Calendar.getInstance();
        if (text.equalsIgnoreCase("tomorrow")) c.add(Calendar.DAY_OF_MONTH, 1);
        else if (text.startsWith("+")) c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(1)));
        else if (!text.equalsIgnoreCase("today")) return text;
        return day.format(c.getTime());
    }

    private static Map<String, String> values(String text) {
        Map<String, String> out = new HashMap<>();
        for (String pair : text.trim().split("\\s+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq).toLowerCase(Locale.US), pair.substring(eq + 1));
        }
        return out;
    }

    /** The data lines as {place, lat,lon, day, conditions, values}. */
    private List<String[]> rows() {
        List<String[]> out = new ArrayList<>();
        synchronized (lines) {
            for (String line : lines) {
                String[] parts = line.split("\\|", -1);
                if (parts.length < 4) continue;
                out.add(new String[] { parts[0].trim(), parts[1].trim(), parts[2].trim(), parts[3].trim(), parts.length > 4 ? parts[4] : "" });
            }
        }
        return out;
    }
}
