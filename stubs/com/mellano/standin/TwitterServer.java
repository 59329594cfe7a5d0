/*
 * Stand-in for Twitter's REST API 1.1, its OAuth 1.0a sign-in and its streaming API, on this
 * machine (127.0.0.1, a free port; twitter4j's own system properties, twitter4j.restBaseURL,
 * twitter4j.oauth.*URL, twitter4j.streamBaseURL, ..., are pointed at it): it answers the calls twitter4j makes for the app's Twitter jobs
 * from the account, friends and tweets of twitter.txt in the folder named by the system property
 * "start.data", and keeps what the app posts in memory. One line each (blank lines and lines
 * starting with "#" are skipped):
 *
 *   me|screen name|name                                      the account the user signs in to
 *   friend|screen name|name|description|location|time zone   an account the user follows
 *   tweet|screen name|text|minutes ago                       a tweet on the home timeline
 *   signed in                                                the app signed in to the account
 *                                                            before (the start stores a token)
 *
 * OAuth: oauth/request_token, oauth/authenticate (the browser's sign-in page: it signs the user in
 * and sends the browser on to the app's callback with oauth_verifier), oauth/access_token. REST
 * (under 1.1/, only with an access token issued here): statuses/update, statuses/retweet/:id,
 * statuses/home_timeline, statuses/mentions_timeline, statuses/user_timeline, statuses/show/:id,
 * friends/ids, users/lookup, users/show, account/verify_credentials. Streaming (under stream/1.1/):
 * statuses/filter with follow=ids keeps the connection open and sends each new tweet of those
 * accounts as a line of JSON. Twitter's answers for errors: 401 bad token, 403 duplicate status,
 * status over 140 characters or already retweeted, 404 no such status or page.
 */
package com.mellano.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterServer {

    /** One account: the user's own (id 100) or a friend's (101, 102, ...). */
    public static class Account {
        public long id;
        public String screenName, name, description = "", location = "", timeZone = "";
        public boolean friend;
    }

    /** One tweet; a retweet holds the tweet it repeats. */
    public static class Tweet {
        public long id;
        public Account author;
        public String text;
        public long createdAt;
        public long inReplyTo = -1;
        public Tweet retweetOf;
        public int retweets;
    }

    private static TwitterServer current;
    private static int lastPort;

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Tweet> tweets = new ArrayList<>();
    public Account me;
    /** twitter.txt says the app was signed in before the start. */
    public boolean signedIn;
    private final List<String> news = new ArrayList<>();
    private final Map<String, String> requestTokens = new HashMap<>();   // token -> callback
    private final Map<String, String> verifiers = new HashMap<>();       // request token -> verifier
    private final Map<String, String> accessTokens = new HashMap<>();    // token -> secret
    private final List<Stream> streams = new ArrayList<>();
    private long nextAccountId = 100, nextTweetId = 1001;
    // tokens stay unique within the JVM: an app of an earlier start keeps its own
    private static int nextToken = 1;
    private HttpServer server;
    private ExecutorService threads;

    /** The running stand-in, or null. */
    public static TwitterServer current() {
        return current;
    }

    /** twitter.txt of the start's data folder, or null without one. */
    public static File startFile() {
        String dir = System.getProperty("start.data");
        if (dir == null || dir.length() == 0) return null;
        return new File(dir, "twitter.txt");
    }

    /**
     * Starts a stand-in holding the file's lines (if the file exists) and then the lines given,
     * stopping the one started before; twitter4j's system properties point at it.
     */
    public static TwitterServer start(File file, List<String> lines) throws IOException {
        if (current != null) current.stop();
        TwitterServer twitter = new TwitterServer();
        if (file != null && file.exists()) for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) twitter.add(line);
        for (String line : lines) twitter.add(line);
        if (twitter.me == null) twitter.add("me|me|Me");
        twitter.listen();
        current = twitter;
        return twitter;
    }

    /** Adds one line of twitter.txt's form. */
    public synchronized void add(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.equals("signed in")) {
            signedIn = true;
            return;
        }
        String[] f = line.split("\\|", -1);
        if (f[0].equals("me") || f[0].equals("friend")) {
            Account a = new Account();
            a.screenName = f.length > 1 ? f[1].trim().replaceFirst("^@", "") : "me";
            a.name = f.length > 2 ? f[2].trim() : a.screenName;
            if (f.length > 3) a.description = f[3].trim();
            if (f.length > 4) a.location = f[4].trim();
            if (f.length > 5) a.timeZone = f[5].trim();
            a.friend = f[0].equals("friend");
            a.id = a.friend ? ++nextAccountId : 100;
            if (!a.friend) me = a;
            accounts.put(a.screenName.toLowerCase(), a);
        } else if (f[0].equals("tweet") && f.length > 2) {
            Account author = accounts.get(f[1].trim().replaceFirst("^@", "").toLowerCase());
            if (author == null) throw new IllegalArgumentException("twitter.txt: no account " + f[1]);
            int minutes = f.length > 3 && f[3].trim().length() > 0 ? Integer.parseInt(f[3].trim()) : 1;
            tweet(author, f[2].trim(), System.currentTimeMillis() - minutes * 60000L);
        }
    }

    /** A friend tweets now: the tweet goes on the timeline and out to the open streams. */
    public Tweet tweetFrom(String screenName, String text) {
        Account author;
        synchronized (this) {
            author = accounts.get(screenName.replaceFirst("^@", "").toLowerCase());
        }
        if (author == null) throw new IllegalArgumentException("no Twitter account " + screenName);
        return tweet(author, text, System.currentTimeMillis());
    }

    private Tweet tweet(Account author, String text, long time) {
        Tweet t = new Tweet();
        synchronized (this) {
            t.id = nextTweetId++;
            t.author = author;
            t.text = text;
            t.createdAt = time;
            tweets.add(t);
        }
        for (Stream s : streamsFollowing(author.id)) s.send(t);
        return t;
    }

    /** What the app did on the stand-in since the last call ("posted ...", "retweeted ...", "signed in ..."). */
    public synchronized List<String> news() {
        List<String> out = new ArrayList<>(news);
        news.clear();
        return out;
    }

    /** How many streams are open. */
    public synchronized int streams() {
        return streams.size();
    }

    /** The tweets the user posted (retweets as "RT @name: text"), oldest first. */
    public synchronized List<String> posted() {
        List<String> out = new ArrayList<>();
        for (Tweet t : tweets) if (t.author == me) out.add(t.text);
        return out;
    }

    /** Signs the user in as the app would have earlier: an access token and secret for the settings. */
    public synchronized String[] issueAccessToken() {
        String token = me.id + "-access" + nextToken++;
        String secret = "secret" + token.hashCode();
        accessTokens.put(token, secret);
        return new String[] { token, secret };
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void listen() throws IOException {
        // The same port as the stand-in before it in this JVM where it is free: twitter4j keeps the
        // OAuth addresses of the first configuration it reads (RequestToken's sign-in page).
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", lastPort), 0);
        } catch (IOException e) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        lastPort = server.getAddress().getPort();
        threads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "twitter stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
        String base = baseUrl();
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.streamBaseURL", base + "stream/1.1/");
        System.setProperty("twitter4j.userStreamBaseURL", base + "stream/1.1/");
        System.setProperty("twitter4j.siteStreamBaseURL", base + "stream/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
    }

    public void stop() {
        synchronized (this) {
            for (Stream s : streams) s.close();
            streams.clear();
        }
        server.stop(0);
        threads.shutdownNow();
        if (current == this) current = null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = params(ex);
            Map<String, String> oauth = oauthHeader(ex.getRequestHeaders().getFirst("Authorization"));
            if (path.startsWith("/oauth/")) {
                oauthCall(ex, path.substring(7), params, oauth);
                return;
            }
            boolean stream = path.startsWith("/stream/1.1/");
            if (!stream && !path.startsWith("/1.1/")) {
                error(ex, 404, 34, "Sorry, that page does not exist");
                return;
            }
            synchronized (this) {
                // Only the token's presence in accessTokens is checked. Twitter also checks the
                // request's signature against the token secret and answers 401 when it does not
                // match.
                if (!accessTokens.containsKey(oauth.get("oauth_token"))) {
                    error(ex, 401, 89, "Invalid or expired token");
                    return;
                }
            }
            String call = path.substring(stream ? 12 : 5).replaceFirst("\\.json$", "");
            if (stream) {
                if (call.equals("statuses/filter")) openStream(ex, params);
                else error(ex, 404, 34, "Sorry, that page does not exist");
                return;
            }
            Object answer = restCall(ex.getRequestMethod(), call, params);
            if (answer instanceof int[]) error(ex, ((int[]) answer)[0], ((int[]) answer)[1], errorText(((int[]) answer)[1]));
            else send(ex, 200, "application/json;charset=utf-8", answer.toString());
        } catch (Exception e) {
            error(ex, 500, 131, "Internal error: " + e);
        }
    }

    private void oauthCall(HttpExchange ex, String call, Map<String, String> params, Map<String, String> oauth) throws IOException {
        if (call.equals("request_token")) {
            String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : params.get("oauth_callback");
            // Twitter also rejects a request_token call whose signature or consumer key does not
            // match a registered app. Here any non-null consumer key passes.
            if (oauth.get("oauth_consumer_key") == null || callback == null) {
                error(ex, 401, 32, "Could not authenticate you");
                return;
            }
            String token;
            synchronized (this) {
                token = "req" + nextToken++;
                requestTokens.put(token, callback);
            }
            send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=reqsecret" + token.hashCode() + "&oauth_callback_confirmed=true");
        } else if (call.equals("authenticate") || call.equals("authorize")) {
            // The browser's sign-in page: the user signs in as the account of twitter.txt, and the
            // browser is sent on to the app's callback.
            String token = params.get("oauth_token");
            String callback;
            String verifier = "v" + Integer.toHexString(String.valueOf(token).hashCode());
            synchronized (this) {
                callback = requestTokens.get(token);
                if (callback != null) verifiers.put(token, verifier);
            }
            if (callback == null) {
                send(ex, 200, "text/html", "<html><body>This page is no longer valid.</body></html>");
                return;
            }
            // Twitter's sign-in page asks the user to sign in and approve the app before it
            // redirects. This page redirects at once with a verifier, so every visit with a live
            // request token counts as approval.
            String target = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier);
            ex.getResponseHeaders().set("Location", target);
            send(ex, 302, "text/html", "<html><body>Signed in as @" + me.screenName + ". Returning to the app.</body></html>");
        } else if (call.equals("access_token")) {
            String token = oauth.get("oauth_token");
            String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
            String[] access = null;
            synchronized (this) {
                if (verifier != null && verifier.equals(verifiers.get(token))) {
                    verifiers.remove(token);
                    requestTokens.remove(token);
                    access = issueAccessToken();
                    news.add("signed in @" + me.screenName);
                }
            }
            if (access == null) error(ex, 401, 32, "Invalid request token");
            else send(ex, 200, "text/plain", "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1] + "&user_id=" + me.id + "&screen_name=" + enc(me.screenName));
        } else {
            error(ex, 404, 34, "Sorry, that page does not exist");
        }
    }

    /** A REST call's JSON answer, or {http status, Twitter error code}. */
    private synchronized Object restCall(String method, String call, Map<String, String> params) throws JSONException {
        Matcher m;
        if (call.equals("statuses/update") && method.equals("POST")) {
            String text = params.get("status");
            if (text == null || text.trim().isEmpty()) return new int[] { 403, 170 };
            if (text.codePointCount(0, text.length()) > 140) return new int[] { 403, 186 };
            for (Tweet t : tweets) if (t.author == me && t.retweetOf == null && t.text.equals(text)) return new int[] { 403, 187 };
            Tweet t = new Tweet();
            t.id = nextTweetId++;
            t.author = me;
            t.text = text;
            t.createdAt = System.currentTimeMillis();
            if (params.containsKey("in_reply_to_status_id")) t.inReplyTo = Long.parseLong(params.get("in_reply_to_status_id"));
            // A tweet posted through statuses/update is added here directly, not through tweet(),
            // so it never reaches the open streams. On Twitter, a filter stream whose follow list
            // holds the user's id (100) would carry these tweets too.
            tweets.add(t);
            news.add("posted @" + me.screenName + ": " + text + (t.inReplyTo >= 0 ? " (in reply to " + t.inReplyTo + ")" : ""));
            return json(t, true);
        }
        if ((m = Pattern.compile("statuses/retweet/(\\d+)").matcher(call)).matches() && method.equals("POST")) {
            Tweet original = find(Long.parseLong(m.group(1)));
            if (original == null) return new int[] { 404, 144 };
            if (original.retweetOf != null) original = original.retweetOf;
            for (Tweet t : tweets) if (t.author == me && t.retweetOf == original) return new int[] { 403, 327 };
            Tweet t = new Tweet();
            t.id = nextTweetId++;
            t.author = me;
            t.retweetOf = original;
            t.text = "RT @" + original.author.screenName + ": " + original.text;
            t.createdAt = System.currentTimeMillis();
            original.retweets++;
            tweets.add(t);
            news.add("retweeted @" + original.author.screenName + ": " + original.text);
            return json(t, true);
        }
        if ((m = Pattern.compile("statuses/show(/(\\d+))?").matcher(call)).matches()) {
            Tweet t = find(Long.parseLong(m.group(2) != null ? m.group(2) : params.get("id")));
            return t == null ? new int[] { 404, 144 } : json(t, true);
        }
        if (call.equals("statuses/home_timeline") || call.equals("statuses/mentions_timeline") || call.equals("statuses/user_timeline")) {
            Account of = call.endsWith("user_timeline") ? account(params) : null;
            if (call.endsWith("user_timeline") && of == null) return new int[] { 404, 34 };
            JSONArray out = new JSONArray();
            int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
            long since = params.containsKey("since_id") ? Long.parseLong(params.get("since_id")) : 0;
            long max = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
            List<Tweet> newest = new ArrayList<>(tweets);
            newest.sort((a, b) -> Long.compare(b.createdAt, a.createdAt) != 0 ? Long.compare(b.createdAt, a.createdAt) : Long.compare(b.id, a.id));
            for (Tweet t : newest) {
                if (out.length() >= count) break;
                if (t.id <= since || t.id > max) continue;
                // Mentions are found by a plain substring test, unlike Twitter's matching of whole
                // screen names. With me as "me", the text "hi @meow" contains "@me", so it lands
                // in the mentions timeline.
                boolean shown = call.endsWith("home_timeline") ? t.author == me || t.author.friend
                        : call.endsWith("user_timeline") ? t.author == of
                        : t.author != me && t.text.toLowerCase().contains("@" + me.screenName.toLowerCase());
                if (shown) out.put(json(t, true));
            }
            return out;
        }
        if (call.equals("friends/ids")) {
            JSONArray ids = new JSONArray();
            for (Account a : accounts.values()) if (a.friend) ids.put(a.id);
            return new JSONObject().put("ids", ids).put("next_cursor", 0).put("next_cursor_str", "0")
                    .put("previous_cursor", 0).put("previous_cursor_str", "0");
        }
        if (call.equals("users/lookup")) {
            JSONArray out = new JSONArray();
            for (String id : String.valueOf(params.get("user_id")).split(",")) {
                for (Account a : accounts.values()) if (id.trim().equals(Long.toString(a.id))) out.put(json(a, true));
            }
            if (params.containsKey("screen_name")) for (String name : params.get("screen_name").split(",")) {
                Account a = accounts.get(name.trim().toLowerCase());
                if (a != null) out.put(json(a, true));
            }
            return out.length() == 0 ? new int[] { 404, 17 } : out;
        }
        if (call.equals("users/show")) {
            Account a = account(params);
            return a == null ? new int[] { 404, 50 } : json(a, true);
        }
        if (call.equals("account/verify_credentials")) return json(me, true);
        return new int[] { 404, 34 };
    }

    private Account account(Map<String, String> params) {
        if (params.containsKey("screen_name")) return accounts.get(params.get("screen_name").toLowerCase());
        for (Account a : accounts.values()) if (Long.toString(a.id).equals(params.get("user_id"))) return a;
        return null;
    }

    private Tweet find(long id) {
        for (Tweet t : tweets) if (t.id == id) return t;
        return null;
    }

    private Tweet latest(Account a) {
        Tweet last = null;
        for (Tweet t : tweets) if (t.author == a && (last == null || t.createdAt >= last.createdAt)) last = t;
        return last;
    }

    // ---- JSON in Twitter's form ----

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private JSONObject json(Tweet t, boolean withUser) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", t.id).put("id_str", Long.toString(t.id)).put("text", t.text).put("created_at", date(t.createdAt));
        o.put("source", "web").put("truncated", false).put("favorited", false);
        o.put("retweet_count", t.retweetOf != null ? t.retweetOf.retweets : t.retweets);
        boolean retweetedByMe = false;
        for (Tweet r : tweets) if (r.author == me && r.retweetOf == t) retweetedByMe = true;
        o.put("retweeted", retweetedByMe);
        if (t.inReplyTo >= 0) {
            Tweet to = find(t.inReplyTo);
            o.put("in_reply_to_status_id", t.inReplyTo).put("in_reply_to_status_id_str", Long.toString(t.inReplyTo));
            if (to != null) o.put("in_reply_to_user_id", to.author.id).put("in_reply_to_screen_name", to.author.screenName);
        }
        if (withUser) o.put("user", json(t.author, false));
        if (t.retweetOf != null) o.put("retweeted_status", json(t.retweetOf, true));
        JSONArray hashtags = new JSONArray(), mentions = new JSONArray();
        Matcher m = Pattern.compile("([#@])(\\w+)").matcher(t.text);
        while (m.find()) {
            JSONArray indices = new JSONArray().put(m.start()).put(m.end());
            if (m.group(1).equals("#")) hashtags.put(new JSONObject().put("text", m.group(2)).put("indices", indices));
            else {
                Account a = accounts.get(m.group(2).toLowerCase());
                JSONObject mention = new JSONObject().put("screen_name", m.group(2)).put("indices", indices);
                if (a != null) mention.put("id", a.id).put("id_str", Long.toString(a.id)).put("name", a.name);
                mentions.put(mention);
            }
        }
        // The urls entity is always empty. Twitter lists each link in the text there.
        o.put("entities", new JSONObject().put("hashtags", hashtags).put("user_mentions", mentions).put("urls", new JSONArray()));
        return o;
    }

    private JSONObject json(Account a, boolean withStatus) throws JSONException {
        JSONObject o = new JSONObject();
        int following = 0, followers = 0, count = 0;
        for (Account other : accounts.values()) if (other.friend) following++;
        for (Tweet t : tweets) if (t.author == a) count++;
        String pic = "http://127.0.0.1:" + server.getAddress().getPort() + "/profile_images/" + a.id + "/" + a.screenName + "_normal.png";
        o.put("id", a.id).put("id_str", Long.toString(a.id)).put("screen_name", a.screenName).put("name", a.name);
        o.put("description", a.description).put("location", a.location).put("time_zone", a.timeZone).put("lang", "en");
        o.put("profile_image_url", pic).put("profile_image_url_https", pic).put("protected", false).put("verified", false);
        // Fixed counts, unlike Twitter's real ones. The user always shows 0 followers. Each friend
        // shows 1 follower and 0 friends.
        o.put("followers_count", a == me ? followers : 1).put("friends_count", a == me ? following : 0);
        // Every account reports a creation time of the epoch (Thu Jan 01 00:00:00 +0000 1970) and
        // 0 favourites, instead of its real values.
        o.put("statuses_count", count).put("favourites_count", 0).put("created_at", date(0));
        o.put("following", a.friend);
        Tweet last = withStatus ? latest(a) : null;
        if (last != null) o.put("status", json(last, false));
        return o;
    }

    private static String errorText(int code) {
        switch (code) {
            case 17: return "No user matches for specified terms.";
            case 50: return "User not found.";
            case 144: return "No status found with that ID.";
            case 170: return "Missing required parameter: status.";
            case 186: return "Status is over 140 characters.";
            case 187: return "Status is a duplicate.";
            case 327: return "You have already retweeted this tweet.";
            default: return "Sorry, that page does not exist";
        }
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        String body = "{\"errors\":[{\"message\":" + JSONObject.quote(message) + ",\"code\":" + code + "}]}";
        send(ex, status, "application/json;charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        for (String part : new String[] { query, new String(body, StandardCharsets.UTF_8) }) {
            if (part == null || part.isEmpty()) continue;
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) out.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
            }
        }
        return out;
    }

    /** The parameters of an "OAuth k=\"v\", ..." Authorization header. */
    private static Map<String, String> oauthHeader(String header) {
        Map<String, String> out = new HashMap<>();
        if (header == null || !header.startsWith("OAuth ")) return out;
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) out.put(m.group(1), dec(m.group(2)));
        return out;
    }

    // ---- streaming ----

    private synchronized List<Stream> streamsFollowing(long accountId) {
        List<Stream> out = new ArrayList<>();
        for (Stream s : streams) if (s.follow.contains(accountId)) out.add(s);
        return out;
    }

    private void openStream(HttpExchange ex, Map<String, String> params) throws IOException {
        Stream s = new Stream();
        s.exchange = ex;
        for (String id : String.valueOf(params.get("follow")).split(",")) {
            try {
                s.follow.add(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                // not an account id
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        s.out = ex.getResponseBody();
        synchronized (this) {
            streams.add(s);
        }
        // The connection stays open; a blank line now and then keeps it alive, as Twitter's does.
        while (!s.closed) {
            s.write("\r\n");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            streams.remove(s);
        }
        s.close();
    }

    private class Stream {
        HttpExchange exchange;
        OutputStream out;
        final List<Long> follow = new ArrayList<>();
        volatile boolean closed;

        void send(Tweet t) {
            try {
                String line;
                synchronized (TwitterServer.this) {
                    line = json(t, true).toString();
                }
                write(line + "\r\n");
            } catch (JSONException e) {
                closed = true;
            }
        }

        synchronized void write(String text) {
            if (closed) return;
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                closed = true;
            }
        }

        void close() {
            closed = true;
            exchange.close();
        }
    }
}
