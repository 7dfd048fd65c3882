/*
 * Persists two flags for the receive screen in the app's default SharedPreferences: whether the
 * intro was already shown and whether the bottom sheet is collapsed. Each getter reads its key
 * with a default of false, so on a fresh install both the intro and the sheet appear. Each setter
 * writes one key and commits it in the background.
 */
package com.dranevo.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** What the receive screen remembers between launches: whether the intro and the sheet were dismissed. */
public class ReceivePreferences {

    /** Key: the intro image has been shown once. */
    public static final String KEY_INTRO_DISMISSED = "receive_intro_dismissed";

    /** Key: the user collapsed the bottom sheet. */
    public static final String KEY_SHEET_DISMISSED = "receive_sheet_dismissed";

    /** SharedPreferences file. */
    public final SharedPreferences prefs;

    public ReceivePreferences(Context context) {
        // Uses the default preferences file, so these keys share a file with any other
        // default-preference settings in the app.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Returns true once the intro has been shown, so its entry animation plays only once. */
    public boolean isIntroDismissed() {
        return prefs.getBoolean(KEY_INTRO_DISMISSED, false);
    }

    public void setIntroDismissed(boolean dismissed) {
        // apply() updates memory at once and writes to disk in the background, so a following
        // isIntroDismissed() already sees the new value.
        prefs.edit().putBoolean(KEY_INTRO_DISMISSED, dismissed).apply();
    }

    /** Returns true while the user keeps the bottom sheet collapsed. */
    public boolean isSheetDismissed() {
        return prefs.getBoolean(KEY_SHEET_DISMISSED, false);
    }

    public void setSheetDismissed(boolean dismissed) {
        prefs.edit().putBoolean(KEY_SHEET_DISMISSED, dismissed).apply();
    }
}
