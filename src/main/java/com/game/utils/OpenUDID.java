/*
 * Keeps one random UUID per install as a static value loaded by init. The first init stores a new
 * id, and later inits read that same stored id back. getOpenUDID returns null until init has run.
 */
package com.game.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's open device id: made once and kept in SharedPreferences "openudid_prefs" under
 * "openudid", where OpenUDIDService reads it to serve it to other apps.
 */
public class OpenUDID {
    public static final String PREFS_NAME = "openudid_prefs";
    public static final String PREF_KEY = "openudid";

    private static String sOpenUDID = null;

    public static void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored id is always reused, so the value stays stable across starts and reinstalls
        // only reset it when the preferences are wiped.
        sOpenUDID = preferences.getString(PREF_KEY, null);
        if (sOpenUDID == null) {
            sOpenUDID = UUID.randomUUID().toString();
            // The static field is set before the asynchronous apply, so getOpenUDID returns the
            // new id immediately.
            preferences.edit().putString(PREF_KEY, sOpenUDID).apply();
        }
    }

    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
