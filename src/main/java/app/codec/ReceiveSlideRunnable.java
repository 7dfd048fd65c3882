/*
 * Moves the bottom sheet to expandedOffset, either with a short eased animation or instantly when
 * animate is false. The offset is read when this runs, not when it is built, so running before the
 * offsets are computed uses the older values.
 */
package app.codec;

import android.view.animation.AccelerateDecelerateInterpolator;

import com.dranevo.transfer.ReceiveActivity;

public class ReceiveSlideRunnable implements Runnable {

    public final ReceiveActivity activity;

    public final boolean animate;

    @Override
    public void run() {
        if (this.animate) {
            this.activity.bottomSheet.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(this.activity.getResources().getInteger(android.R.integer.config_shortAnimTime)).translationY(this.activity.expandedOffset).start();
        } else {
            this.activity.bottomSheet.setTranslationY(this.activity.expandedOffset);
        }
    }

    public ReceiveSlideRunnable(ReceiveActivity receiveActivity, boolean animate) {
        this.activity = receiveActivity;
        this.animate = animate;
    }
}
