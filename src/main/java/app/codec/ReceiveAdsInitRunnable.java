/*
 * Starts the Google Mobile Ads SDK using the listener's activity as context. Once the SDK reports
 * completion, it logs a message under the receive activity's tag.
 */
package app.codec;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.dranevo.transfer.ReceiveActivity;
import com.dranevo.transfer.ReceiveActivity.TransferListener;

public class ReceiveAdsInitRunnable implements Runnable {

    public final TransferListener listener;

    @Override
    public void run() {
        ReceiveActivity activity = this.listener.activity;
        // The callback only logs and ignores the per-adapter status it receives, so nothing else
        // here waits on or reacts to initialization finishing.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                Log.i(ReceiveActivity.TAG, "Mobile Ads initialized");
            }
        });
    }

    public ReceiveAdsInitRunnable(TransferListener transferListener) {
        this.listener = transferListener;
    }
}
