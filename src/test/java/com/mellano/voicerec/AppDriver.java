package com.mellano.voicerec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.voicerec.full.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the app under Robolectric as Android would, for the start (Start) and the tests: the system
 * creates BackgroundService when it is bound, then full.MainActivity is created, started and
 * resumed, and its own code binds the service. A spoken request is handed to the activity's
 * RecognitionListener as the speech recognizer's result.
 */
public class AppDriver {

    public final Application app;
    public BackgroundService service;
    public MainActivity activity;
    private ActivityController<MainActivity> controller;
    private int spokenSeen;

    public AppDriver() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the service and the activity and waits until the voice modes are loaded. */
    public AppDriver start() {
        ServiceController<BackgroundService> serviceController = Robolectric.buildService(BackgroundService.class).create();
        service = serviceController.get();
        Intent bindIntent = new Intent(app, BackgroundService.class);
        IBinder binder = service.onBind(bindIntent);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), binder);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> BackgroundService.voiceReady && ActivityMain.serviceConnected, 120000);
        settle();
        return this;
    }

    /** Hands one spoken request to the app as the recognizer's result, then lets it answer. */
    public void say(String text) {
        Bundle results = new Bundle();
        ArrayList<String> phrases = new ArrayList<>();
        phrases.add(text);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, phrases);
        activity.recognitionListener.onResults(results);
        settle();
    }

    /** Runs the main looper and waits for the background work to go quiet. */
    public void settle() {
        int quiet = 0;
        long end = System.currentTimeMillis() + 20000;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            sleep(40);
        }
    }

    /** The texts the app spoke since the last call. */
    public List<String> spoken() {
        List<String> out = new ArrayList<>();
        synchronized (activity.spokenLog) {
            for (int i = spokenSeen; i < activity.spokenLog.size(); i++) out.add(String.valueOf(activity.spokenLog.get(i)));
            spokenSeen = activity.spokenLog.size();
        }
        return out;
    }

    /** The rows the conversation list shows, top to bottom. */
    public List<String> screen() {
        List<String> out = new ArrayList<>();
        ListView list = (ListView) activity.findViewById(ViewIds.conversationList);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter == null) return out;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(ViewIds.rowText);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** The Intents the app started or broadcast since the last call. */
    public List<Intent> intents() {
        List<Intent> out = new ArrayList<>();
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) out.add(next);
        while ((next = shadowApp.getNextStartedService()) != null) out.add(next);
        out.addAll(shadowApp.getBroadcastIntents());
        shadowApp.clearBroadcastIntents();
        return out;
    }

    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void waitFor(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the app did not get ready");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
