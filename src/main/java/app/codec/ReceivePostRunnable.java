/*
 * Schedules the activity's hideMessageTask 1500 ms after this runs; any earlier posting of that
 * task is left in place.
 */
package app.codec;

import com.dranevo.transfer.ReceiveActivity;

public class ReceivePostRunnable implements Runnable {

    public final ReceiveActivity activity;

    @Override
    public void run() {
        this.activity.handler.postDelayed(this.activity.hideMessageTask, 1500L);
    }

    public ReceivePostRunnable(ReceiveActivity receiveActivity) {
        this.activity = receiveActivity;
    }
}
