/*
 * Stand-in for the Google Mobile Ads SDK's banner view (com.google.android.gms.ads.AdView), which
 * no registry here serves. Ads are not rebuilt: it is an empty view that shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/** An empty view in place of an ad banner. */
public class AdView extends View {

    private static final String TAG = "AdView";

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Only logs the request. */
    public void loadAd(AdRequest request) {
        // Only logs; the SDK's loadAd fetches and shows an ad.
        Log.i(TAG, "loadAd (stand-in, no ads)");
    }
}
