package com.mellano.voicerec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.facebook.a.b_2;
import com.facebook.a.d;

/**
 * The Facebook client: runs FQL queries and publishes status updates, wall posts, comments and
 * likes through the service's REST methods, "<base>/method/<name>" posted as a form with
 * format=json and the access token; a query is answered with a JSON array of rows, a failure with
 * an object holding "error_code" and "error_msg". The base address is the setting FacebookApiUrl,
 * so the settings choose the server; without it nothing is sent and every request fails. The
 * token and its expiry are restored from the default preferences access_token and
 * access_expires, where LoginResultListener keeps them.
 */
public class ApiClient {
	static final String TAG = "Facebook";
	static final String API_URL_SETTING = "FacebookApiUrl";
	static final String POLL_INTERVAL_SETTING = "FacebookFeedInterval";
	/** The official Facebook app, offered for download when it is not installed (PetNamesMode). */
	static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

	Context context;
	ActivityMain activity;
	VoiceHost host;
	BulletProofDatabase settings;
	Handler handler;
	d session;
	boolean loginFailed;
	LoginResultListener loginListener;
	/** What the app asks for at sign-in: reading the news feed and friends' details, posting. */
	static final String[] PERMISSIONS = { "read_stream", "publish_stream", "friends_birthday", "friends_location",
			"friends_work_history", "user_groups", "user_likes", "offline_access" };

	public ApiClient(Context c) {
		init(c);
	}

	public ApiClient(ActivityMain a) {
		activity = a;
		settings = a.db;
		init(a);
	}

	public ApiClient(VoiceHost h) {
		host = h;
		settings = h.database;
		init(h.context);
	}

	private void init(Context c) {
		context = c;
		handler = new Handler(Looper.getMainLooper());
		session = new d(c == null ? null : c.getPackageName());
		restoreSession();
	}

	/** Takes the token and expiry a sign-in saved (in this client or another). */
	private void restoreSession() {
		Context c = context;
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
			session.b(preferences.getString("access_token", null));
			session.a(preferences.getLong("access_expires", 0));
		} catch (Exception e) {
			// no context or preferences yet: the session stays empty
		}
	}

	public void log(String message) {
		if (activity != null)
			activity.logMessage("Facebook>" + message);
		else if (host != null)
			host.logMessage("Facebook>" + message);
		else if (BackgroundService.service != null)
			BackgroundService.service.logMessage("Facebook>" + message);
		else
			Log.i(TAG, message);
	}

	private String readSetting(String key) {
		if (settings == null)
			settings = BackgroundService.database;
		if (settings == null && context != null)
			settings = new BulletProofDatabase(context);
		return settings == null ? null : settings.readState(key, true);
	}

	// ------------------------------------------------------------------ session

	public boolean hasAccessToken() {
		if (session.d() == null)
			restoreSession();
		String token = session.d();
		return token != null && !token.equals("");
	}

	public boolean isSessionValid() {
		if (session.d() == null)
			restoreSession();
		return session.b();
	}

	public boolean isLoggedIn() {
		return isSessionValid();
	}

	/**
	 * Signs in through the SDK's sign-in dialog; LoginResultListener saves the new token, and the
	 * friends' names are loaded into the grammars.
	 */
	public void login(android.app.Activity a) {
		if (loginListener == null) {
			loginListener = new LoginResultListener(this);
			com.mellano.voicerec.facebook.FacebookListenerRegistry.addListener(loginListener);
		}
		loginFailed = false;
		session.a(a, PERMISSIONS, new LoginCallbacks(this));
		// the friends' names come into the grammars once there is a session to fetch them
		if (!loginFailed && activity != null && activity.friendsMode instanceof FriendsMode)
			((FriendsMode)activity.friendsMode).resetAfterDelay();
	}

	/**
	 * Whether the device has a working network connection.
	 */
	public boolean isConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the official Facebook app is not installed, so its download can be offered.
	 */
	public boolean shouldOfferAppDownload() {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * The feed check interval in seconds, from the setting FacebookFeedInterval ("<n> minutes" or
	 * "<n> hours", stored as "30 minutes" when unset); 0 when the value holds no number.
	 */
	public int readPollInterval() {
		String interval = readSetting(POLL_INTERVAL_SETTING);
		if (interval == null) {
			interval = "30 minutes";
			if (settings != null)
				settings.saveState(POLL_INTERVAL_SETTING, interval);
		}
		try {
			int pos = interval.trim().indexOf(" ");
			int value = Integer.parseInt(pos > 0 ? interval.trim().substring(0, pos) : interval.trim());
			return interval.contains("hour") ? value * 3600 : value * 60;
		} catch (Exception e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------ requests

	/**
	 * Calls one REST method and returns the answer text; an error status with a body returns that
	 * body (the service's error object). Blocks, so never call it on the UI thread.
	 */
	String callMethod(String method, String[][] params) throws IOException {
		String base = readSetting(API_URL_SETTING);
		if (base == null || base.trim().equals(""))
			throw new IOException("No Facebook server set (" + API_URL_SETTING + ")");
		base = base.trim();
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		URL url = new URL(base + "/method/" + method);

		StringBuffer form = new StringBuffer("format=json");
		for (String[] param : params) {
			if (param[1] != null)
				form.append("&" + param[0] + "=" + URLEncoder.encode(param[1], "UTF-8"));
		}
		if (hasAccessToken())
			form.append("&access_token=" + URLEncoder.encode(session.d(), "UTF-8"));

		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try {
			connection.setConnectTimeout(20 * 1000);
			connection.setReadTimeout(60 * 1000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (status == HttpURLConnection.HTTP_NOT_FOUND || in == null) {
				if (status == HttpURLConnection.HTTP_NOT_FOUND)
					throw new FileNotFoundException(url.toString());
				throw new IOException("HTTP " + status + " from " + url);
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) > 0)
				buffer.write(chunk, 0, n);
			in.close();
			return buffer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static boolean isError(String response) {
		return response == null || response.contains("\"error_code\"");
	}

	/**
	 * Runs an FQL query on a new thread and hands the answer text, or the failure, to listener.
	 */
	public void query(final String fql, final b_2 listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					listener.a(callMethod("fql.query", new String[][] { { "query", fql } }), null);
				} catch (FileNotFoundException e) {
					listener.a(e, null);
				} catch (MalformedURLException e) {
					listener.a(e, null);
				} catch (IOException e) {
					log("Query failed: " + e.getMessage());
					listener.a(e, null);
				}
			}
		}).start();
	}

	public void request(String fql, b_2 listener) {
		query(fql, listener);
	}

	/**
	 * Runs an FQL query on a new thread; callback gets an Intent whose extra "Response" is the
	 * answer text (absent on a failure). Returns false, sending nothing, when no server is set.
	 */
	public boolean submitQuery(final String fql, final ApiStringCallback callback) {
		String base = readSetting(API_URL_SETTING);
		if (base == null || base.trim().equals(""))
			return false;
		new Thread(new Runnable() {
			public void run() {
				Intent intent = new Intent();
				try {
					intent.putExtra("Response", callMethod("fql.query", new String[][] { { "query", fql } }));
				} catch (Exception e) {
					log("Query failed: " + e.getMessage());
				}
				callback.onReturn(intent);
			}
		}).start();
		return true;
	}

	/**
	 * Runs an FQL query and returns one String[] per row with the values of columns in order
	 * ("" for a missing one); an empty list on any failure. Blocks.
	 */
	public ArrayList querySql(String[] columns, String fql) {
		ArrayList rows = new ArrayList();
		String response = null;
		try {
			response = callMethod("fql.query", new String[][] { { "query", fql } });
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String[] row = new String[columns.length];
				for (int c = 0; c < columns.length; c++)
					row[c] = item.optString(columns[c]);
				rows.add(row);
			}
		} catch (Exception e) {
			log("Query failed: " + e.getMessage() + (response == null ? "" : " " + response));
		}
		return rows;
	}

	/**
	 * Likes a post or a comment. Returns 1 when done, 0 when the service refused, -1 when it could
	 * not be reached. Blocks.
	 */
	public int likePost(String id) {
		try {
			String response = callMethod("stream.addLike", new String[][] { { "post_id", id } });
			if (isError(response)) {
				log("Like failed: " + response);
				return 0;
			}
			return 1;
		} catch (IOException e) {
			log("Like failed: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * With a subject (a post id) comments on that post, otherwise publishes text as a status update
	 * (on wallId's wall when given). Returns 1 when posted, 0 when refused, -1 when the service
	 * could not be reached. Blocks.
	 */
	public int postStatus(String wallId, String subject, String text) {
		try {
			String response;
			if (subject != null)
				response = callMethod("stream.addComment", new String[][] { { "post_id", subject }, { "comment", text } });
			else
				response = callMethod("stream.publish", new String[][] { { "message", text }, { "target_id", wallId } });
			if (isError(response)) {
				log("Post failed: " + response);
				return 0;
			}
			return 1;
		} catch (IOException e) {
			log("Post failed: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Publishes text on the wall of the friend id on a new thread; the new post's id (none when it
	 * failed) goes to a WallPostCallback as "post_id". Without text the post editor is opened for
	 * the Facebook mode (the SDK's wall-post dialog let the user write it there); its text comes
	 * back through FacebookMode.setEdittext, which posts again.
	 */
	public void postToWall(final String id, final String name, final String text) {
		if (text == null || text.trim().equals("")) {
			if (activity != null && activity.facebookMode != null)
				activity.showPostEditor(true, activity.facebookMode, "");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				try {
					String response = callMethod("stream.publish", new String[][] { { "message", text }, { "target_id", id } });
					if (isError(response))
						log("Wall post to " + name + " failed: " + response);
					else
						values.putString("post_id", response.trim().replace("\"", ""));
				} catch (IOException e) {
					log("Wall post to " + name + " failed: " + e.getMessage());
				}
				new WallPostCallback(ApiClient.this).a(values);
			}
		}).start();
	}

	// ------------------------------------------------------------------ text helpers
	// The same helpers the Twitter and Google+ code uses under other names.

	/** The text as shown on a card: line breaks become <br>. */
	public static String normalizeText(String text) {
		return PlusContactsAccess.toHtml(text);
	}

	public static String stripMarkup(String text) {
		return PlusContactsAccess.toHtml(text);
	}

	/** Every cell of the rows, each followed by " \u0003" (the card field separator). */
	public static String encodeRows(ArrayList rows) {
		return PlusContactsAccess.joinRows(rows);
	}

	public static String formatSenderHeader(ArrayList rows) {
		return encodeRows(rows);
	}

	public static String buildRewrite(ArrayList rows) {
		return encodeRows(rows);
	}

	public static String buildPrefix(ArrayList rows) {
		return encodeRows(rows);
	}

	/** The field name of a JSON object text, "" when absent. */
	public static String extractField(String json, String name) {
		return TwitterAccessor.getJsonString(json, name);
	}

	/** The list held in field name of a JSON object text, as JSON text; "" when absent. */
	public static String extractList(String json, String name) {
		return TwitterAccessor.getJsonStringOrRaw(json, name);
	}

	/** A time in seconds since 1970 as "5 minutes ago", "Yesterday at ...". */
	public static String formatTimeAgo(String timestamp) {
		return TwitterAccessor.formatTimestamp(timestamp);
	}
}
