/*
 * Positions and fills the signal meter on the UI thread. When a matrix outline exists, the meter
 * is centred on the outline's bounds and samples older than one second are dropped. The remaining
 * status samples are then averaged into the level of the meter's bars layer. Without an outline
 * the meter is hidden.
 */
package app.codec;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.View;

import com.dranevo.transfer.R;
import com.dranevo.transfer.ReceiveActivity;

public class SignalMeterUpdater implements Runnable {
	public final ReceiveActivity activity;
	public SignalMeterUpdater(ReceiveActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		LayerDrawable layers = (LayerDrawable) activity.signalMeter.getBackground();
		if (activity.matrixOutline != null) {
			//Center the meter on the matrix outline
			RectF bounds = new RectF();
			activity.matrixOutline.computeBounds(bounds, false);
			activity.signalMeter.setX(bounds.centerX() - activity.signalMeter.getWidth()/2f);
			activity.signalMeter.setY(bounds.centerY() - activity.signalMeter.getHeight()/2f);

			Drawable meterBars = layers.findDrawableByLayerId(R.id.signal_strength_meter_bars);

			//Drop samples older than one second
			synchronized (activity.signalLock) {
				if (activity.signalSamples.size() > 0) {
					try {
						for (Long time : activity.signalSamples.keySet()) {
							if (null != time && time + 1000 < SystemClock.elapsedRealtime()) {
								activity.signalSamples.remove(time);
							}
						}
					} catch (ArrayIndexOutOfBoundsException ignore) {
					}
				}
			}

			// With no samples the strength stays 0; three verified, one body error and one empty
			// sample give (300 + 40) / 5 = 68.
			int signalStrength = 0;
			if (activity.signalSamples.size() > 0) {
				int[] metrics = new int[]{0,0,0,0};
				for (Integer val : activity.signalSamples.values()) {
					if (null != val) {
						if (1 == val) {
							metrics[0]++;
						} else if (2 == val) {
							metrics[1]++;
						} else if (3 == val) {
							metrics[2]++;
						} else if (4 == val) {
							metrics[3]++;
						}
					}
				}
				//Weighted average over all samples: verified 100, unparsable 10, header error 25, body error 40
				signalStrength = ((metrics[3]*40)+(metrics[2]*25)+(metrics[1]*10)+(metrics[0]*100)) / activity.signalSamples.size();
			}

			// Drawable levels run from 0 to 10000, so a strength of 68 becomes level 6800 and 100
			// fills the bars.
			meterBars.setLevel(signalStrength * 100);

			activity.signalMeter.setVisibility(View.VISIBLE);

		} else {
			activity.signalMeter.setVisibility(View.GONE);
		}
	}
}
