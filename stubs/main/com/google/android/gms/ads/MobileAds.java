/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds), which no registry
 * here serves. Ads are not rebuilt: nothing is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Initializes nothing and calls the listener back at once. */
public class MobileAds {

    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    /** Logs the call and reports a completed initialization to the listener. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i(TAG, "initialize (stand-in, no ads)");
        // Calls back at once on the calling thread; the SDK calls back after initializing.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
