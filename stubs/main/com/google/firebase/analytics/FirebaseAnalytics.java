/*
 * Stand-in for Google's Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which
 * no registry here serves. It sends nothing anywhere: each event is only written to the log with
 * its parameters (tag "FirebaseAnalytics").
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/** Logs analytics events. */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /** Returns the single instance. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs an event with its parameters (may be null). */
    public void logEvent(String name, Bundle params) {
        StringBuilder message = new StringBuilder(name);
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                message.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        // Only writes to the log, keys sorted; the real class records the event for upload.
        Log.i(TAG, message.toString());
    }
}
