/*
 * Drives the send menu's fade: each animator frame sets the menu alpha and rebuilds the background
 * as a blurred copy of the current stream frame. The frame is centered in a bitmap padded to the
 * menu background's aspect ratio. When the value reaches exactly 1, the stream view is paused by
 * clearing running, setting paused and removing its Choreographer callback; otherwise a warning
 * explains why no pause happened.
 */
package app.codec;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import com.dranevo.transfer.SendActivity;
import com.dranevo.transfer.StreamView;

import app.util.Utils;

public class SendFrameUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final SendActivity activity;

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float alpha = (float) valueAnimator.getAnimatedValue();
        this.activity.menuView.setAlpha(alpha);
        Bitmap frame = this.activity.streamView.getFrame();
        float frameRatio = (float) frame.getWidth() / frame.getHeight();
        float viewRatio = (float) this.activity.menuBackground.getWidth() / this.activity.menuBackground.getHeight();
        // A frame wider than the view keeps its width and gains height, while a narrower one gains
        // width. A 1920x1080 frame in a 1080x1920 view gives a 1920x3413 bitmap, with the frame
        // drawn 1166 px from the top.
        Bitmap bitmap = Bitmap.createBitmap((int) (frameRatio >= viewRatio ? frame.getWidth() : viewRatio * frame.getHeight()), (int) (frameRatio >= viewRatio ? frame.getWidth() / viewRatio : frame.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(frame, null, new Rect((bitmap.getWidth() - frame.getWidth()) / 2, (bitmap.getHeight() - frame.getHeight()) / 2, ((bitmap.getWidth() - frame.getWidth()) / 2) + frame.getWidth(), ((bitmap.getHeight() - frame.getHeight()) / 2) + frame.getHeight()), null);
        if (alpha > 0.0f) {
            // The blur radius scales with alpha, from 0 up to 5 at full opacity; at alpha 0 the
            // previous background is left unchanged.
            this.activity.menuBackground.setImageBitmap(Utils.blur(this.activity, bitmap, 5.0f * alpha));
            this.activity.menuBackground.setVisibility(View.VISIBLE);
        }
        // Pausing happens only on a frame whose value equals 1 exactly, which the animator reaches
        // on its final frame when it ends at 1.
        if (alpha == 1.0f) {
            StreamView streamView = this.activity.streamView;
            if (streamView.running) {
                if (!streamView.paused) {
                    streamView.running = false;
                    streamView.paused = true;
                    Choreographer.getInstance().removeFrameCallback(streamView);
                    Log.i(StreamView.TAG, new StringBuilder("Paused streaming at frame ").append(streamView.stream.getCurrentFrameIndex() + 1).append("/").append(streamView.stream.getFrameCount()).toString());
                    return;
                }
                Log.w(StreamView.TAG, "Already paused streaming so ignoring pause request");
            } else {
                Log.w(StreamView.TAG, "Not streaming so ignoring pause request");
            }
        }
    }

    public SendFrameUpdateListener(SendActivity sendActivity) {
        this.activity = sendActivity;
    }
}
