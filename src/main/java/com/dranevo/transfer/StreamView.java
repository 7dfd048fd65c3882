/*
 * Plays a Palette as an animation by hooking into Choreographer's vsync callbacks. startStream
 * resets the timing and posts the first callback, and each doFrame re-posts itself while running
 * is true. doFrame takes a new frame from the stream only once a full frame interval has passed,
 * then invalidates the view. onDraw stretches the last frame taken over the whole view. stopStream
 * clears running and removes the pending callback, and the last frame stays visible.
 */
package com.dranevo.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import app.codec.Palette;

/**
 * A view that shows the frames of a {@link Palette} one after another at the frame rate of its
 * current configuration, each scaled to the whole view without filtering.
 */
public class StreamView extends View implements Choreographer.FrameCallback {

    /** Tag used for logging. */
    public static final String TAG = StreamView.class.getSimpleName();

    /** Lock notified when a paused stream resumes. */
    public static final Object pauseLock = new Object();

    /** True while frames are being taken from the stream. */
    public boolean running;

    /** True while streaming is paused (resumable from the current frame). */
    public boolean paused;

    /** The stream whose frames are shown. */
    public Palette stream;

    /** Listener for stream changes. */
    private OnStreamChangeListener onStreamChangeListener;

    /** The current frame, i.e. the bitmap last returned by {@link Palette#nextFrame()}. */
    private Bitmap frame;

    /** Frame time (ns) at which the current frame was taken, or -1 before the first one. */
    private long frameTakenAt = -1;

    /**
     * Reused for every draw; the constructor turns off filtering and anti-aliasing on it.
     */
    private final Paint paint = new Paint();
    /**
     * Reused so that onDraw allocates nothing per frame.
     */
    private final Rect destination = new Rect();

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cells of a frame must keep hard edges when scaled up.
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
    }

    /** Listener for stream changes. */
    public interface OnStreamChangeListener {
    }

    /** Set the listener for stream changes. */
    public void setOnStreamChangeListener(OnStreamChangeListener listener) {
        this.onStreamChangeListener = listener;
    }

    /**
     * Start showing the frames of the given stream from its current frame. A null or unconfigured
     * stream only stops streaming.
     *
     * @param palette the stream to show
     */
    public void startStream(Palette palette) {
        // The field is assigned before the check, so an unconfigured palette still replaces the
        // previous stream.
        stream = palette;
        if (palette == null || !palette.isConfigured()) {
            Log.w(TAG, "No configured stream so stopping streaming");
            stopStream();
            return;
        }
        running = true;
        paused = false;
        // With -1, the next doFrame takes a frame immediately instead of waiting one interval.
        frameTakenAt = -1;
        // Removing before posting leaves exactly one pending callback, even if startStream is
        // called while already running.
        Choreographer.getInstance().removeFrameCallback(this);
        Choreographer.getInstance().postFrameCallback(this);
        // The frame index is shown one-based; getCurrentFrameIndex() itself is zero-based.
        Log.i(TAG, "Started streaming at frame " + (palette.getCurrentFrameIndex() + 1) + "/" + palette.getFrameCount());
    }

    /** Stop streaming; the current frame stays shown. */
    public void stopStream() {
        running = false;
        paused = false;
        // Without this, the callback already posted would still fire once, although doFrame would
        // return early because running is false.
        Choreographer.getInstance().removeFrameCallback(this);
    }

    /**
     * @return the current frame, or null if no frame has been taken yet
     */
    public Bitmap getFrame() {
        return frame;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Returning here without re-posting ends the callback chain.
        if (!running) {
            return;
        }
        // A rate of 10 gives an interval of 100,000,000 ns.
        long interval = (long) (1000000000L / stream.currentConfig.frameRate);
        long elapsed = frameTimeNanos - frameTakenAt;
        // At 60 Hz with a 100 ms interval, a frame taken at 0 ms is next taken at the vsync near
        // 100.2 ms, and frameTakenAt becomes 100 ms rather than 100.2 ms. After a 350 ms stall,
        // elapsed is at least 200 ms, so the clock resets to the current vsync.
        if (frameTakenAt < 0 || elapsed >= interval) {
            frame = stream.nextFrame();
            // Advance by whole intervals so the rate does not drift with the display's vsync,
            // but restart the count after a long stall instead of catching up.
            frameTakenAt = (frameTakenAt < 0 || elapsed >= 2 * interval)
                    ? frameTimeNanos : frameTakenAt + interval;
            // Schedules onDraw, which draws the new frame.
            invalidate();
        }
        // A frame callback fires once per post.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame != null) {
            // A null source rectangle means the whole bitmap is stretched to the full view,
            // ignoring its aspect ratio.
            destination.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frame, null, destination, paint);
        }
    }
}
