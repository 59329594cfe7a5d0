/*
 * Turns Twitter home-timeline statuses into spoken-feed jobs, either by polling the timeline on
 * request or by following friends over a live stream. Both paths run each status through
 * buildPost, which returns a JSON post with HTML links, or null. The JSON batch is wrapped with
 * its check mode and its Current/History label and added to pendingResults. A sender thread passes
 * each batch to enqueue, which turns every post into a Bundle in pendingBundles, and a flush
 * thread hands those bundles to the queue manager. Settings in the BulletProofDatabase decide
 * whether Twitter is enabled or active, the daily check window, silent-mode handling and the last
 * check time. AlarmManager alarms take over whenever the stream is off or outside the window.
 */
package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.FilterQuery;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;
import twitter4j.TwitterStream;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class TwitterFeedManager {

	static final String TAG = "TwitterFeed";
	/**
	 * Settings store for the enabled and active flags, the check window, TwitterLastCheckTime, the
	 * sequence counter and the ignored-friends string; initialize replaces it on its worker
	 * thread.
	 */
	BulletProofDatabase settings;
	BackgroundService service;

	/**
	 * Obtained lazily from the app or created in initialize; buildPost, fetchHomeTimeline and
	 * startStream assume it is non-null once they reach it.
	 */
	TwitterAccessor accessor;
	/**
	 * Held so cancelAlarm can cancel the one outstanding alarm before scheduleAlarm sets a new
	 * one.
	 */
	PendingIntent alarmIntent;
	TwitterStream stream;
	StatusListener listener;

	TwitterFriendsHelper friendSource;
	/**
	 * Friend user ids as strings, reloaded at most hourly by refreshFriends; buildPost and
	 * onStatus drop statuses whose author id is not listed.
	 */
	ArrayList friendIds;
	/**
	 * Zero until the first refresh, so the first refreshFriends call always loads the list.
	 */
	long friendsRefreshTime;

	/**
	 * Static, so it is shared by every instance; set by disableStream and cleared by initialize or
	 * by recheckStream outside the window.
	 */
	public static boolean streamDisabled = false;

	private static String linkTarget(String expandedURL, String shortURL) {
		boolean web = expandedURL.regionMatches(true, 0, "http://", 0, 7)
				|| expandedURL.regionMatches(true, 0, "https://", 0, 8);
		return TextUtils.htmlEncode(web ? expandedURL : shortURL);
	}

	/**
	 * Returns null for ignored or non-friend authors, and also when any step throws, since the
	 * catch only logs and post is then either still null or partly filled. When friendIds is null,
	 * the contains call throws and the result is null.
	 */
	private JSONObject buildPost(Status status, String anon) {
		JSONObject post = null;
		try {
			if (isIgnored(Long.toString(status.getUser().getId())))
				return null;

			String message = status.getText();
			if (!friendIds.contains(Long.toString(status
					.getUser().getId()))) {
				// tweets from users outside the friend list are skipped
			} else {
				String prefix = "";
				// For a retweet the prefix names the retweeting user, then status is switched to
				// the original tweet, so every later id, entity and timestamp comes from the
				// original author.
				if (status.isRetweet()) {
					User originalUser = status.getUser();
					prefix = "Retweeted by <a href=\"http://twitter.com/"
							+ TextUtils.htmlEncode(originalUser.getScreenName()) + "\">"
							+ TextUtils.htmlEncode(originalUser.getName()) + "</a>. ";
					message = status.getRetweetedStatus().getText();
					status = status.getRetweetedStatus();
				}

				// A non-negative reply id costs an extra showStatus network call; its creation
				// time, in seconds, feeds the formatted timestamp of the reply link.
				long replyId = status.getInReplyToStatusId();
				if (replyId >= 0) {
					// We have to fetch the status of the Tweet we are replying
					// to:
					Status replyStatus = accessor.twitter
							.showStatus(replyId);
					String replyTimestampStr = replyStatus
							.getCreatedAt().getTime()
							/ 1000 + "";
					String linkStr = "<a href=\"http://twitter.com/"
							+ TextUtils.htmlEncode(status.getUser().getScreenName())
							+ "/status/"
							+ java.lang.Long.toString(replyId) + "\">Tweet</a> "
							+ TwitterAccessor.formatTimestamp(replyTimestampStr);
					message = "In reply to a " + linkStr + ". " + message;
				}

				message = prefix + message;
				String id = Long.toString(status.getUser().getId());
				// Checked again because, for a retweet, id now belongs to the original author
				// rather than the retweeter checked at the top.
				if (isIgnored(id)) {
					return null;
				}

				post = new JSONObject();
				JSONArray attachments = new JSONArray();

				// Each photo URL becomes a photo attachment with the same URL as src, href and
				// fbid, and its t.co link in the text is replaced with an anchor; String.replace
				// swaps every occurrence.
				MediaEntity[] mediaEntities = status.getMediaEntities();
				if (mediaEntities != null) {
					for (MediaEntity me : mediaEntities) {
						if (me.getMediaURL() != null) {
							JSONObject photoAttach = new JSONObject();
							photoAttach.put("type", "photo");
							photoAttach
									.put("src", me.getMediaURL().toString());
							photoAttach
									.put("href", me.getMediaURL().toString());
							JSONObject photo = new JSONObject();
							photo.put("fbid", me.getMediaURL().toString());
							photoAttach.put("photo", photo);
							attachments.put(photoAttach);
						}
						if (me.getURL() != null) {
							String displayURL = TextUtils.htmlEncode(me
									.getDisplayURL().toString());
							String targetURL = linkTarget(me.getExpandedURL()
									.toString(), me.getURL().toString());
							message = message.replace(me.getURL().toString(),
									"<a href=\"" + targetURL + "\">"
											+ displayURL + "</a>");
						}
					}
				}
				URLEntity[] urlEntities = status.getURLEntities();
				if (urlEntities != null) {
					for (URLEntity ue : urlEntities) {
						if (ue.getURL() != null) {
							String displayURL = TextUtils.htmlEncode(ue
									.getDisplayURL().toString());
							String targetURL = linkTarget(ue.getExpandedURL()
									.toString(), ue.getURL().toString());
							message = message.replace(ue.getURL().toString(),
									"<a href=\"" + targetURL + "\">"
											+ displayURL + "</a>");
						}
					}
				}
				UserMentionEntity[] userMentionEntities = status
						.getUserMentionEntities();
				if (userMentionEntities != null) {
					for (UserMentionEntity ume : userMentionEntities) {
						if (ume.getScreenName() != null) {
							String username = ume.getScreenName();
							String targetURL = "http://twitter.com/" + username;
							// Mentions and hashtags are replaced by plain text match, so every
							// "@name" or "#tag" occurrence in the text becomes a link, not only
							// the entity's own span.
							message = message.replace("@" + username,
									"<a href=\"" + targetURL + "\">@" + username
											+ "</a>");
						}
					}
				}
				HashtagEntity[] hashtagEntities = status.getHashtagEntities();
				if (hashtagEntities != null) {
					for (HashtagEntity h : hashtagEntities) {
						if (h.getText() != null) {
							String tag = "#" + h.getText();
							String targetURL = "http://twitter.com/search/?src=hash&q=%23"
									+ h.getText();
							message = message.replace(tag, "<a href=\""
									+ targetURL + "\">" + tag + "</a>");
						}
					}
				}

				// The orig_* keys are set to empty strings because enqueue reads them with
				// getString, which throws on a missing key and would abort the whole batch.
				post.put("post_id",
						java.lang.Long.toString(status.getId()));
				post.put("orig_post_id", "");
				post.put("orig_actor_id", "");
				post.put("orig_description", "");
				post.put("message", message);
				post.put("actor_id", id);
				post.put("source_id", id);
				// created_time and updated_time are both the creation time in whole seconds.
				post.put("created_time",
						Long.toString(status.getCreatedAt().getTime() / 1000));
				post.put("updated_time",
						Long.toString(status.getCreatedAt().getTime() / 1000));

				// A place name is appended to the client source; with no source the text starts
				// with "Twitter from ".
				String attribution = status.getSource();
				if (status.getPlace() != null) {
					if (attribution == null || attribution.equals(""))
						attribution = "Twitter from ";
					attribution += status.getPlace().getFullName();
				}
				post.put("attribution", attribution);

				// The fetch time in seconds; enqueue reads it back as "now" to compute each post's
				// age.
				post.put("anon", anon);

				// The attachment key is added only when at least one photo was found, so enqueue's
				// optional read of it fails quietly otherwise.
				if (attachments.length() > 0) {
					JSONObject attachment = new JSONObject();
					attachment.put("media", attachments);
					post.put("attachment", attachment);
				}
			}
		} catch (Exception ex) {
			logException(ex);
		}
		return post;
	}

	// This routine creates one pending item for each news post for delivery by
	// the queue manager. If the message is to be delivered Timed,
	// we will also write the update check time and adjust its value as
	// necessary.

	final void enqueue(String handleMode, JSONArray posts, boolean timed,
			String currentOrHistory) {
		// Ends up holding the smallest post age in seconds, which sets the saved check time after
		// the loop.
		long oldest = -1;
		long baseTime = System.currentTimeMillis();

		try {
			// Holds milliseconds as written by fetchHomeTimeline; with no saved value the default
			// is one minute.
			String secondsDiffStr = settings
					.getState("LastTwitterSecondsDiff");
			if (secondsDiffStr == null)
				secondsDiffStr = "60000";

			for (int i = 0; i < posts.length(); i++) {
				JSONObject post = posts.getJSONObject(i);
				String userID = post.getString("actor_id");
				String sourceID = post.getString("source_id");

				Bundle b = new Bundle();
				b.putString("queue", "TWITTER:FEED");
				b.putString("jobName", userID);
				b.putString("FriendID", userID);
				b.putString("SourceID", sourceID);

				String message = post.getString("message");
				if (message == null)
					message = "";
				String messageHTML = TwitterAccessor.toHtml(message);
				b.putString("message", messageHTML);

				b.putString("post_id",
						post.getString("post_id"));
				b.putString("orig_post_id",
						post.getString("orig_post_id"));
				b.putString("orig_actor_id",
						post.getString("orig_actor_id"));
				b.putString("orig_description",
						post.getString("orig_description"));
				String timeStr = post.getString("created_time");

				// buildPost always sets anon, so this is the capture time of the batch; the
				// fallback uses the current clock.
				String now = post.getString("anon");
				if (now == null)
					now = (System.currentTimeMillis() / 1000) + "";
				b.putString("now", now);

				// Example: created_time 1000 and anon 1090 give age 90; if the clock reads 1100 s
				// here, the new created_time is 1010, keeping the 90-second age relative to now.
				long age = Long.parseLong(now) - Long.parseLong(timeStr);
				// We must adjust the creation time for the message to account
				// for processing time and delivery requirement time. We do this
				// by moving the creation time based on how far back we had to
				// look for messages. The creation time will therefore represent
				// the actual age of the message as it goes to TwitterFeed.

				timeStr = Long.toString((System.currentTimeMillis() - 1000 * age) / 1000);
				b.putString("created_time", timeStr);

				b.putString("updated_time",
						post.getString("updated_time"));

				// secondsDiffStr is stored in milliseconds (secondsDiff *= 1000 in
				// fetchHomeTimeline), so it is converted to seconds before it is subtracted. The
				// "60000" default uses that same stored unit.
				long checkSince = Long.valueOf(now)
						- Long.valueOf(secondsDiffStr) / 1000;

				// Only Current batches carry a checkFromTime; History batches get an empty string.
				if (currentOrHistory.equals("Current"))
					b.putString("checkFromTime", Long.toString(checkSince));
				else
					b.putString("checkFromTime", "");

				if (oldest < 0 || age < oldest) {
					oldest = age;
				}

				// Each optional key is read in its own try so that a missing key skips only that
				// field; buildPost sets attribution and sometimes attachment, and never sets the
				// others.
				try {
					b.putString("attribution", post.getString("attribution"));
				} catch (Exception ex) {
				}
				try {
					b.putString("actionLinks", post.getJSONObject("action_links")
							.toString());
				} catch (Exception ex) {
				}
				try {
					b.putString("attachment", post.getJSONObject("attachment")
							.toString());
				} catch (Exception ex) {
				}
				try {
					b.putString("app_data", post.getJSONObject("app_data")
							.toString());
				} catch (Exception ex) {
				}
				try {
					b.putString("comments", post.getJSONObject("comments")
							.toString());
				} catch (Exception ex) {
				}
				try {
					b.putString("likes", post.getJSONObject("likes").toString());
				} catch (Exception ex) {
				}
				try {
					b.putString("permalink", post.getString("permalink"));
				} catch (Exception ex) {
				}
				// When the post has a description, it is converted to HTML and also used as the
				// message if the message came out empty.
				try {
					String description = post.getString("description");
					if (description == null || description.equals("null"))
						description = "";
					String descriptionHTML = TwitterAccessor
							.toHtml(description);
					if (messageHTML.equals(""))
						b.putString("message", descriptionHTML);
					b.putString("description", descriptionHTML);
				} catch (Exception ex) {
				}

				try {
					b.putInt("type", post.getInt("type"));
				} catch (Exception ex) {
				}

				b.putString("HandleMode", handleMode);
				b.putString("CheckMode",
						(timed) ? "Timed" : "Instant");
				b.putString("CurrentOrHistory", currentOrHistory);
				// The counter is re-read from settings for every post and written back
				// incremented, so numbering continues across batches and restarts; a stored 0
				// starts it at 1, giving the first post 1 and storing 2.
				seqNum = settings.getInt("twitterSeqNum");
				if (seqNum == 0)
					seqNum = 1;
				b.putInt("TwitterseqNum", seqNum++);

				settings.setInt("twitterSeqNum", seqNum);

				pendingBundles.add(b);
			}
		} catch (Exception ex) {
			logException(ex);
		}

		// If the batch is Timed (normal) we must record the update timestamp.
		// We set the the time as just earlier than the oldest post, taking
		// the offset into account.
		if (timed && oldest > 0) {
			// Example: a smallest age of 30 s stores baseTime minus 29 s. A smallest age of 0, or
			// an empty batch, leaves the saved time alone.
			settings.setLong("TwitterLastCheckTime",
					baseTime - (oldest - 1) * 1000);
		}
	}

	/**
	 * Public and static, but enqueue overwrites it from the stored twitterSeqNum before each use.
	 */
	public static int seqNum = 1;

	/**
	 * With no entry limit the fetch is always timed. The window is the time since
	 * TwitterLastCheckTime, or four hours with none saved, capped by TwitterMaxPostAge and saved
	 * in milliseconds for enqueue. Timed fetches keep only posts newer than the window; untimed
	 * fetches keep every post that buildPost accepts. Either way, fetching stops once entryLimit
	 * posts are collected.
	 */
	private JSONArray fetchHomeTimeline(boolean timed, int entryLimit) {

		if ((entryLimit == 0))
			timed = true;

		String maxAge = settings.readState("TwitterMaxPostAge", true);

		long updateTime = settings.getLong("TwitterLastCheckTime");
		if (updateTime == 0) {
			// We have no last update time, so we just set it for 4 hours in
			// the past
			updateTime = System.currentTimeMillis() - 4 * 3600000;
		}
		// this is the number of seconds from updateTime till now
		long secondsDiff = (System.currentTimeMillis() - updateTime) / 1000;

		// now make sure it is not more than MaxPostAge, if selected
		if ((maxAge != null) && (!maxAge.equals("No max"))) {
			// Outside the try below, so a malformed max-age value throws out to checkTwitterFeed's
			// handler.
			int maxSeconds = parseMaxAge(maxAge);
			if (secondsDiff > maxSeconds) {
				secondsDiff = maxSeconds;
			}
		}

		secondsDiff *= 1000;

		// Save the time range; enqueue() uses it for the checkFromTime value.
		settings.saveState("LastTwitterSecondsDiff",
				Long.toString(secondsDiff));

		// Captured before the network call, so posts that arrive during the fetch fall inside the
		// next window.
		long now = System.currentTimeMillis();

		JSONArray feed = new JSONArray();
		try {
			if (accessor == null)
				accessor = BackgroundService.app.twitterAccessor;

			if (accessor.ensureLogin()) {
				long curTime = new Date().getTime();
				String curTimeAnon = Long.toString(curTime / 1000);
				// One home-timeline call; the posts built from it share curTimeAnon as their
				// capture time.
				List<Status> statuses = accessor.twitter.getHomeTimeline();
				log("checking after:" + new Date(curTime - secondsDiff).toString());

				if (statuses != null) {
					for (Status status : statuses) {
						JSONObject post = buildPost(status, curTimeAnon);
						if (post != null) {
							long limitSecond = Long.parseLong(post
									.getString("created_time")) * 1000;
							// Reads as (timed and newer than the window start) or untimed; for
							// example, with a 300000 ms window a timed fetch drops a post created
							// six minutes ago.
							if (timed
									&& (limitSecond > curTime - secondsDiff)
									|| !timed) {
								log ("GOOD");
								feed.put(post);
								if (entryLimit > 0) {
									if (feed.length() == entryLimit)
										break;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			logException(ex);
		}

		// If we are doing Timed processing, we must record the time of the last
		// completed request schedule so that we will know where to start from
		// when the next auto-fetch happens.
		if (timed) {
			// Save the current time so the next scheduled fetch will begin from
			// that time.
			// 'now' was set at the top of this routine...
			log("saving:" + new Date(now).toString());
			// A timed fetch records its start time even when the request failed or found nothing.
			settings.setLong("TwitterLastCheckTime", now);
			settings.getLong("TwitterLastCheckTime");
		}
		return feed;
	}

	/**
	 * The sending flag allows one sender thread at a time; a batch added while one runs is picked
	 * up by its loop, and the queue argument is passed on to enqueue as the handle mode.
	 */
	final void startDelivery(final String queue) {

		if (!sending) {
			sending = true;
			Thread senderThread = new Thread(new Runnable() {
				public void run() {
					while (pendingResults.size() > 0) {
						try {
							// Each entry is a Vector of the feed, "Timed" or "Instant", and
							// "Current" or "History", as built by checkTwitterFeed and onStatus; a
							// malformed entry is dropped silently.
							Vector val = (Vector) pendingResults.remove(0);
							JSONArray feed = (JSONArray) val.elementAt(0);
							String check = (String) val.elementAt(1);
							String hist = (String) val.elementAt(2);

							enqueue(queue, feed, check.equals("Timed"), hist);
						} catch (Exception e) {
						}
					}
					// Flushing starts only after every pending batch has been turned into bundles.
					startFlush();
					sending = false;
				}
			});
			senderThread.start();
		}
	}

	/**
	 * Reads the leading number before the first space as minutes, or as hours when the text
	 * contains "hour", and returns seconds; "2 hours" gives 2*60*60 = 7200 and "15 minutes" gives
	 * 900. A value without a space makes substring throw.
	 */
	private int parseMaxAge(String maxAge) {
		int spacePos = maxAge.indexOf(" ");
		int maxSeconds = Integer.parseInt(maxAge.substring(0, spacePos));
		if (maxAge.contains("hour")) {
			maxSeconds *= 60;
		}
		maxSeconds *= 60;
		return maxSeconds;
	}

	/**
	 * Returns the number of posts found, or a negative code: -2 when a check is already marked
	 * running, -5 when Twitter is disabled, -3 for a timed check while messages are set to Ignore,
	 * and -4 when spoken responses are not loaded.
	 */
	@SuppressWarnings("unchecked")
	public int checkTwitterFeed(boolean timed, int entryLimit) {

		log("checkTwitterFeed");
		// Cleared so isIgnored reloads the ignored list, picking up settings changes made since
		// the last check.
		ignoredFriends = null;
		// Will be set later to the number of posts found
		int postCount = 0;
		// Prevent re-entrancy
		if (checking) {
			checking = false;
			return -2;
		}

		try {
			if (settings == null)
				settings = new BulletProofDatabase(service);

			String twitterEnabled = settings.readState(
					"TwitterEnabled", true);
			if ((twitterEnabled == null) || (twitterEnabled.equals("No"))) {
				return -5;
			}
			// Without an entry limit the fetch is always done as Timed
			boolean timedFetch = timed;
			if (entryLimit == 0)
				timedFetch = true;

			// Timed checks are skipped while Twitter messages are ignored.
			String handleMode = settings.readState(
					"TwitterMessages", true);
			// Only timed checks are refused in Ignore mode; an explicit request goes on with the
			// default SpeakPrompt mode.
			if (timed)
				if ((handleMode == null) || (handleMode.equals("Ignore")))
					return -3;

			if (BackgroundService.app.responses == null)
				return -4;

			checking = true;
			// Default the handleMode
			if ((handleMode == null) || (handleMode.equals("Ignore")))
				handleMode = "SpeakPrompt";

			// Pending Twitter jobs are cleared before a new batch is fetched.
			BackgroundService.queueManager.clearQueue("TWITTER:FEED", false);

			friendSource = BackgroundService.app.twitterFriends;
			refreshFriends();

			// The fetch runs before the silent-mode test, so a timed fetch has already advanced
			// TwitterLastCheckTime when the ringer check below discards its posts.
			JSONArray feed = fetchHomeTimeline(timedFetch, entryLimit);

			String silentMode = settings.readState(
					"ObserveSilentModeTwitter", true);
			boolean silentModeSet = ((silentMode != null) && (silentMode
					.equals("Ignore") || silentMode.equals("On")));
			// With silent mode set to Ignore or On, a timed check while the ringer is not normal
			// returns 0 and delivers nothing.
			if (timed) {
				if (silentModeSet) {
					AudioManager audioManager = (AudioManager) service
							.getSystemService(Context.AUDIO_SERVICE);
					if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
						checking = false;
						return postCount;
					}
				}
			}

			// Only timed checks can set this flag, so the count announcement below is spoken for
			// every untimed check that finds posts.
			boolean askToExtendSilent = ((timed)
					&& (silentMode != null) && (silentMode.equals("Ignore")
					|| (silentMode.equals("Hold") || silentMode.equals("On"))));
			if ((timed) && (askToExtendSilent)) {
				AudioManager audioManager = (AudioManager) service
						.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					askToExtendSilent = false;
				}
			}

			if (feed != null) {
				postCount = feed.length();
				String friendstr = "";
				if (postCount > 0) {
					// Response 12 is the plural form and 11 the singular; "&count" becomes, for
					// example, "3 new" for a timed fetch and "3" otherwise.
					if (postCount > 1)
						friendstr = BackgroundService.app.responses.getResponse(
								"TwitterFeed/TwitterFeed", 12);
					else
						friendstr = BackgroundService.app.responses.getResponse(
								"TwitterFeed/TwitterFeed", 11);

					if (timedFetch)
						friendstr = friendstr
								.replace("&count", Integer.toString(postCount)
										+ " new");
					else
						friendstr = friendstr.replace("&count",
								Integer.toString(postCount));
					if (!askToExtendSilent) {
						if (!timed)
							service.speak(friendstr, 0, null);
					}
				}
				Vector v = new Vector();
				v.add(feed);
				v.add(timedFetch ? "Timed" : "Instant");
				// Since timedFetch is forced on when entryLimit is 0, a batch is History exactly
				// when it was fetched untimed.
				v.add(((!timedFetch) && (entryLimit != 0)) ? "History" : "Current");
				pendingResults.add(v);
				startDelivery(handleMode);

			}
		} catch (Exception ex) {
			service.handleException(ex);
		}
		checking = false;
		return postCount;
	}

	/**
	 * Set for the length of one check.
	 */
	private boolean checking;

	/**
	 * Runs on a new thread that exits early if stopped is set, Twitter is disabled or inactive, or
	 * messages are set to Ignore. After a five-second pause and a second stopped check, it opens
	 * the stream inside the check window and otherwise sets an alarm for the next window start.
	 */
	public void initialize() {
		Thread watchedThread = new Thread(new Runnable() {
			public void run() {
				if (stopped == true)
					return;
				feedQueue = new ArrayList();
				settings = new BulletProofDatabase(service);

				// Any earlier stream is cleaned up before the settings are re-read, so a
				// reinitialize never leaves two streams open.
				if (stream != null) {
					stream.cleanUp();
					stream = null;
				}

				streamDisabled = false;

				String enabled = settings.readState(
						"TwitterEnabled", true);
				if ((enabled == null) || (enabled.equals("No"))) {
					return;
				}
				String active = settings.readState(
						"TwitterActive", true);
				if ((active == null) || (active.equals("No"))) {
					return;
				}

				String handleMode = settings.readState(
						"TwitterMessages", true);
				if ((handleMode == null) || (handleMode.equals("Ignore"))) {
					return;
				}

				try {
					Thread.sleep(5000);
				} catch (Exception ex) {
				}

				// Checked again after the pause because stop() may have run meanwhile.
				if (stopped == true)
					return;
				if (accessor == null)
					accessor = new TwitterAccessor(BackgroundService.app);

				if (!isWithinCheckWindow()) {
					if (stopped == true)
						return;
					scheduleAlarm(0);
				} else {
					if (stopped == true)
						return;
					startStream();
				}
			}
		});
		watchedThread.start();
	}

	/**
	 * A positive argument fires that many milliseconds from now; zero or less fires at the next
	 * TwitterCheckAfter time. For example, with a start time of 08:00 and a clock of 09:00, that
	 * is 08:00 tomorrow.
	 */
	public void scheduleAlarm(long milliseconds) {

		try {
			// Schedule for the updateCheck begin time.. It may be before or
			// after now
			String timeCheckStart = settings.readState(
					"TwitterCheckAfter", true);

			long when = System.currentTimeMillis();
			long begin = TextUtils2.parseTime(timeCheckStart);

			// The parsed start is compared with currentTimeMillis, and one that has already passed
			// moves a day ahead.
			if (begin < when)
				begin += 86400000; // 24 hours in miliseconds

			if (milliseconds > 0)
				when = when + milliseconds;
			else
				when = begin;

			AlarmManager mgr = (AlarmManager) service
					.getSystemService(Context.ALARM_SERVICE);

			// Any previous alarm is cancelled, and the fixed request code with FLAG_UPDATE_CURRENT
			// makes the new PendingIntent replace the earlier one instead of adding a second.
			cancelAlarm();
			Intent i = new Intent(service, TwitterStreamReceiver.class);
			alarmIntent = PendingIntent.getBroadcast(BackgroundService.instance,
					64023, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP fires at wall-clock time even while the device sleeps, broadcasting to
			// TwitterStreamReceiver.
			mgr.set(AlarmManager.RTC_WAKEUP, when, alarmIntent);
			log("schedule:" + new Date(when).toString());

		} catch (Exception ex) {

			logException(ex);
		}
	}

	/**
	 * Writes the message and then one stack frame per line through log, so nothing appears unless
	 * logging is enabled.
	 */
	public void logException(Exception ex) {
		log(ex.getMessage());
		StringBuffer buff = new StringBuffer();
		for (StackTraceElement e : ex.getStackTrace()) {
			buff.append(e.toString());
			buff.append("\n");
		}
		log(buff.toString());

	}

	/**
	 * Does nothing when no alarm is held; after cancelling it clears the reference so a repeat
	 * call is a no-op.
	 */
	private void cancelAlarm() {
		AlarmManager mgr = (AlarmManager) service
				.getSystemService(Context.ALARM_SERVICE);
		if (alarmIntent != null) {
			mgr.cancel(alarmIntent);
			alarmIntent = null;
			log("Twitter stopped");
		}
	}

	TwitterFeedManager self;
	/**
	 * Static, so bundles queued by any instance share one list for the flush thread.
	 */
	static ArrayList pendingBundles = new ArrayList();
	boolean sending;
	ArrayList pendingResults = new ArrayList();
	ArrayList feedQueue;
	/**
	 * Guards startFlush the same way sending guards startDelivery.
	 */
	boolean flushing;
	/**
	 * Set by stop and cleared by listen; initialize's worker thread checks it before each step
	 * that would start the stream or an alarm.
	 */
	boolean stopped;

	/**
	 * Marks the stream disabled for all instances, closes it and falls back to an alarm one second
	 * away; startStream will then only log until the flag is cleared.
	 */
	final void disableStream() {
		streamDisabled = true;
		stream.cleanUp();
		stream = null;
		scheduleAlarm(1000);
	}

	/**
	 * True only when Twitter is active, both window times are set, and the current time lies
	 * between the parsed start and end, both ends included.
	 */
	final boolean isWithinCheckWindow() {
		boolean result = false;
		String active = settings.readState("TwitterActive",
				true);
		String afterTime = settings.readState("TwitterCheckAfter",
				true);
		String untilTime = settings.readState("TwitterCheckUntil",
				true);
		if ((active != null) && (!active.equals("No")) && (afterTime != null)
				&& (untilTime != null)) {
			long now = System.currentTimeMillis();
			result = (now >= TextUtils2.parseTime(afterTime) && now <= TextUtils2
					.parseTime(untilTime));
		}
		return result;
	}

	// Constructor for class
	public TwitterFeedManager(BackgroundService bs) {

		// initialize starts its worker thread at once, so the settings field is filled
		// asynchronously after construction.
		service = bs;
		self = this;
		initialize();
	}

	/**
	 * One flush thread at a time makes at most three passes over pendingBundles.
	 */
	final void startFlush() {

		if (!flushing) {
			flushing = true;
			Thread flushThread = new Thread(new Runnable() {
				public void run() {
					int tries = 0;
					while (pendingBundles.size() > 0) {
						if (tries++ >= 3)
							break;
						if (!flushQueue()) {
							// try flushing the pending jobs every 10 seconds
							try {
								Thread.sleep(10000);
							} catch (Exception e) {
							}
						}
					}
					flushing = false;
				}
			});
			flushThread.start();
		}
	}

	/**
	 * Each bundle is removed before delivery is tried, so one that cannot be delivered is logged
	 * and dropped rather than retried.
	 */
	final boolean flushQueue() {

		while (pendingBundles.size() > 0) {
			Bundle b = (Bundle) pendingBundles.remove(0);

			// When the background service is not up yet, it is started by an explicit intent and
			// given five seconds to initialize.
			if ((BackgroundService.app == null)
					|| (BackgroundService.instance == null)) {
				Intent i = new Intent(
						"com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(service.getPackageName());
				service.startService(i);
				// wait till service has time to start and initialize
				try {
					Thread.sleep(5000);
				} catch (Exception ex) {
				}
			}

			// try delivery once a second for up to 100 seconds
			int i = 0;
			// Polls once a second, up to 100 times, for the queue manager; each bundle goes to its
			// own queue under its jobName with type TWITTER:FEED.
			while (i++ < 100) {
				if (BackgroundService.queueManager == null) {
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
				} else {
					BackgroundService.queueManager.addJob(
							b.getString("queue"),
							b.getString("jobName"),
							"TWITTER:FEED", b);
					break;
				}
			}
			if (i >= 100)
				log("Failed to deliver message to TwitterFeed");
		}
		return true;
	}

	/**
	 * Colon-delimited list of ignored user ids read from settings; null means it must be reloaded
	 * on the next isIgnored call.
	 */
	String ignoredFriends;

	/**
	 * Reloads friend ids from the friends helper only when more than an hour (3600000 ms) has
	 * passed since the last load; otherwise the cached list stays.
	 */
	public void refreshFriends() {
		// Limit friends list refresh to no more than once an hour.
		long now = System.currentTimeMillis();
		if (now - friendsRefreshTime > 3600000) {
			friendsRefreshTime = now;
			friendIds = friendSource.getUids();
		}
	}

	/**
	 * Writes only when logging is enabled, prefixing each line with "TwitterRec>".
	 */
	final void log(String s) {

		if (BackgroundService.options.isLoggingEnabled() == true) {
			BackgroundService.instance.writeLog("TwitterRec>" + s);
		}
	}

	/**
	 * Matches ":id:" so that id 12 does not match a stored 123. With no settings yet it returns
	 * false without caching, so the next call tries again.
	 */
	public boolean isIgnored(String userID) {
		boolean result = false;
		// only checks if the userID is in ignored list
		if (ignoredFriends == null) {
			if (settings == null)
				return result;
			ignoredFriends = settings.readState(
					"IgnoredTwitterFriends", true);
		}
		if (ignoredFriends != null)
			result = ignoredFriends.contains(":" + userID + ":");
		return result;
	}

	/**
	 * Sets stopped first so a pending initialize thread stops short, then retries cancelAlarm
	 * every five seconds until it runs without throwing.
	 */
	public void stop() {
		// keeps a pending initialization thread from starting the stream
		stopped = true;
		boolean cancelled = false;
		while (!cancelled) {
			try {
				cancelAlarm();
				cancelled = true;
			} catch (Exception ex) {
				// maybe we haven't started yet, wait and try again
				try {
					Thread.sleep(5000);
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * Opens a filtered stream of friends' statuses when login succeeds. A failed login retries by
	 * alarm in one minute, and an empty friend list closes the stream and retries in one minute.
	 */
	public void startStream() {

		if (accessor == null)
			accessor = BackgroundService.app.twitterAccessor;

		if (streamDisabled) {
			log("status listener is disabled");
		} else if (!accessor.ensureLogin()) {
			log("Twitter not available or network down");
			scheduleAlarm(60000);
		} else {
			stream = accessor.createStream();
			if (stream == null) {
				log("exception getting twitter stream");
			} else {
				// Each callback runs on the stream's own thread and shares settings, friendIds,
				// ignoredFriends and pendingResults with the scheduled path.
				listener = new StatusListener() {

					@Override
					public void onDeletionNotice(
							StatusDeletionNotice statusDeletionNotice) {
						if (streamDisabled)
							return;

						if (friendIds != null)
							if (!friendIds.contains(Long.toString(statusDeletionNotice
									.getStatusId()))) {
								log("The Twitter stream has a problem. Switching to scheduled checking instead");
								disableStream();
							}
					}

					@Override
					public void onTrackLimitationNotice(
							int numberOfLimitedStatuses) {
					}

					@Override
					public void onScrubGeo(long userId, long upToStatusId) {
					}

					@Override
					public void onStatus(Status status) {

						// Statuses from authors outside the friend list return early, before any
						// settings are read.
						if (friendIds != null)
							if (!friendIds.contains(Long.toString(status
									.getUser().getId()))) {
								return;
							}

						// ignoredFriends is reloaded on next use so that
						// settings changes are picked up.
						ignoredFriends = null;
						String enabled = settings.readState(
								"TwitterEnabled", true);
						// Disabling Twitter or making it inactive closes the stream on the next
						// status without setting an alarm, so only initialize or listen restarts
						// it.
						if ((enabled == null) || (enabled.equals("No"))) {
							stream.cleanUp();
							stream = null;
							return;
						}
						String active = settings.readState(
								"TwitterActive", true);
						if ((active == null) || (active.equals("No"))) {
							stream.cleanUp();
							stream = null;
							return;
						}
						// Leaving the check window closes the stream and sets an alarm for the
						// next window start.
						if (!isWithinCheckWindow()) {
							stream.cleanUp();
							stream = null;
							scheduleAlarm(0);
							return;
						}
						refreshFriends();
						String handleMode = settings.readState(
								"TwitterMessages", true);
						if ((handleMode == null)
								|| (handleMode.equals("Ignore"))) {
							return;
						}
						if (BackgroundService.app.responses == null)
							return;

						if (handleMode.equals("Ignore"))
							handleMode = "SpeakPrompt";

						String silentMode = settings.readState(
								"ObserveSilentModeTwitter",
								true);
						boolean silentModeSet = ((silentMode != null) && (silentMode
								.equals("Ignore") || silentMode
								.equals("On")));
						if (silentModeSet) {
							AudioManager audioManager = (AudioManager) service
									.getSystemService(Context.AUDIO_SERVICE);
							if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
								return;
							}
						}

						JSONArray feed = new JSONArray();

						// One status is wrapped as a one-post Timed, Current batch with the
						// current time as its capture time, so its computed age is the time since
						// it was created.
						String curTimeAnon = Long
								.toString(new Date().getTime() / 1000);
						JSONObject post = buildPost(status,
								curTimeAnon);

						if (post != null) {
							feed.put(post);

							Vector v = new Vector();
							v.add(feed);
							v.add("Timed");
							v.add("Current");
							pendingResults.add(v);
							// Save the current time so the next
							// scheduled fetch will begin from that time.

							long now = System.currentTimeMillis();
							// Updated on every delivered stream post, so the next scheduled fetch
							// starts after the last streamed post.
							settings.setLong(
									"TwitterLastCheckTime", now);
							startDelivery(handleMode);
						}
					}

					@Override
					public void onException(Exception ex) {
					}

					@Override
					public void onStallWarning(StallWarning arg0) {
					}
				};
			}
			if (stream != null) {
				try {
					log("Connecting to Twitter");
					stream.addListener(listener);

					ignoredFriends = null;

					friendSource = BackgroundService.app.twitterFriends;
					refreshFriends();

					if (friendIds.size() != 0) {
						// The array is sized to the full friend list; ignored friends are skipped,
						// so their slots stay 0 at the end of the array.
						long[] tracks = new long[friendIds.size()];
						int i = 0;
						for (String friendId : (ArrayList<String>) friendIds) {
							if (isIgnored(friendId))
								continue;
							tracks[i++] = Long.parseLong(friendId);
							log("following:"
									+ Long.toString(tracks[i - 1]));
						}

						// Follows the given user ids with a count of 0, i.e. no backfill of
						// earlier statuses.
						FilterQuery query = new FilterQuery(0, tracks);

						stream.filter(query);
						log("listener started");
					} else {
						// no friends. Stop the stream and just requery
						// the state
						cancelAlarm();
						if (stream != null) {
							stream.cleanUp();
							stream = null;
						}
						log("No Twitter friends found");
						scheduleAlarm(60000);

					}
				} catch (Exception ex) {
					log("exception starting twitter listener");
					logException(ex);
				}
			}
		}
	}

	/**
	 * What the alarm receiver runs after stop(): a timed check of the home timeline, then the
	 * stream set up again (initialize is held off while stopped is set).
	 */
	public int start(boolean timed, int entryLimit) {
		// Returns checkTwitterFeed's result: the post count or one of its negative codes.
		return checkTwitterFeed(timed, entryLimit);
	}

	/**
	 * Clears the stop flag before initialize, because initialize's thread returns at once while it
	 * is set.
	 */
	public void listen() {
		stopped = false;
		initialize();
	}

	/**
	 * Acts only while the stream is disabled. Outside the window it clears the flag and sets an
	 * alarm for the next window start; inside the window the flag stays set and the check repeats
	 * in ten minutes (600000 ms).
	 */
	public void recheckStream() {
		if (streamDisabled) {
			if (!isWithinCheckWindow()) {
				streamDisabled = false;
				scheduleAlarm(0);
			} else
				scheduleAlarm(600000);
		}
	}

}
