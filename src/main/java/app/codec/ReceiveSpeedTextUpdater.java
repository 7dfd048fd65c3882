/*
 * Rewrites the speed label from currentSpeed and peakSpeed, each formatted as a byte size after
 * truncation to long. The speed-and-peak string is chosen only once peakSpeed is above zero; both
 * values are passed either way.
 */
package app.codec;

import android.text.format.Formatter;

import com.dranevo.transfer.R;
import com.dranevo.transfer.ReceiveActivity;

public class ReceiveSpeedTextUpdater implements Runnable {

    public final ReceiveActivity activity;

    @Override
    public void run() {
        this.activity.speedText.setText(this.activity.getString(this.activity.peakSpeed > 0.0f ? R.string.bottom_sheet_transfer_speed_and_peak : R.string.bottom_sheet_transfer_speed, Formatter.formatFileSize(this.activity, (long) this.activity.currentSpeed), Formatter.formatFileSize(this.activity, (long) this.activity.peakSpeed)));
    }

    public ReceiveSpeedTextUpdater(ReceiveActivity receiveActivity) {
        this.activity = receiveActivity;
    }
}
