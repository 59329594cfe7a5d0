package com.mellano.voicerec;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The chat (XMPP) transport, over Smack: one connection for each enabled chat account of
 * XmppAccountDatabase, logged in with the account's address, password, server address, port and
 * service name. The accounts' rosters are the chat contacts, as rows [account address>contact
 * address, name, contact address]; messages go out through the account in the recipient id (the first connected one
 * for a bare address), and an arriving message becomes an XMPP job of the job engine (queue
 * "XMPP:<sender>") that XmppMode handles, as the account's Handle Incoming setting says.
 */
public class XmppConnector {
	static XmppConnector instance;

	Context context;
	/** Logged-in connections and their account rows, by account address. */
	final LinkedHashMap connections = new LinkedHashMap();
	final LinkedHashMap accounts = new LinkedHashMap();
	final Object loginLock = new Object();

	XmppConnector(Context context) {
		this.context = context;
	}

	public static synchronized XmppConnector get(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// a new app process (application) starts without connections
		if (instance == null || instance.context != app)
			instance = new XmppConnector(app);
		return instance;
	}

	/**
	 * Logs in each enabled account that has no connection yet and closes the connections of
	 * accounts that are gone, disabled or changed. Then the chat modes rebuild their contact
	 * grammars. Runs the logins on the calling thread.
	 */
	public void connectAll(XmppAccountDatabase db) {
		synchronized (loginLock) {
			connectAccounts(db);
		}
	}

	private void connectAccounts(XmppAccountDatabase db) {
		ArrayList rows = db.queryAccounts(null, null);
		LinkedHashMap wanted = new LinkedHashMap();
		for (Iterator i = rows.iterator(); i.hasNext();) {
			String[] row = (String[]) i.next();
			if (row[2] != null && row[2].contains("@") && !"Off".equals(row[11]))
				wanted.put(row[2].toLowerCase(), row);
		}
		boolean changed = false;
		synchronized (this) {
			for (Iterator i = new ArrayList(connections.keySet()).iterator(); i.hasNext();) {
				String address = (String) i.next();
				String[] row = (String[]) wanted.get(address);
				XMPPTCPConnection connection = (XMPPTCPConnection) connections.get(address);
				if (row == null || !java.util.Arrays.equals(row, (String[]) accounts.get(address)) || !connection.isConnected()) {
					connections.remove(address);
					accounts.remove(address);
					connection.disconnect();
					changed = true;
				}
			}
		}
		for (Iterator i = wanted.values().iterator(); i.hasNext();) {
			String[] row = (String[]) i.next();
			String address = row[2].toLowerCase();
			synchronized (this) {
				if (connections.containsKey(address))
					continue;
			}
			XMPPTCPConnection connection = login(row);
			if (connection != null) {
				synchronized (this) {
					connections.put(address, connection);
					accounts.put(address, row);
				}
				changed = true;
			}
		}
		if (changed)
			contactsChanged();
	}

	/** One account's connection, logged in and with its roster loaded; null when that failed. */
	XMPPTCPConnection login(final String[] account) {
		final String address = account[2].toLowerCase();
		String user = address.substring(0, address.indexOf('@'));
		String domain = account[6] != null && account[6].length() > 0 ? account[6] : address.substring(address.indexOf('@') + 1);
		String server = account[4] != null && account[4].length() > 0 ? account[4] : domain;
		int port = 5222;
		try {
			port = Integer.parseInt(account[5].trim());
		} catch (Exception e) {
			// the usual chat port
		}
		XMPPTCPConnection connection = null;
		try {
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
					.setUsernameAndPassword(user, account[3])
					.setXmppDomain(domain)
					.setHostAddress(InetAddress.getByName(server))
					.setPort(port)
					.setSecurityMode(SecurityMode.required)
					.setResource("voicerec")
					.build();
			connection = new XMPPTCPConnection(config);
			connection.connect();
			connection.login();
			Roster roster = Roster.getInstanceFor(connection);
			if (!roster.isLoaded())
				roster.reloadAndWait();
			connection.addAsyncStanzaListener(new StanzaListener() {
				public void processStanza(Stanza stanza) {
					received(address, (Message) stanza);
				}
			}, StanzaTypeFilter.MESSAGE);
			log("Logged in: " + address);
			return connection;
		} catch (Exception e) {
			if (connection != null)
				connection.disconnect();
			log("Login failed for " + address + ": " + e);
			return null;
		}
	}

	/** The chat contacts of every connected account, rows [account address>contact address, name, contact address]. */
	public synchronized ArrayList contacts() {
		ArrayList rows = new ArrayList();
		for (Iterator i = connections.entrySet().iterator(); i.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) i.next();
			Roster roster = Roster.getInstanceFor((XMPPTCPConnection) entry.getValue());
			for (RosterEntry contact : roster.getEntries()) {
				String jid = contact.getJid().toString();
				String name = contact.getName();
				if (name == null || name.length() == 0)
					name = jid.substring(0, jid.indexOf('@') > 0 ? jid.indexOf('@') : jid.length());
				rows.add(new String[] { entry.getKey() + ">" + jid, name, jid });
			}
		}
		return rows;
	}

	/** Addresses of the accounts logged in now. */
	public synchronized ArrayList connectedAccounts() {
		return new ArrayList(connections.keySet());
	}

	/**
	 * Sends a chat message. The recipient is "account>address[/resource]" (a contact id or a
	 * sender) or a bare address, which goes through the first account logged in. False when no
	 * account could send it.
	 */
	public boolean send(String recipient, String text) {
		String account = null;
		String to = recipient;
		int split = recipient.indexOf('>');
		if (split > 0) {
			account = recipient.substring(0, split).toLowerCase();
			to = recipient.substring(split + 1);
		}
		int slash = to.indexOf('/');
		if (slash > 0)
			to = to.substring(0, slash);
		XMPPTCPConnection connection;
		synchronized (this) {
			connection = (XMPPTCPConnection) (account != null ? connections.get(account) : null);
			if (connection == null && !connections.isEmpty())
				connection = (XMPPTCPConnection) connections.values().iterator().next();
		}
		if (connection == null) {
			log("No chat account is logged in; message to " + recipient + " not sent");
			return false;
		}
		try {
			connection.sendStanza(connection.getStanzaFactory().buildMessageStanza()
					.to(JidCreate.entityBareFrom(to)).ofType(Message.Type.chat).setBody(text).build());
			log("Sent to " + to);
			return true;
		} catch (Exception e) {
			log("Send to " + to + " failed: " + e);
			return false;
		}
	}

	/**
	 * An arriving message becomes an XMPP job: fromAddress is "account>sender/resource", ContactID
	 * and ContactName come from the roster, HandleMode from the account. An account that requires
	 * a contact record ignores senders that are not on its roster.
	 */
	void received(String account, Message message) {
		String body = message.getBody();
		if (body == null || message.getFrom() == null)
			return;
		String from = message.getFrom().toString();
		String bare = message.getFrom().asBareJid().toString();
		String contactId = "";
		String contactName = "";
		String[] row;
		synchronized (this) {
			row = (String[]) accounts.get(account);
			XMPPTCPConnection connection = (XMPPTCPConnection) connections.get(account);
			RosterEntry entry = connection == null ? null : Roster.getInstanceFor(connection).getEntry(message.getFrom().asBareJid());
			if (entry != null) {
				contactId = account + ">" + bare;
				contactName = entry.getName() != null ? entry.getName() : "";
			}
		}
		if (row != null && "Yes".equals(row[9]) && contactId.length() == 0) {
			log("Ignored a message from " + bare + ": not a chat contact");
			return;
		}
		Bundle data = new Bundle();
		data.putString("fromAddress", account + ">" + from);
		data.putString("message", body);
		data.putString("ContactID", contactId);
		data.putString("ContactName", contactName);
		data.putString("HandleMode", row != null && row[7] != null && row[7].length() > 0 ? row[7] : "NotifyPrompt");
		data.putString("queue", "XMPP:" + bare);
		data.putString("jobName", contactName.length() > 0 ? contactName : bare);
		for (int tries = 0; tries < 100; tries++) {
			if (BackgroundService.jobManager != null) {
				BackgroundService.jobManager.submitJob(data.getString("queue"), data.getString("jobName"), "XMPP", data);
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The chat modes of the service and of the activity rebuild their contact grammars. */
	void contactsChanged() {
		if (BackgroundService.appDatabase != null && BackgroundService.appDatabase.xmppMode instanceof XmppMode)
			((XmppMode) BackgroundService.appDatabase.xmppMode).startResetThread();
		if (ActivityMain.instance != null && ActivityMain.instance.getMode(10043) instanceof XmppMode)
			((XmppMode) ActivityMain.instance.getMode(10043)).startResetThread();
	}

	void log(String text) {
		if (BackgroundService.logger != null)
			BackgroundService.logger.logXmppMessage(text);
		else
			Log.d("bullet", "XMPP " + text);
	}
}
