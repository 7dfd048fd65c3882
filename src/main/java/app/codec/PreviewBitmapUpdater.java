/*
 * Runnable for the UI thread that puts one rendered overlay bitmap into the overlay view and makes
 * the view visible; each image gets its own instance and bitmap.
 */
package app.codec;

import android.graphics.Bitmap;
import android.view.View;

import com.dranevo.transfer.ReceiveActivity;

public class PreviewBitmapUpdater implements Runnable {
	public final ReceiveActivity activity;
	public final Bitmap bitmap;

	public PreviewBitmapUpdater(ReceiveActivity activity, Bitmap bitmap) {
		super();
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		//Show image
		activity.overlayView.setImageBitmap(bitmap);
		activity.overlayView.setVisibility(View.VISIBLE);
	}
}
