/*
 * Persists two values from a d session into private SharedPreferences named facebook-session and
 * loads them back. saveSession and restoreSession pair up through the same two keys, and
 * clearSession empties the whole file.
 */
package com.mellano.voicerec.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.a.d;

public class FacebookSessionStore {

    private static final String PREFS_NAME = "facebook-session";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String EXPIRES_IN_KEY = "expires_in";

    public static boolean saveSession(d session, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(ACCESS_TOKEN_KEY, session.d());
        editor.putLong(EXPIRES_IN_KEY, session.e());
        // commit writes synchronously and returns false if the write fails.
        return editor.commit();
    }

    public static boolean restoreSession(d session, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing saved, the defaults null and 0 are passed to b and a, and the method
        // returns whatever session.b() reports afterwards.
        session.b(savedSession.getString(ACCESS_TOKEN_KEY, null));
        session.a(savedSession.getLong(EXPIRES_IN_KEY, 0));

        return session.b();
    }

    /**
     * Removes every key in the file, and the result of commit is ignored.
     */
    public static void clearSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

}
