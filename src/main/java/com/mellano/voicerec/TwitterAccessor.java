package com.mellano.voicerec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAccessor {
	static boolean authPending; 
	static boolean sessionValid;
	public static boolean forceAuth;
	
	public static final String DEFAULT_CONSUMER_KEY = "YOUR_DEFAULT_CONSUMER_KEY";
	public static final String DEFAULT_CONSUMER_SECRET = "YOUR_DEFAULT_CONSUMER_SECRET";
	
	public static final String EVAN_CONSUMER_KEY = "YOUR_EVAN_CONSUMER_KEY";
	public static final String EVAN_CONSUMER_SECRET = "YOUR_EVAN_CONSUMER_SECRET";
	
	public static final String AVX_CONSUMER_KEY = "YOUR_AVX_CONSUMER_KEY";
	public static final String AVX_CONSUMER_SECRET = "YOUR_AVX_CONSUMER_SECRET";
	
	public Twitter twitter; 
	RequestToken requestToken;
	AccessToken accessToken;
	Context context;
	boolean busy;
	int lastResult;
	
    private final String callbackUrl = "evaauth://main";
	ActivityMain activity;
	
	BackgroundService service;	
	RecognizerManager serviceHolder;
	BulletProofDatabase prefs;
	
	String appVariant = "";
	
	public TwitterAccessor(ActivityMain activity) {
		this.activity = activity;
		this.context = activity;
		prefs = activity.db;
		String forceAuthString = activity.db.readState("TwitterForceAuth", true);
		if (forceAuthString != null && forceAuthString.equals("true")) {
			activity.db.saveState("TwitterForceAuth", "false");
			forceAuth = true;
		}
		loadSavedTokens();
	}
	
	public TwitterAccessor(RecognizerManager holder) {
		this.serviceHolder = holder;
		this.service = serviceHolder.service;
		this.context = service;
		prefs = BackgroundService.db;
		loadSavedTokens();
	}
	
	public TwitterAccessor(Context context) {
		service = BackgroundService.instance;
		this.context = context;
		prefs = BackgroundService.db;
		loadSavedTokens();
	}

	private void loadSavedTokens() {
		String appId = context.getPackageName();
		if (appId.endsWith(".avxfree"))
			appVariant = "AVX";
		else if (appId.endsWith(".avx"))
			appVariant = "AVX";
		else if (appId.endsWith(".evanintern"))
			appVariant = "EVAN";
		else if (appId.endsWith(".evan"))
			appVariant = "EVAN";
				
		String accessTokenStr = prefs.readState("accessToken" + appVariant, true);
		String accessSecretStr = prefs.readState("accessSecret"+ appVariant, true);	
		if (accessTokenStr != null && accessSecretStr != null &&
				!accessTokenStr.equals("") && !accessSecretStr.equals("")) {
			accessToken = new AccessToken(accessTokenStr, accessSecretStr);
			sessionValid = true;
		}
	}

	private boolean isReady() {
		if ((activity == null || activity.isConnected()) &&
			(service == null || BackgroundService.isConnected()))
				return true;
		return false;
	}
	
	public int retweet(final long statusId) { //statusId is the tweet to retweet
		if (!isReady())
			return -1;

		busy = true;
		lastResult = 0;
		new Thread(new Runnable() {
			public void run() {
				if (!checkLogin()) {
					if (twitter != null) { //if not null then fetch login tokens
						startOAuth();
						while (authPending) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
						}
					}
				}
				
				if (checkLogin()) {
					try {
						twitter.retweetStatus(statusId);
						lastResult = 1;
					} catch (TwitterException e) {
						lastResult = -1;
						showMessage("Failed to retweet status update.");
						logException(e);
					}		
				} else {
					lastResult = -1;//not logged in
					showMessage("Failed to connect. Retweet not made.");	
				}
				busy = false;
			}
		}).start();
		
		while (busy) {
			try {
				Thread.sleep(500);
				} catch (Exception e)  {}
		}
		return lastResult;
	}

	public int postStatus(final String statusMsg) {
		if (!isReady())
			return -1;

		busy = true;
		lastResult = 0;
		new Thread(new Runnable() {
			public void run() {
				if (!checkLogin()) {
					if (twitter != null) { //if not null then fetch login tokens
						startOAuth();
						while (authPending) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
						}
					}
				}
				
				if (checkLogin()) {
					try {
						twitter.updateStatus(statusMsg);
						lastResult = 1;
					} catch (TwitterException e) {
						lastResult = -1;
						showMessage("Failed to post status update.");
						logException(e);
					}		
				} else {
					lastResult = -1;//not logged in
					showMessage("Failed to connect. Status update not made.");	
				}
				busy = false;
			}
		}).start();
		
		while (busy) {
			try {
				Thread.sleep(500);
				} catch (Exception e)  {}
		}
		return lastResult;
	}

	public int postReply(String inReplyToStatusIdStr, final String replyToUser, final String statusMsg) {
		if (!isReady())
			return -1;

		busy = true;
		lastResult = 0;
		final long inReplyToStatusId = (inReplyToStatusIdStr != null)
				? Long.parseLong(inReplyToStatusIdStr) : -1; 
		new Thread(new Runnable() {
			public void run() {
				if (!checkLogin()) {
					if (twitter != null) { //if not null then fetch login tokens
						startOAuth();
						while (authPending) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
						}
					}
				}
				
				if (checkLogin()) {
					try {
						StatusUpdate status = new StatusUpdate("@" + replyToUser + " " + statusMsg);
						if (inReplyToStatusId >= 0)
							status.setInReplyToStatusId(inReplyToStatusId);
						twitter.updateStatus(status);
						lastResult = 1;
					} catch (TwitterException e) {
						lastResult = -1;
						showMessage("Failed to post status reply.");
						logException(e);
					}		
				} else {
					lastResult = -1;//not logged in
					showMessage("Failed to connect. Status reply not made.");	
				}
				busy = false;
			}
		}).start();
		
		while (busy) {
			try {
				Thread.sleep(500);
				} catch (Exception e)  {}
		}
		return lastResult;
	}
	
	
	
	public void logout() {
		sessionValid = false;
		forceAuth = true;
		accessToken = null;
		twitter = null;
	}
	
	public void handleError(Exception e) {
		if (activity != null) 
			activity.handleException(e);		
		if (service != null) 
			service.handleException(e);		
	}

	public boolean handleCallback(final Intent intent) {
		if (!authPending)
			return false;
		
		new Thread(new Runnable() {
			public void run() {
				Uri uri = intent.getData(); //this is the callback uri
				if (uri == null) {
					showMessage("Failed to get URI from Twitter");
					sessionValid = false;
					authPending = false;
					return;					
				}

				try {
					if (requestToken != null) {
						if (twitter == null) {
							ensureLogin();
						}
						if (twitter == null) {
							authPending = false;
							return;
						}
						
						String oauthVerifier = uri.getQueryParameter("oauth_verifier");
						//use the token to get the access tokens
						accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
						twitter.setOAuthAccessToken(accessToken);	//the access token can be used to post, etc.
						String atString = accessToken.getToken();
						String asString = accessToken.getTokenSecret();
						prefs.saveState("accessToken" + appVariant, atString);
						prefs.saveState("accessSecret" + appVariant, asString);
						sessionValid = true; 
						forceAuth = false;
						activity.logMessage("Twitter sessionValid");
					}
					else { //no request token, force a new login
						sessionValid = false;
						forceAuth = true;
					}
						
				} catch (Exception e) {
					handleError(e);
					sessionValid = false;
				}
				authPending = false;
			}
		}).start();
		
		return true;
	}
	
	public void startOAuth() {
		if (forceAuth) {
			accessToken = null;
			prefs.saveState("accessToken" + appVariant, null);
			prefs.saveState("accessSecret" + appVariant, null);
			twitter.setOAuthAccessToken(null);
		}
		
		//load stored tokens
		String accessTokenStr = prefs.readState("accessToken" + appVariant, true);
		String accessSecretStr = prefs.readState("accessSecret" + appVariant, true);	
		if (accessTokenStr != null && accessSecretStr != null &&
				!accessTokenStr.equals("") && !accessSecretStr.equals("")) {
			forceAuth = false;
			accessToken = new AccessToken(accessTokenStr, accessSecretStr);
			twitter.setOAuthAccessToken(accessToken);			
			sessionValid = true;
			authPending = false;
		} else { //if cannot login using old tokens
			// Only the activity can start the browser sign-in; without one the shared flag is
			// left as it is, so a sign-in already pending elsewhere is not cut short.
			if (activity != null) {
				authPending = true;
				try {
					//request a temporary token used to sign the user in
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
		
					//get a verification URL to login with
					String targetURLStr = requestToken.getAuthenticationURL();
					if (forceAuth) {
						targetURLStr += "&force_login=true";
					}
					
					//now launch a browser to login and verify
					Intent targetURL = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURLStr));
					activity.launchIntent(targetURL);
				}
				catch (TwitterException e) {
					//reset the stored consumer keys
					activity.logMessage("OAuthLogin:" + e.getMessage());
					authPending = false;
					prefs.saveState("consumerKey" + appVariant, null);
					prefs.saveState("consumerSecret" + appVariant, null);	
					sessionValid = false;
					forceAuth = true;
				}
			}
		}
	}

	public void logException(Exception e) {
		showMessage(e.getLocalizedMessage());
		StringBuffer stack = new StringBuffer();
		StackTraceElement[] elems = e.getStackTrace();
		for (StackTraceElement elem : elems) {
			stack.append(elem.toString());
			stack.append("\n");
		}
		showMessage(stack.toString());
	}
	
	public boolean checkLogin()	{
        String twitterEnabled = (activity != null) ? activity.db.getState("TwitterEnabled") : null;
        if (service != null) {
        	twitterEnabled = BackgroundService.db.readState("TwitterEnabled", true);
        }
        
    	if (twitterEnabled == null || twitterEnabled.equals("No")) {
    		twitter = null;
    		return false;
    	}
    	
    	if (twitter == null && (twitterEnabled != null && twitterEnabled.equals("Yes"))) {
    		ConfigurationBuilder cb = new ConfigurationBuilder();
    		cb.setIncludeEntitiesEnabled(true);
    		twitter = new TwitterFactory(cb.build()).getInstance();
    		
    		String appId = context.getPackageName();
			if (appId.endsWith(".avxfree"))
				twitter.setOAuthConsumer(AVX_CONSUMER_KEY, AVX_CONSUMER_SECRET);
			else if (appId.endsWith(".avx"))
				twitter.setOAuthConsumer(AVX_CONSUMER_KEY, AVX_CONSUMER_SECRET);
			else if (appId.endsWith(".evanintern"))
				twitter.setOAuthConsumer(EVAN_CONSUMER_KEY, EVAN_CONSUMER_SECRET);
			else if (appId.endsWith(".evan"))
				twitter.setOAuthConsumer(EVAN_CONSUMER_KEY, EVAN_CONSUMER_SECRET);
			else
				twitter.setOAuthConsumer(DEFAULT_CONSUMER_KEY, DEFAULT_CONSUMER_SECRET);
    		
    		if (accessToken != null) {
    			twitter.setOAuthAccessToken(accessToken);	
    			sessionValid = true;
    		}
    	} else { //double check that token has not been removed
    		String accessTokenStr = prefs.readState("accessToken" + appVariant, true);
    		String accessSecretStr = prefs.readState("accessSecret" + appVariant, true);	
    		if (twitterEnabled != null && twitterEnabled.equals("Yes") &&
    				accessTokenStr != null && accessSecretStr != null &&
    				!accessTokenStr.equals("") && !accessSecretStr.equals("")) {
    			accessToken = new AccessToken(accessTokenStr, accessSecretStr);
    			twitter.setOAuthAccessToken(accessToken);			
    			sessionValid = true;
    			forceAuth = false;
    		}
    	}

    	return (!forceAuth && sessionValid);
	}
	
	// The names the modes ask by whether Twitter is signed in and usable (no sign-in is started).
	public boolean isLoggedIn() { return checkLogin(); }
	public boolean isAuthorized() { return checkLogin(); }
	public boolean isConnected() { return checkLogin(); }

	public int postTweet(String statusMsg) { return postStatus(statusMsg); }

	public void showMessage(String mes) {
		if (activity != null) 
			activity.logMessage(mes);		
		if (service != null) 
			service.logMessage(mes);
	}
	
	public boolean ensureLogin() {
		if (!isReady())
			return false;

		if (!checkLogin()) {
			if (twitter != null) { //if not null then fetch login tokens
				startOAuth();
				while (authPending) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {}
				}
			}
			else {
				return false;
			}
		}
		
		if (checkLogin()) {
			return true;
		}
		return false;
	}
	public TwitterStream createStream() {
    	TwitterStream twitterStream = null;
    	ConfigurationBuilder twitterStreamconf = new ConfigurationBuilder();
    	
		String token = prefs.readState("accessToken" + appVariant, true);
		String secret = prefs.readState("accessSecret" + appVariant, true);
		
		String consumerKey = DEFAULT_CONSUMER_KEY;
		String consumerSecret = DEFAULT_CONSUMER_SECRET;
		String appId = context.getPackageName();
		if (appId.endsWith(".avxfree")) {
			consumerKey = AVX_CONSUMER_KEY;
			consumerSecret = AVX_CONSUMER_SECRET;		
		} else if (appId.endsWith(".avx")) {
			consumerKey = AVX_CONSUMER_KEY;
			consumerSecret = AVX_CONSUMER_SECRET;		
		} else if (appId.endsWith(".evanintern")) {
			consumerKey = EVAN_CONSUMER_KEY;
			consumerSecret = EVAN_CONSUMER_SECRET;
		} else if (appId.endsWith(".evan")) {
			consumerKey = EVAN_CONSUMER_KEY;
			consumerSecret = EVAN_CONSUMER_SECRET;			
		}
		
		twitterStreamconf.setDebugEnabled(true);
		twitterStreamconf.setOAuthConsumerKey(consumerKey);
		twitterStreamconf.setOAuthConsumerSecret(consumerSecret);
		twitterStreamconf.setOAuthAccessToken(token);
		twitterStreamconf.setOAuthAccessTokenSecret(secret);

		try {
			twitterStream = new TwitterStreamFactory(twitterStreamconf.build()).getInstance();
		} catch (Exception e) {}
    	return twitterStream;    	
	}
	
	public static String getJsonString(String json, String node) {
		String result = "";
		if (json != null && !json.equals("")) {
			try {
				JSONObject jObject = new JSONObject(json);
				result = jObject.getString(node);
			} catch (Exception je) {
				try {
					JSONArray jArray = new JSONArray(json);
					for (int i=0; i<jArray.length(); i++) {
						result = jArray.getJSONObject(i).getString(node);
						if (result != null)
							break;
					}
				} catch (Exception je2) {}
			}
		}
		return result;
	}
	
	public static String getJsonStringOrRaw(String json, String node) {
		String result = "";
		if (json != null && !json.equals("")) {
			try {
				JSONObject jObject = new JSONObject(json);
				result = jObject.getString(node);
			} catch (Exception je) {
				try {
					JSONArray jArray = new JSONArray(json);
					result = jArray.toString();
				} catch (Exception je2) {}
			}
		}
		return result;
	}

	public static JSONArray findJsonArray(ArrayList<String> flags, String search) {
		search += "|";
		JSONArray result = null;
		for (String flag : flags) {
			if (flag.startsWith(search)) {
				String json = flag.substring(flag.indexOf("|")+1);
				try {
					result = new JSONArray(json);
				} catch (Exception e) { //not a JSON array, keep searching
					continue;
				} 
				break;
			}
		}
		return result;
	}

	public static String findByPrefix(ArrayList<String> flags, String search) {
		search += "|";
		String result = null;
		for (String flag : flags) {
			if (flag.startsWith(search)) {
				result = flag.substring(flag.indexOf("|")+1);
				break;
			}
		}
		return result;
	}

	public static String joinStrings(ArrayList results) {
		StringBuffer cat = new StringBuffer();
		for (Object entry : results) {
			String[] texts = (String[]) entry;
			for (String text : texts) {
				if (text != null && !text.equals("null"))
					cat.append(text);
				cat.append(" \u0003"); //delimiter after each text
			}
		}
		return cat.toString();
	}
	
	public static String formatTimestamp(String timestamp) {
		String text = "";
		Date d;
		long ms;
		try {
			ms = 1000 * Long.parseLong(timestamp);	//seconds to ms
		} catch (Exception e) {
			return timestamp;
		}
		d = new Date(ms);
		Date midnight = new Date();
		midnight.setHours(0);
		midnight.setMinutes(0);
		long midnightMs = midnight.getTime(); //ms

		long ago = System.currentTimeMillis() - ms;
		if (ago > 3*60*60*1000) {
			if (ms < midnightMs && ms > midnightMs - 24*60*60*1000)
				text = "Yesterday at " + TextUtils2.formatDate(d, TextUtils2.timeFormat);
			else if (ms < midnightMs)
				text = TextUtils2.formatDate(d, "EEE MMM dd") + " at " + TextUtils2.formatDate(d, TextUtils2.timeFormat);
			else
				text = "Today at " + TextUtils2.formatDate(d, TextUtils2.timeFormat);
			
		} else {
			text = TextUtils2.formatElapsed(ago);
			text += " ago";
		}
		return text;
	}

	public static String toHtml(String text) {
		String htmlText = text.replace("\n\r", "<br>");
		htmlText = htmlText.replace("\n", "<br>");
		htmlText = htmlText.replace("\r", "");
		return htmlText;
	}

}
