package com.mellano.voicerec;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Client of the Google+ service of the BulletProof Gateway module (package com.mellano.gateway).
 * It binds to the gateway's service and talks to it with Messages: each request carries its
 * arguments in a Bundle and a request number in arg1, and the gateway answers to replyTo with the
 * same number. Query answers hold one String[] row per extra "0", "1", ... and "ERROR" on a
 * failure; they are handed back as an Intent, as PlusContactsAccess reads them.
 */
public class PlusClient {
    public static final String GATEWAY_PACKAGE = "com.mellano.gateway";
    public static final String GATEWAY_ACTION = "com.mellano.gateway.PLUS";
    static final String PLUS_APP_PACKAGE = "com.google.android.apps.plus";

    static final int MSG_SET_ACCOUNT = 1;
    static final int MSG_QUERY_USERS = 2;
    static final int MSG_QUERY_FEED = 3;
    static final int MSG_SEND = 4;
    static final int MSG_POST = 5;

    static final long SEND_TIMEOUT = 2000;
    /** Time allowed for a request and its answer to travel between the app and the gateway. */
    static final long REPLY_MARGIN = 1000;
    static final long POST_TIMEOUT = 10000;

    Context context;
    Messenger gateway;
    Messenger replies;
    HandlerThread replyThread;
    boolean bound;
    boolean connecting;
    String account;
    int nextRequest = 1;
    final HashMap pending = new HashMap();

    ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (PlusClient.this) {
                gateway = new Messenger(binder);
                connecting = false;
            }
            // the gateway learns the account as soon as there is a connection
            if (account != null)
                deliver(MSG_SET_ACCOUNT, accountBundle(), null);
        }

        public void onServiceDisconnected(ComponentName name) {
            synchronized (PlusClient.this) {
                gateway = null;
                connecting = bound;
            }
        }
    };

    /** A pending request: the latch its caller waits on and the answer once it came. */
    static class Reply {
        final CountDownLatch done = new CountDownLatch(1);
        Bundle data;
    }

    public PlusClient(Context context) {
        this.context = context;
        replyThread = new HandlerThread("PlusClient");
        replyThread.start();
        replies = new Messenger(new Handler(replyThread.getLooper()) {
            public void handleMessage(Message msg) {
                Reply reply;
                synchronized (pending) {
                    reply = (Reply) pending.remove(Integer.valueOf(msg.arg1));
                }
                if (reply != null) {
                    reply.data = msg.getData();
                    reply.done.countDown();
                }
            }
        });
        connect();
    }

    /** Binds to the gateway's service; false when the gateway module is not installed. */
    synchronized boolean connect() {
        if (bound)
            return true;
        Intent intent = new Intent(GATEWAY_ACTION);
        intent.setPackage(GATEWAY_PACKAGE);
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        connecting = bound;
        return bound;
    }

    synchronized void disconnect() {
        if (bound) {
            try {
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
        bound = false;
        connecting = false;
        gateway = null;
    }

    public synchronized boolean isConnected() {
        return gateway != null;
    }

    public synchronized boolean isConnecting() {
        return connecting && gateway == null;
    }

    /** Binds again when there is no connection and none is on its way. */
    public void reconnect() {
        if (!isConnected() && !isConnecting()) {
            disconnect();
            connect();
        }
    }

    /** Drops a connection that gave an error or no answer, and starts a new one. */
    public void resetConnection() {
        disconnect();
        connect();
    }

    public void setAccount(String accountName) {
        boolean changed = accountName != null && !accountName.equals(account);
        account = accountName;
        if (changed && isConnected())
            deliver(MSG_SET_ACCOUNT, accountBundle(), null);
    }

    private Bundle accountBundle() {
        Bundle args = new Bundle();
        args.putString("account", account);
        return args;
    }

    public Intent queryUsers(String[] projection, String selection, String[] selectionArgs,
                             String sortOrder, long timeout) {
        return queryUsersWithTimeout(projection, selection, selectionArgs, sortOrder, timeout);
    }

    /**
     * Asks the gateway for user or activity rows; timeout (ms) is the time the gateway may spend on
     * the query, and the answer is awaited that long plus the delivery margin. Null when there is
     * no connection or no answer in time.
     */
    public Intent queryUsersWithTimeout(String[] projection, String selection, String[] selectionArgs,
                                        String sortOrder, long timeout) {
        Bundle args = queryBundle(projection, selection, selectionArgs, sortOrder);
        args.putLong("timeout", timeout);
        Bundle answer = request(MSG_QUERY_USERS, args, Math.max(timeout, 0) + REPLY_MARGIN);
        return toIntent(answer);
    }

    /** Asks the gateway for at most maxMessages feed rows. */
    public Intent queryFeed(String[] projection, String selection, String[] selectionArgs,
                            String sortOrder, long maxMessages) {
        Bundle args = queryBundle(projection, selection, selectionArgs, sortOrder);
        args.putLong("max", maxMessages);
        return toIntent(request(MSG_QUERY_FEED, args, SEND_TIMEOUT));
    }

    private Bundle queryBundle(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Bundle args = accountBundle();
        args.putStringArray("projection", projection);
        args.putString("selection", selection);
        args.putStringArray("selectionArgs", selectionArgs);
        args.putString("sortOrder", sortOrder);
        return args;
    }

    private Intent toIntent(Bundle answer) {
        if (answer == null)
            return null;
        Intent result = new Intent(GATEWAY_ACTION);
        result.putExtras(answer);
        return result;
    }

    /**
     * Sends a message; a null recipient is a request for access to the named connection. True
     * when the gateway took it without an error.
     */
    public boolean send(String to, String message) {
        Bundle args = accountBundle();
        args.putString("to", to);
        args.putString("message", message);
        Bundle answer = request(MSG_SEND, args, SEND_TIMEOUT);
        return answer != null && answer.getString("ERROR") == null;
    }

    /**
     * Posts a status update (wall and thread null), a wall post or a comment on a thread. Gives the
     * new post's id, or -1 when it failed.
     */
    public long post(String wall, String thread, String text) {
        Bundle args = accountBundle();
        args.putString("wall", wall);
        args.putString("thread", thread);
        args.putString("text", text);
        Bundle answer = request(MSG_POST, args, POST_TIMEOUT);
        if (answer == null || answer.getString("ERROR") != null)
            return -1;
        String id = answer.getString("id");
        if (id == null)
            return answer.getLong("id", -1);
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            // Plus ids are not always numbers: any id at all means the post was made
            return id.length() > 0 ? 1 : -1;
        }
    }

    /**
     * Opens the Google+ share box with the text, addressed to the wall owner. Must run on the UI
     * thread.
     */
    public void shareOnWall(String id, String name, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage(PLUS_APP_PACKAGE);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra("com.google.android.apps.plus.RECIPIENT_IDS", new String[] { id });
        share.putExtra("com.google.android.apps.plus.RECIPIENT_DISPLAY_NAMES", new String[] { name });
        if (!(context instanceof Activity))
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(share);
        } catch (Exception e) {
            // no Google+ app: let the user pick any app that shares text
            share.setPackage(null);
            Intent chooser = Intent.createChooser(share, name);
            if (!(context instanceof Activity))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }

    /** Sends one request and waits up to timeout ms for its answer; null on no connection or time-out. */
    private Bundle request(int what, Bundle args, long timeout) {
        Reply reply = new Reply();
        Integer key;
        synchronized (pending) {
            key = Integer.valueOf(nextRequest++);
            pending.put(key, reply);
        }
        if (!deliver(what, args, key)) {
            synchronized (pending) {
                pending.remove(key);
            }
            return null;
        }
        try {
            reply.done.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        synchronized (pending) {
            pending.remove(key);
        }
        return reply.data;
    }

    private boolean deliver(int what, Bundle args, Integer key) {
        Messenger target;
        synchronized (this) {
            target = gateway;
        }
        if (target == null)
            return false;
        Message msg = Message.obtain(null, what);
        msg.arg1 = key == null ? 0 : key.intValue();
        msg.setData(args);
        msg.replyTo = replies;
        try {
            target.send(msg);
            return true;
        } catch (Exception e) {
            synchronized (this) {
                gateway = null;
            }
            return false;
        }
    }
}
