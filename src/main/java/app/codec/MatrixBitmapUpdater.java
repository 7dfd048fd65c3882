/*
 * Runnable for the UI thread that shows the activity's current progressBitmap in the progress
 * view; null clears it.
 */
package app.codec;

import com.dranevo.transfer.ReceiveActivity;

public class MatrixBitmapUpdater implements Runnable {
	public final ReceiveActivity activity;
	public MatrixBitmapUpdater(ReceiveActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.progressView.setImageBitmap(activity.progressBitmap);
	}

}
