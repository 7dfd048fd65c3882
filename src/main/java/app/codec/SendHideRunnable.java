/*
 * Schedules the activity's hideJumpInfoTask on its handler 1500 ms after this runs.
 */
package app.codec;

import com.dranevo.transfer.SendActivity;

public class SendHideRunnable implements Runnable {

    public final SendActivity activity;

    @Override
    public void run() {
        this.activity.handler.postDelayed(this.activity.hideJumpInfoTask, 1500);
    }

    public SendHideRunnable(SendActivity sendActivity) {
        this.activity = sendActivity;
    }
}
