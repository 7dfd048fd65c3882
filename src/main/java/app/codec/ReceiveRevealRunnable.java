/*
 * Reveals the receive screen: a long value animator feeds its 0-to-1 fraction to setRevealFraction
 * on every frame, while the ad view slides to its rest position after a short delay. The ad
 * request is made only when that slide starts, so loading begins as the view comes into place.
 */
package app.codec;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dranevo.transfer.ReceiveActivity;
import com.google.android.gms.ads.AdRequest;

public class ReceiveRevealRunnable implements Runnable {

    public final ReceiveActivity activity;

    @Override
    public void run() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(this.activity.getResources().getInteger(android.R.integer.config_longAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ReceiveActivity.setRevealFraction(ReceiveRevealRunnable.this.activity, valueAnimator.getAnimatedFraction());
            }
        });
        animator.start();
        // The short start delay lets the ad slide begin after the reveal is under way.
        // translationY(0) returns the view from any offset it was given.
        this.activity.adView.animate().setInterpolator(new DecelerateInterpolator()).setDuration(this.activity.getResources().getInteger(android.R.integer.config_longAnimTime)).setStartDelay(this.activity.getResources().getInteger(android.R.integer.config_shortAnimTime)).translationY(0.0f).withStartAction(new Runnable() {
            @Override
            public void run() {
                ReceiveRevealRunnable.this.activity.adView.loadAd(new AdRequest.Builder().build());
            }
        }).start();
    }

    public ReceiveRevealRunnable(ReceiveActivity receiveActivity) {
        this.activity = receiveActivity;
    }
}
