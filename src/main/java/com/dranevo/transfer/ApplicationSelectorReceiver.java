/*
 * Logs the package of the app that was picked in a chooser as a share_link_target analytics event.
 */
package com.dranevo.transfer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Receives the target picked in the share-link chooser and logs it as an analytics event. */
public class ApplicationSelectorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the chosen-component extra, nothing is logged.
        ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (component != null) {
            Bundle params = new Bundle();
            params.putString("package", component.getPackageName());
            FirebaseAnalytics.getInstance(context).logEvent("share_link_target", params);
        }
    }
}
