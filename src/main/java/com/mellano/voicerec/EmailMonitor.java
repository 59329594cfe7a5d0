package com.mellano.voicerec;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;

import com.sun.mail.pop3.POP3Folder;

/**
 * Watches the user's mail accounts for new messages (checkEmail runs when an account's check alarm
 * fires). Each new message becomes a Bundle (fromAddress[], toAddress[], subject, message,
 * messageNumberString, EmailAccountRecNum, HandleMode, EmailseqNum ...) that is added to
 * messageQueue, where it waits until it is handed to the job engine as an EMAIL job, which
 * EmailReadMode announces. seqNum numbers the queued messages; its next value is kept in the
 * setting "emailSeqNum".
 */
public class EmailMonitor {

	public static int seqNum = 1;
	public static ArrayList messageQueue = new ArrayList();

	Context context;
	public BulletProofDatabase database;

	public EmailMonitor(Context context) {
		this.context = context;
		database = new BulletProofDatabase(context);
	}

	/**
	 * Checks the account whose record number is timerIndex for new mail: Exchange through EWS,
	 * IMAP and POP3 through JavaMail. New messages are queued as EMAIL jobs.
	 */
	public void checkEmail(int timerIndex) {
		EmailAccountDb accounts = new EmailAccountDb(context);
		String[] account = accounts.getAccount(Integer.toString(timerIndex));
		if (account == null || !"On".equals(account[17])) return;

		if ("EXCHANGE".equals(account[4])) {
			ExchangeCalendarSync exchange = new ExchangeCalendarSync(context);
			if (exchange.connect(account)) exchange.processNewMail(this, database);
		} else {
			checkMailbox(account, accounts);
		}
		submitQueuedMessages();
	}

	/**
	 * Hands the queued messages to the job engine (queue "EMAIL:<account record>", job named
	 * after the sender); they stay queued while the engine is not running.
	 */
	public void submitQueuedMessages() {
		if (BackgroundService.jobManager == null) return;
		synchronized (messageQueue) {
			while (messageQueue.size() > 0) {
				Bundle b = (Bundle) messageQueue.get(0);
				String[] from = b.getStringArray("fromAddress");
				b.putString("queue", "EMAIL:" + b.getString("EmailAccountRecNum"));
				b.putString("jobName", (from != null && from.length > 0) ? from[0] : "");
				BackgroundService.jobManager.submitJob(b.getString("queue"), b.getString("jobName"), "EMAIL", b);
				messageQueue.remove(0);
			}
		}
	}

	/**
	 * Reads the newest messages of an IMAP or POP3 inbox that arrived after the account's read
	 * mark ("lastCheckedMessageDate:<host>"; none yet means now, so mail already there is not
	 * announced). The same rules as for Exchange apply: mail is held while the ringer is silent
	 * unless HoldSilentMessages is set, and the account's importance setting (row 15: null or
	 * "Yes" = only mail from contacts, "No" = all mail) picks the messages to queue.
	 */
	public ArrayList checkMailbox(String[] account, EmailAccountDb accounts) {
		ArrayList result = new ArrayList();
		String markKey = "lastCheckedMessageDate:" + account[6];
		try {
			String holdText = database.readState("HoldSilentMessages", true);
			boolean hold = (holdText == null || holdText.equals("Off")) &&
					((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;

			long lastTimeRead = database.getLong(markKey);
			if (lastTimeRead == 0) {
				lastTimeRead = System.currentTimeMillis();
				database.setLong(markKey, lastTimeRead);
			}

			Store store = openStore(account);
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			int total = inbox.getMessageCount();
			log(account[0], "found:" + Integer.toString(total));
			long mark = lastTimeRead;
			for (int i = Math.max(1, total - 49); i <= total; i++) {
				Message msg = inbox.getMessage(i);
				Date received = msg.getReceivedDate() != null ? msg.getReceivedDate() : msg.getSentDate();
				if (received == null || received.getTime() <= lastTimeRead) continue;
				mark = Math.max(mark, received.getTime() + 1000);
				if (hold) continue;

				String uid = (inbox instanceof UIDFolder) ? Long.toString(((UIDFolder) inbox).getUID(msg))
						: ((POP3Folder) inbox).getUID(msg);
				if (msg.isSet(Flags.Flag.SEEN) || accounts.isMessageRead(account[0], uid, null)) continue;

				try {
					Bundle b = new Bundle();
					Address[] senders = msg.getReplyTo();
					if (senders == null || senders.length == 0) senders = msg.getFrom();
					b.putStringArray("fromAddress", addressList(senders, true));
					Address[] to = msg.getRecipients(Message.RecipientType.TO);
					String[] toList = addressList(to, false);
					b.putStringArray("toAddress", toList);

					String imp = account[15];
					if (((imp == null || imp.equals("Yes")) && isImportant(b)) || (imp != null && imp.equals("No"))) {
						b.putString("EmailAccountRecNum", account[0]);
						b.putString("HandleMode", account[13]);
						b.putString("subject", msg.getSubject());
						b.putString("message", formatMessage(bodyText(msg)));
						b.putString("messageNumberString", uid);
						// the number form, for the readers that take it (auto-reply): the IMAP UID, the POP3 message number
						b.putInt("messageNumber", (inbox instanceof UIDFolder) ? (int) ((UIDFolder) inbox).getUID(msg) : msg.getMessageNumber());
						b.putString("timestamp", Long.toString(received.getTime()));
						b.putInt("recipientCount", toList.length);

						seqNum = database.getInt("emailSeqNum");
						if (seqNum == 0) seqNum = 1;
						b.putInt("EmailseqNum", seqNum);
						seqNum++;
						database.setInt("emailSeqNum", seqNum);

						synchronized (messageQueue) {
							messageQueue.add(b);
						}
						result.add(b);
					}
				} catch (Exception e) {
					log(account[0], "Exception: " + e.getMessage());
				}
			}
			database.setLong(markKey, mark);
			inbox.close(false);
			store.close();
		} catch (Exception e) {
			log(account[0], "Failed to access inbox: " + e.getMessage());
		}
		return result;
	}

	private Store openStore(String[] account) throws Exception {
		boolean ssl = "SSL".equals(account[7]);
		String protocol = "POP3".equals(account[4]) ? "pop3" : "imap";
		int port = protocol.equals("pop3") ? (ssl ? 995 : 110) : (ssl ? 993 : 143);
		try {
			port = Integer.parseInt(account[8].trim());
		} catch (Exception e) {
		}
		if (ssl) protocol += "s";
		Properties props = new Properties();
		props.put("mail." + protocol + ".connectiontimeout", "30000");
		props.put("mail." + protocol + ".timeout", "60000");
		if ("TLS".equals(account[7])) {
			props.put("mail." + protocol + ".starttls.enable", "true");
			props.put("mail." + protocol + ".starttls.required", "true");
		}
		String login = (account[5] != null && !account[5].equals("")) ? account[5] : account[2];
		Store store = Session.getInstance(props).getStore(protocol);
		store.connect(account[6], port, login, account[3]);
		return store;
	}

	// "Name <address>" entries for senders with a name, plain addresses for the others
	private static String[] addressList(Address[] addresses, boolean withNames) {
		if (addresses == null) return new String[0];
		String[] list = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i] instanceof InternetAddress) {
				InternetAddress ia = (InternetAddress) addresses[i];
				list[i] = withNames && ia.getPersonal() != null ? ia.getPersonal() + " <" + ia.getAddress() + ">" : ia.getAddress();
			} else {
				list[i] = addresses[i].toString();
			}
		}
		return list;
	}

	// the plain text of a message: its text/plain part, else its text/html part without markup
	private static String bodyText(Part part) throws Exception {
		if (part.isMimeType("text/plain")) return String.valueOf(part.getContent());
		if (part.isMimeType("text/html")) return Html.fromHtml(String.valueOf(part.getContent())).toString();
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			String html = null;
			for (int i = 0; i < mp.getCount(); i++) {
				Part sub = mp.getBodyPart(i);
				if (sub.isMimeType("text/plain")) return String.valueOf(sub.getContent());
				if (html == null && (sub.isMimeType("text/html") || sub.isMimeType("multipart/*"))) html = bodyText(sub);
			}
			if (html != null) return html;
		}
		return "";
	}

	/**
	 * Log line of one mail account: to the service log, and to the account's connection log
	 * (shown with its details) when account is a record number.
	 */
	public void log(String account, String message) {
		if (BackgroundService.instance != null)
			BackgroundService.instance.logMessage("Email[" + account + "]: " + message);
		if (account.matches("\\d+")) {
			EmailAccountDb accounts = new EmailAccountDb(context);
			accounts.log(account, message);
			accounts.close();
		}
	}

	/**
	 * A message is important when one of its senders (Bundle "fromAddress", entries
	 * "Name <address>" or plain addresses) is in the user's contacts; the contact's id and name
	 * are put in the Bundle ("ContactID", "ContactName").
	 */
	public boolean isImportant(Bundle message) {
		String[] senders = message.getStringArray("fromAddress");
		if (senders == null) return false;
		for (String sender : senders) {
			if (sender == null) continue;
			String address = sender;
			int start = sender.lastIndexOf('<');
			int end = sender.lastIndexOf('>');
			if (start >= 0 && end > start) address = sender.substring(start + 1, end);
			address = address.trim();
			if (address.equals("")) continue;

			Cursor c = null;
			try {
				Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(address));
				c = context.getContentResolver().query(uri, new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID }, null, null, null);
				if (c != null && c.moveToFirst()) {
					// the sender, as EmailReadMode announces it
					String id = c.getString(0);
					c.close();
					c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
							new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
					message.putString("ContactID", id);
					if (c != null && c.moveToFirst()) message.putString("ContactName", c.getString(0));
					return true;
				}
			} catch (Exception e) {
				log(address, "Contact lookup failed: " + e.getMessage());
			} finally {
				if (c != null) c.close();
			}
		}
		return false;
	}

	/**
	 * Readies a message body for speaking: the quoted earlier messages of a reply are cut off
	 * (from an "-----Original Message-----" line, or quoted "> " lines), and runs of blank lines
	 * and spaces are collapsed.
	 */
	public String formatMessage(String body) {
		if (body == null) return "";
		int cut = body.indexOf("-----Original Message-----");
		if (cut >= 0) body = body.substring(0, cut);

		StringBuilder text = new StringBuilder();
		for (String line : body.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
			String trimmed = line.trim();
			if (trimmed.startsWith(">")) continue;
			if (trimmed.equals("")) {
				if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') text.append('\n');
				continue;
			}
			text.append(trimmed.replaceAll("[ \\t\\u00A0]+", " ")).append('\n');
		}
		return text.toString().trim();
	}
}
