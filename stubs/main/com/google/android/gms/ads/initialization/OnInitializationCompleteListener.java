/*
 * Stand-in for the Google Mobile Ads SDK's initialization listener
 * (com.google.android.gms.ads.initialization.OnInitializationCompleteListener), which no registry
 * here serves. Ads are not rebuilt.
 */
package com.google.android.gms.ads.initialization;

/** Called once MobileAds.initialize is done. */
public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
