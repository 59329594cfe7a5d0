/*
 * Connects NFC tags to ActivityMain for reading and writing. processRows arms a write of the given
 * strings and setCallback arms a read, and both enable foreground dispatch on the UI thread. When
 * a tag arrives, onTagDiscovered works on a new thread: it either writes the pending strings as
 * records, or reads the tag and hands rows to the read callback. With no callback, it queues
 * app-specific payloads as commands instead, then clears the read callback and disables dispatch.
 * handleIntent stores a matching intent, isAvailable later passes it to the dispatcher once, and
 * the flags and callbacks are shared between the UI thread and the worker thread.
 */
package com.mellano.voicerec;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class NfcActivityHandler extends NfcSupport implements NfcReadListener, NfcWriteListener, NfcTagListener {

    ActivityMain activity;

    protected VoiceMode writeCallback;
    protected VoiceMode readCallback;

    Intent intent;
    protected NdefReader tagReader;
    protected NdefWriter tagWriter;
    protected NdefMessage[] messages;

    protected ArrayList pendingStrings;
    protected NfcForegroundDispatcher tagHandler;
    
    // false while a received intent waits to be processed
    protected boolean idle = true;
    protected boolean writing = false;

    /**
     * Without the NFC system feature, tagHandler, tagReader and tagWriter stay null, so isEnabled
     * reports false and setCallback and processRows do nothing.
     */
    public NfcActivityHandler(ActivityMain _activity) {

        activity = _activity;

        if (!activity.getPackageManager().hasSystemFeature("android.hardware.nfc")) {

            initUnsupported();

        } else  {

            tagHandler = new NfcForegroundDispatcher(this);

            tagHandler.setTagListener(this);

            initTagHandlers();

        }

    }

    /**
     * Builds one MIME record per pending string, in list order. Each is typed
     * application/com.mellano.voicerec, with an empty id and the string's US-ASCII bytes as
     * payload, so three strings give three records. Characters outside ASCII are encoded as '?'.
     */
    @SuppressLint("NewApi")
    final NdefRecord[] buildRecords() {

        NdefRecord[] records = new NdefRecord[pendingStrings.size()];

        int recordIndex = 0;

        for (final String record : (ArrayList<String>) pendingStrings) {

            records[recordIndex] = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                    "application/com.mellano.voicerec".getBytes(Charset.forName("US-ASCII")),
                    new byte[0], record.getBytes(Charset.forName("US-ASCII")));

            recordIndex++;

        }

        return records;

    }

    @Override
    public void onDiscovered() {

    }

    /**
     * With required 120 and available 48, the message reads "Write failed: Not enough room:
     * required: 120 available: 48".
     */
    @Override
    public void onNotEnoughRoom(int required, int available) {

        showError("Write failed: Not enough room: required: " +
                Integer.toString(required) + " available: " + Integer.toString(available));

    }

    /**
     * Arms a read: the callback is stored only when dispatch can be enabled, and the next tag
     * delivers its rows to it once.
     */
    @Override
    public void setCallback(final VoiceMode handler) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (tagHandler != null) {

                    tagHandler.enableDispatch();

                    readCallback = handler;

                }

            }

        });

    }

    @Override
    public void onWriteError(Exception e) {

        showError("Write failed: " + e.toString());

    }

    @Override
    public void onWriteStart() {

    }

    @Override
    public void onWriteComplete() {

    }

    /**
     * Does nothing when no activity is set.
     */
    public void showError(final String s) {

        if (activity != null) {

            activity.showMessage(s);

        }

    }

    /**
     * Arms a write: the next discovered tag receives these rows as records unless another call
     * replaces them first. The callback gets 1 on success and -1 when writeTag reports failure.
     */
    @Override
    public void processRows(final ArrayList rows, final VoiceMode callback) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (tagHandler != null) {

                    tagHandler.enableDispatch();

                    writing = true;

                    pendingStrings = rows;

                    writeCallback = callback;

                }

            }

        });

    }

    @Override
    public void onMessagesRead(final NdefMessage[] messages) {

        int messageCount = messages.length;

        // onTagDiscovered reads this field after readTag returns true.
        this.messages = messages;

    }

    /**
     * Accepts only NDEF, tag and tech discovery intents. A match is stored and clears idle so
     * isAvailable processes it; other or null intents return false and change nothing.
     */
    @Override
    public boolean handleIntent(Intent _intent) {

        boolean ret = false;

        if (_intent != null && (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(_intent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(_intent.getAction())
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(_intent.getAction()))) {

            intent = _intent;

            idle = false;

            ret = true;

        }

        return ret;

    }

    @Override
    @SuppressLint("NewApi")
    public boolean onTagDiscovered(final Intent tagIntent, String foregroundPackage) {

        // This static flag on ActivityMain is set for every discovered tag, whether it is then
        // written or read.
        ActivityMain.nfcTagDiscovered = true;

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (writing) {

                    // Cleared before writing, so a failed or throwing write is not repeated on the
                    // next tag. An exception is only logged, and writeCallback is not called.
                    writing = false;

                    try {

                        NdefRecord[] records = buildRecords();

                        NdefMessage nfcMessage = new NdefMessage(records);

                        if (tagWriter.writeTag(nfcMessage, tagIntent)) {

                            writeCallback.handleResult(1);

                        } else {

                            writeCallback.handleResult(-1);

                        }

                    } catch (Exception e) {

                        activity.logException(e);

                    }

                } else {

                    // Builds one row list per NDEF message, in message order. Each list holds
                    // {tnf, type, payload} arrays for its records, or stays empty when no read
                    // callback is set.
                    ArrayList rows = new ArrayList();

                    if (tagReader.readTag(tagIntent)) {

                        if (messages != null) {

                            for (int messageIndex = 0; messageIndex < messages.length; messageIndex++) {

                                ArrayList row = new ArrayList();

                                NdefRecord[] records = messages[messageIndex].getRecords();

                                for (int recordIndex = 0; recordIndex < records.length; recordIndex++) {

                                    short tnf = records[recordIndex].getTnf();

                                    String type = new String(records[recordIndex].getType());

                                    // Type and payload bytes are decoded with the platform default
                                    // charset.
                                    String payload = new String(records[recordIndex].getPayload());

                                    // without a read callback, tag records of this app run as commands
                                    if (readCallback == null &&
                                            tnf == NdefRecord.TNF_MIME_MEDIA && type.equals("application/com.mellano.voicerec")) {

                                        // Each matching record queues its own ad-hoc job, with the
                                        // payload as the single speech match, after input is
                                        // stopped and the display reset.
                                        ArrayList<String> matches = new ArrayList<>();

                                        matches.add(new String(payload));

                                        Bundle inputBundle = new Bundle();

                                        inputBundle.putStringArrayList("matches", matches);

                                        inputBundle.putString("queue", "ADHOC");

                                        inputBundle.putString("jobName", "NFC Tag Command");

                                        activity.stopInput();

                                        activity.resetDisplay();

                                        activity.showAlert(100);

                                        activity.showSection("REQUESTS", false);

                                        activity.queueJob(inputBundle.getString("queue"),
                                                inputBundle.getString("jobName"), "AUTOREQUEST", inputBundle);

                                    }

                                    if (readCallback != null) {

                                        row.add(new String[]{ Integer.toString(tnf), type, payload  });

                                    }

                                }

                                rows.add(row);

                            }

                        }

                    }

                    if (readCallback != null) {

                        readCallback.handleResult(rows);

                    }

                }

                // Cleared after every tag, whether written or read, so a read callback serves one
                // tag only. Dispatch is then switched off on the UI thread until setCallback or
                // processRows enables it again.
                readCallback = null;

                if (tagHandler != null) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            tagHandler.disableDispatch();

                        }

                    });

                }

            }

        }).start();

        // Always reports the tag as handled, before the worker thread finishes.
        return true;

    }

    @Override
    public void onReadFinished() {

    }

    @Override
    public void onWriteFailed(Exception e) {

        showError("Write failed: " + e.toString());

    }

    @Override
    public void onNotWritable() {

        showError("Write failed: Not Writable");

    }

    @Override
    public void onCannotWriteTech() {

        showError("Write failed: CannotWriteTech");

    }

    @Override
    public boolean isEnabled() {

        return tagHandler != null;

    }

    protected void initUnsupported() {

    }

    protected void initTagHandlers() {

        tagReader = new NdefReader(activity);

        tagReader.setListener(this);

        tagWriter = new NdefWriter(activity);

        tagWriter.setListener(this);

    }

    /**
     * Consumes the stored intent at most once: idle is reset before forwarding, so a second call
     * returns false until handleIntent stores another intent.
     */
    @Override
    public boolean isAvailable() {

        boolean ret = false;

        if (tagHandler != null && !idle) {

            idle = true;

            ret = tagHandler.handleIntent(intent);

        }

        return ret;

    }

    @Override
    public void stop() {

    }

}
