/*
 * Stand-in for the Google Mobile Ads SDK's initialization status
 * (com.google.android.gms.ads.initialization.InitializationStatus), which no registry here serves.
 * Ads are not rebuilt: the status carries nothing.
 */
package com.google.android.gms.ads.initialization;

/** The (empty) outcome of MobileAds.initialize. */
public class InitializationStatus {
}
