package app.codec;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import com.dranevo.transfer.SendActivity;
import com.dranevo.transfer.StreamView;

import app.util.Utils;

/**
 * On each animation frame it fades the menu, builds a backdrop from the current stream frame and,
 * at full opacity, pauses streaming.
 */
public class SendFrameUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final SendActivity activity;

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.activity.menuView.setAlpha(floatValue);
        SystemClock.elapsedRealtime();
        Bitmap frame = this.activity.streamView.getFrame();
        // Pads the frame out to the menu background's aspect ratio. A wider frame keeps its width,
        // otherwise its height. A 1920x1080 frame in a square view gives 1920x1920.
        float frameRatio = ((float) frame.getWidth()) / ((float) frame.getHeight());
        SystemClock.elapsedRealtime();
        float viewRatio = ((float) this.activity.menuBackground.getWidth()) / ((float) this.activity.menuBackground.getHeight());
        Bitmap bitmap = Bitmap.createBitmap((int) (frameRatio >= viewRatio ? (float) frame.getWidth() : viewRatio * ((float) frame.getHeight())), (int) (frameRatio >= viewRatio ? ((float) frame.getWidth()) / viewRatio : (float) frame.getHeight()), Bitmap.Config.ARGB_8888);
        SystemClock.elapsedRealtime();
        Canvas canvas = new Canvas(bitmap);
        SystemClock.elapsedRealtime();
        // Centres the frame in the padded bitmap. The margins stay transparent.
        canvas.drawBitmap(frame, null, new Rect((bitmap.getWidth() - frame.getWidth()) / 2, (bitmap.getHeight() - frame.getHeight()) / 2, ((bitmap.getWidth() - frame.getWidth()) / 2) + frame.getWidth(), ((bitmap.getHeight() - frame.getHeight()) / 2) + frame.getHeight()), null);
        SystemClock.elapsedRealtime();
        // Skipped at 0. The third argument grows from 0 to 5 with the value.
        if (floatValue > 0.0f) {
            this.activity.menuBackground.setImageBitmap(Utils.blur(this.activity, bitmap, 5.0f * floatValue));
            this.activity.menuBackground.setVisibility(View.VISIBLE);
        }
        SystemClock.elapsedRealtime();
        // Pauses only at exactly 1.0, the end of the fade.
        if (floatValue == 1.0f) {
            StreamView streamView = this.activity.streamView;
            String tag;
            String message;
            if (streamView.running) {
                // Flags flip only on the first pause. Repeat or idle requests are only logged as
                // warnings.
                if (!streamView.paused) {
                    streamView.running = false;
                    streamView.paused = true;
                    Choreographer.getInstance().removeFrameCallback(streamView);
                    // The frame index is logged plus one, so the count starts at 1.
                    Log.i(StreamView.TAG, new StringBuilder("Paused streaming at frame ").append(streamView.stream.getCurrentFrameIndex() + 1).append("/").append(streamView.stream.getFrameCount()).toString());
                    return;
                }
                tag = StreamView.TAG;
                message = "Already paused streaming so ignoring pause request";
            } else {
                tag = StreamView.TAG;
                message = "Not streaming so ignoring pause request";
            }
            Log.w(tag, message);
        }
    }

    public SendFrameUpdateListener(SendActivity sendActivity) {
        this.activity = sendActivity;
    }
}
