/*
 * Stand-in for Facebook's servers (the old REST API the app's ApiClient calls): a small HTTP
 * server on 127.0.0.1 that answers "POST <base>/method/<name>" with a form (format=json,
 * access_token and the method's fields):
 *
 *   fql.query          query=<FQL>                    the rows, a JSON array (see Fql)
 *   stream.publish     message=..., [target_id=uid]   a new post by me, on target_id's wall; its id
 *   stream.addLike     post_id=<post or comment id>   I like it; true
 *   stream.addComment  post_id=..., comment=...       a new comment by me on the post; its id
 *
 * A request without an access token, or a failing one, is answered with an error object
 * {"error_code":..., "error_msg":...}. The data comes from facebook.txt in the folder named by the
 * system property "start.data" (and from add()), one record a line, "kind|key=value|key=value...":
 *
 *   me|uid=100|name=Ann Lee|sex=female
 *   friend|uid=101|name=Bob Smith|sex=male|birthday_date=today|email=bob@example.com|current_location=Boston
 *   group|gid=201|name=Hill Walkers|description=Walks at the weekend
 *   page|page_id=301|name=Joe's Pizza|type=RESTAURANT|page_url=http://www.facebook.com/joespizza
 *   post|post_id=101_1|actor_id=101|message=Made it to the top!|minutes=10
 *   comment|post_id=101_1|fromid=100|text=Well done|minutes=5
 *   photo|object_id=401|src_big=http://example.com/401.jpg
 *
 * Users take any field of Facebook's user table (first_name and last_name come from name when not
 * given; birthday_date "today" or "tomorrow" becomes that day's MM/dd); a post's "minutes" says how
 * long ago it was written (created_time, updated_time in seconds since 1970 otherwise), its wall is
 * target_id (source_id: the wall's owner, the actor when none); a value starting with { or [ is
 * JSON. Blank lines and lines starting with "#" are skipped. What the app posts, likes and
 * comments is kept in the tables, and in activity() as lines for the start to show.
 */
package com.mellano.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookServer implements Fql.Tables {

    /** The server the start runs, or null. */
    public static FacebookServer current;

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final List<String> activity = new ArrayList<>();
    private String me = "0";
    private int nextId = 1;
    private HttpServer http;

    public FacebookServer() {
        for (String name : new String[] { "user", "friend", "group", "group_member", "page", "page_fan", "stream",
                "stream_filter", "comment", "photo" })
            tables.put(name, new ArrayList<>());
    }

    /** The file of the folder named by "start.data", or null when the property is not set. */
    public static File startFile() {
        String dir = System.getProperty("start.data");
        return dir == null ? null : new File(dir, "facebook.txt");
    }

    /** Reads the records of the file, when there is one. */
    public FacebookServer load(File file) throws IOException {
        if (file == null || !file.exists()) return this;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) add(line);
        }
        return this;
    }

    /** Adds one record ("kind|key=value|..."). */
    public synchronized FacebookServer add(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return this;
        String[] parts = line.split("\\|");
        String kind = parts[0].trim().toLowerCase(Locale.US);
        JSONObject row = new JSONObject();
        try {
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq < 0) throw new IllegalArgumentException("facebook.txt: no key=value in '" + parts[i] + "' of " + line);
                String key = parts[i].substring(0, eq).trim(), value = parts[i].substring(eq + 1).trim();
                Object v = value;
                if (value.startsWith("{")) v = new JSONObject(value);
                else if (value.startsWith("[")) v = new JSONArray(value);
                row.put(key, v);
            }
            switch (kind) {
            case "me":
            case "friend":
                addUser(kind, row);
                break;
            case "group":
                table("group").add(row);
                table("group_member").add(new JSONObject().put("uid", me).put("gid", row.optString("gid")));
                break;
            case "page":
                table("page").add(row);
                table("page_fan").add(new JSONObject().put("uid", me).put("page_id", row.optString("page_id")));
                break;
            case "post":
                addPost(row);
                break;
            case "comment":
                addComment(row);
                break;
            case "photo":
                table("photo").add(row);
                break;
            default:
                throw new IllegalArgumentException("facebook.txt: unknown record " + kind);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("facebook.txt: " + e.getMessage() + " in " + line);
        }
        return this;
    }

    private void addUser(String kind, JSONObject row) throws JSONException {
        String name = row.optString("name");
        if (!row.has("first_name")) row.put("first_name", name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name);
        if (!row.has("last_name")) row.put("last_name", name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : "");
        String birthday = row.optString("birthday_date");
        if (birthday.equals("today") || birthday.equals("tomorrow")) {
            Calendar day = Calendar.getInstance();
            if (birthday.equals("tomorrow")) day.add(Calendar.DAY_OF_MONTH, 1);
            row.put("birthday_date", new SimpleDateFormat("MM/dd", Locale.US).format(day.getTime()));
        }
        String uid = row.optString("uid");
        if (!row.has("profile_url")) row.put("profile_url", "http://www.facebook.com/profile.php?id=" + uid);
        table("user").add(row);
        if (kind.equals("me")) {
            me = uid;
            for (String t : new String[] { "group_member", "page_fan", "friend" })
                for (JSONObject r : table(t)) r.put(t.equals("friend") ? "uid1" : "uid", me);
            table("stream_filter").clear();
            table("stream_filter").add(new JSONObject().put("uid", me).put("type", "newsfeed").put("filter_key", "nf"));
        } else {
            table("friend").add(new JSONObject().put("uid1", me).put("uid2", uid));
        }
    }

    private long seconds(JSONObject row, String key) {
        if (row.has(key)) return row.optLong(key);
        return System.currentTimeMillis() / 1000 - 60L * row.optLong("minutes", 0);
    }

    private JSONObject addPost(JSONObject row) throws JSONException {
        String actor = row.optString("actor_id", me);
        if (!row.has("post_id")) row.put("post_id", actor + "_" + (nextId++));
        String target = row.optString("target_id");
        row.put("actor_id", actor);
        row.put("target_id", target);
        if (!row.has("source_id")) row.put("source_id", target.isEmpty() ? actor : target);
        long created = seconds(row, "created_time");
        row.put("created_time", created);
        if (!row.has("updated_time")) row.put("updated_time", created);
        row.remove("minutes");
        if (!row.has("message")) row.put("message", "");
        if (!row.has("description")) row.put("description", "");
        if (!row.has("type")) row.put("type", target.isEmpty() || target.equals(actor) ? 46 : 56);
        if (!row.has("permalink")) row.put("permalink", "http://www.facebook.com/" + row.getString("post_id").replace('_', '/'));
        row.put("filter_key", "nf");
        row.put("is_hidden", 0);
        row.put("comments", new JSONObject().put("count", 0).put("can_post", true).put("comment_list", new JSONArray()));
        row.put("likes", new JSONObject().put("count", row.optInt("likes", 0)).put("user_likes", 0).put("can_like", true)
                .put("friends", new JSONArray()));
        table("stream").add(row);
        return row;
    }

    private JSONObject addComment(JSONObject row) throws JSONException {
        String postId = row.optString("post_id");
        JSONObject post = find("stream", "post_id", postId);
        if (post == null) throw new IllegalArgumentException("no post " + postId);
        if (!row.has("id")) row.put("id", postId + "_" + (nextId++));
        String from = row.optString("fromid", me);
        row.put("fromid", from);
        JSONObject user = find("user", "uid", from);
        row.put("username", user == null ? "" : user.optString("name"));
        row.put("time", seconds(row, "time"));
        row.remove("minutes");
        if (!row.has("likes")) row.put("likes", 0);
        row.put("is_private", 0);
        if (!row.has("text")) row.put("text", "");
        table("comment").add(row);
        JSONObject comments = post.getJSONObject("comments");
        comments.getJSONArray("comment_list").put(row);
        comments.put("count", comments.getJSONArray("comment_list").length());
        post.put("updated_time", Math.max(post.optLong("updated_time"), row.getLong("time")));
        return row;
    }

    private JSONObject find(String table, String key, String value) {
        for (JSONObject row : table(table)) if (row.optString(key).equals(value)) return row;
        return null;
    }

    @Override
    public List<JSONObject> table(String name) {
        return tables.get(name);
    }

    @Override
    public String me() {
        return me;
    }

    /** What the app posted, liked and commented, one line each, oldest first. */
    public synchronized List<String> activity() {
        return new ArrayList<>(activity);
    }

    // ------------------------------------------------------------------ the REST methods

    /** Answers one method call with the form's fields; the answer is JSON text. */
    public synchronized String call(String method, Map<String, String> form) {
        try {
            String token = form.get("access_token");
            if (token == null || token.isEmpty())
                return error(190, "Error validating access token: no access token given");
            switch (method) {
            case "fql.query":
                return new Fql(this).run(form.getOrDefault("query", "")).toString();
            case "stream.publish": {
                String target = form.getOrDefault("target_id", "");
                if (!target.isEmpty() && !target.equals(me) && find("user", "uid", target) == null)
                    return error(100, "Invalid parameter: no user " + target);
                JSONObject post = addPost(new JSONObject().put("actor_id", me).put("target_id", target)
                        .put("message", form.getOrDefault("message", "")));
                activity.add("post " + post.getString("post_id") + (target.isEmpty() ? "" : " on " + target + "'s wall") + ": "
                        + post.getString("message"));
                return JSONObject.quote(post.getString("post_id"));
            }
            case "stream.addLike": {
                String id = form.getOrDefault("post_id", "");
                JSONObject post = find("stream", "post_id", id);
                JSONObject comment = find("comment", "id", id);
                if (post != null) {
                    JSONObject likes = post.getJSONObject("likes");
                    if (likes.optInt("user_likes") == 0)
                        likes.put("count", likes.optInt("count") + 1).put("user_likes", 1);
                } else if (comment != null) {
                    comment.put("likes", comment.optInt("likes") + 1).put("user_likes", true);
                } else {
                    return error(100, "Invalid parameter: no post or comment " + id);
                }
                activity.add("like " + id);
                return "true";
            }
            case "stream.addComment": {
                String id = form.getOrDefault("post_id", "");
                if (find("stream", "post_id", id) == null) return error(100, "Invalid parameter: no post " + id);
                JSONObject comment = addComment(new JSONObject().put("post_id", id).put("fromid", me)
                        .put("text", form.getOrDefault("comment", "")));
                activity.add("comment on " + id + ": " + comment.getString("text"));
                return JSONObject.quote(comment.getString("id"));
            }
            default:
                return error(3, "Unknown method " + method);
            }
        } catch (IllegalArgumentException e) {
            return error(601, "Parser error: " + e.getMessage());
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error_msg", message).toString();
        } catch (JSONException e) {
            return "{\"error_code\":1}";
        }
    }

    // ------------------------------------------------------------------ HTTP

    /** Starts listening on a free loopback port. */
    public FacebookServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/method/", this::handle);
        http.start();
        current = this;
        return this;
    }

    /** The base address to put in the app's FacebookApiUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (current == this) current = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) body.write(chunk, 0, n);
        String text = (query == null ? "" : query + "&") + body.toString("UTF-8");
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        byte[] answer = call(method, form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
