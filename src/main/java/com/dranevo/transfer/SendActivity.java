/*
 * Sends shared content to receiver devices as a stream of screen frames. handleSendIntent routes a
 * send, send-multiple or process-text intent to sendText, sendContentUri or sendUriList (which
 * zips several files). Each of these passes bytes to createNewStream, which recompresses large
 * images, builds a Palette session and configures it for the display and the selected PixelConfig
 * bandwidth option. onResume hands that session to StreamView, onPause stops it, and the menu
 * opened by a tap stays up until resumeStream closes it. Horizontal drags jump to another frame,
 * while the menu seek bar and the volume keys move bandwidthIndex, which is saved as a density in
 * SharedPreferences and applied through updateBandwidthLabel.
 */
package com.dranevo.transfer;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.codec.ZipUtils;
import app.codec.FrameHeader;
import app.codec.Palette;
import app.codec.PixelConfig;
import app.codec.SendFrameUpdateListener;
import app.codec.SendHideRunnable;
import app.util.Utils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An activity for streaming (i.e. sending) content to receiver devices. */
public class SendActivity extends Activity {

    /** Tag used for logging. */
    public static final String TAG = SendActivity.class.getSimpleName();

    /** Content size in bytes above which images are rescaled and recompressed. */
    private static final int CONTENT_RECOMMENDED_SIZE_MAX = 80 * 1024;

	/**
	 * Set the window decor to immersive fullscreen mode, hiding the status and navigation bars.
	 *
	 * @param activity The activity requesting this layout.
	 */
    public static void setImmersiveMode(final SendActivity activity) {
		// Combines the layout flags, which let content extend under the system bars, with the hide
		// flags. With IMMERSIVE_STICKY, a swipe shows the bars only briefly and does not clear
		// these flags. onResume calls this from its visibility listener whenever the fullscreen
		// bit has been cleared.
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
	}

	/**
	 * Create a new stream for transmitting content of a specific amount of bytes from an input stream.
	 *
	 * @param contentType identifies the type of stream (e.g. text, file)
	 * @param contentName the name of the content (can be null)
	 * @param contentSize the total size of the content (it's not possible to rely on input stream
	 *                    size so this must be provided as a separate argument)
	 * @param contentMimeType the mime type of the content (can be null, in which case the mime type
     *                        is unknown and the data is probably binary)
	 * @param contentInputStream the InputStream from which content can be read
	 * @return true if the stream was created successfully and false otherwise
	 */
	public final boolean createNewStream(final int contentType,
									 String contentName,
									 long contentSize,
									 String contentMimeType,
                                     InputStream contentInputStream
    ) {
	    // contentSize is the caller's figure. Here it only decides the size threshold and appears
	    // in log messages; it is not passed on to Palette.
	    Log.d(TAG, "createNewStream(): type=" + contentType
                + ", name=" + contentName
                + ", size=" + contentSize
                + ", mime=" + contentMimeType
                + ", input=" + contentInputStream);

        // Set only when copying the caller's stream throws, so a failed copy takes the same
        // invalid-stream path as content Palette could not read.
        boolean readFailed = false;
        // Only content strictly above 80 KiB (81920 bytes) is considered: an image of exactly
        // 81920 bytes passes through unchanged, while one of 81921 bytes goes on to the MIME
        // check.
        if (contentSize > CONTENT_RECOMMENDED_SIZE_MAX) {
            Log.i(TAG, "Content size " + contentSize + " bytes is larger than max recommended size " + CONTENT_RECOMMENDED_SIZE_MAX + " bytes");
            // The caller's MIME type gates recompression. A null or non-image type leaves
            // contentInputStream untouched, whatever its size.
            if (contentMimeType != null && contentMimeType.startsWith("image/")) {
                try {
                    // 0. Copy input data into a byte array because we can't use the (possibly
                    //    disk backed) input stream concurrently for different purposes.
                    ByteArrayOutputStream temp = new ByteArrayOutputStream();
                    // Reads in 1 KiB chunks until read returns -1, so from here on all of the
                    // content is held in memory.
                    int i;
                    byte[] buffer = new byte[1024];
                    while ((i = contentInputStream.read(buffer)) > -1) {
                        temp.write(buffer, 0, i);
                    }
                    temp.flush();
                    // toByteArray returns a newly allocated copy on each call, so the bounds
                    // decode, the full decode and the fallback content each get an independent
                    // stream positioned at the start.
                    InputStream tempInputStream1 = new ByteArrayInputStream(temp.toByteArray());
                    InputStream tempInputStream2 = new ByteArrayInputStream(temp.toByteArray());
                    // From here on the content is the in-memory copy, so any exit below that does
                    // not replace it sends the original bytes unchanged.
                    contentInputStream = new ByteArrayInputStream(temp.toByteArray());
                    // 1. Attempt to compute original bitmap resolution.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeStream allocates no pixels and returns
                    // null; it only fills outWidth, outHeight and outMimeType from the image
                    // header.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(tempInputStream1, null, options);
                    Log.i(TAG, "Input bitmap: " + options.outWidth + "x" + options.outHeight + ", type=" + options.outMimeType);
                    // outMimeType stays null when the decoder cannot parse the data, and the
                    // original bytes are then sent as they are.
                    if (options.outMimeType != null && options.outMimeType.startsWith("image/")) {
                        // 2. Read the bitmap data down-sampled towards the max allowed resolution.
                        options.inJustDecodeBounds = false;
                        Bitmap image = null;
                        // Example: a 4000x3000 image gives min(2.78, 2.08), truncated to 2, so it
                        // decodes near 2000x1500. An image at or below 1440 on either side yields
                        // 0, which the decoder treats like 1, so it is not subsampled. The decoder
                        // rounds other values down to a power of two. Using the smaller ratio
                        // keeps both decoded sides at or above 1440 where possible, and step 3
                        // does the exact fit.
                        options.inSampleSize = (int) Math.min(
                                (float) options.outWidth / 1440,
                                (float) options.outHeight / 1440
                        );
                        // tempInputStream2 is still at position 0, because the bounds pass only
                        // read tempInputStream1.
                        image = BitmapFactory.decodeStream(tempInputStream2, null, options);
                        // If the full decode fails and returns null, the in-memory copy stays as
                        // the content.
                        if (image != null) {
                            // 3. If the bitmap is still greater than the max allowed size in any
                            //    dimension then create a new scaled bitmap at the max resolution.
                            if (image.getWidth() > 1440
                                    || image.getHeight() > 1440
                            ) {
                                // Continuing the example, a 2000x1500 decode gives scale
                                // max(1.389, 1.042) = 1.389, so the result is 1440x1080. Dividing
                                // both sides by the larger ratio keeps the aspect ratio and puts
                                // the longer side at exactly 1440.
                                float scale = Math.max(
                                        (float) image.getWidth() / 1440,
                                        (float) image.getHeight() / 1440
                                );
                                // The filter flag set to true asks for bilinear filtering while
                                // scaling, which smooths the downscaled result.
                                Bitmap scaledImage = Bitmap.createScaledBitmap(
                                        image,
                                        Math.round((float) image.getWidth() / scale),
                                        Math.round((float) image.getHeight() / scale),
                                        true);
                                // The unscaled bitmap is recycled at once, so two full pixel
                                // buffers are not held while encoding.
                                image.recycle();
                                image = scaledImage;
                            }
                            // 4. Encode the down-sampled bitmap using an encoding format based on
                            //    the image type and desired compression level. Output stream is
                            //    recycled and reused so only the final size encoded stream is
                            //    buffered in memory.
                            totalloop:
                            while (true) {
                                // Clears the copied original out of temp so it holds only the new
                                // encoding. The original bytes survive in contentInputStream.
                                temp.reset();
                                loop:
                                switch (options.outMimeType) {
                                    // PNG is lossless, so the encoder ignores the quality argument
                                    // 0, and only the resolution change can shrink PNG content.
                                    case "image/png":
                                        image.compress(Bitmap.CompressFormat.PNG,
                                                0, temp);
                                        break loop;
                                    // JPEG and WebP are encoded at the fixed quality levels 40 and
                                    // 45 on the 0 to 100 scale.
                                    case "image/jpeg":
                                        image.compress(Bitmap.CompressFormat.JPEG,
                                                40, temp);
                                        break loop;
                                    case "image/webp":
                                        image.compress(Bitmap.CompressFormat.WEBP,
                                                45, temp);
                                        break loop;
                                    // GIF and any other detected type leave through the outer
                                    // label, so contentInputStream keeps the full original copy at
                                    // its original resolution.
                                    case "image/gif":
                                        Log.w(TAG, "Rescaling and compression of GIF bitmaps is not supported");
                                        break totalloop;
                                    default:
                                        Log.w(TAG, "Rescaling and compression for bitmaps with mime type " + options.outMimeType + " is not supported");
                                        break totalloop;
                                }
                                // When compress writes nothing, the original copy is kept.
                                // Otherwise the new encoding replaces the content, with no
                                // comparison against the original size.
                                if (temp.size() > 0) {
                                    byte[] output = temp.toByteArray();
                                    Log.i(TAG, "Output bitmap: " + image.getWidth() + "x" + image.getHeight() + ", size=" + output.length + " bytes (original was " + contentSize + " bytes)");
                                    contentInputStream = new ByteArrayInputStream(output);
                                }
                                // The body runs exactly once: this break or one of the labelled
                                // breaks above always ends it, and the loop only gives the switch
                                // an outer exit target.
                                break;
                            }
                        }
                    }
                } catch (final IOException e) {
                    // Only the copy in step 0 reads the caller's stream, which then holds just the
                    // rest of the content.
                    e.printStackTrace();
                    readFailed = true;
                }
            }
        }

        // The session is assigned to the field before it is checked, so streamSession is non-null
        // even when this method returns false.
        streamSession = new Palette(contentType, contentName, contentInputStream);
        if (readFailed) {
            // Overrides whatever Palette read, so content whose copy failed part way is reported
            // as invalid rather than sent short.
            streamSession.contentBytes = null;
        }

		// A null contentBytes means the content could not be read in full or encoded. The toast,
		// analytics event and finish all happen here, so callers act only on a true result.
		if (streamSession.contentBytes == null) {
            Log.e(TAG, "Unable to create a valid stream (the selected content is likely too large)");
            Toast.makeText(this, R.string.create_stream_error_message, Toast.LENGTH_LONG).show();
            // The failure event records the content type name, the selected option's density, its
            // bandwidth for this display, the reason and whether a network is connected. The
            // invalid_config branch below sends the same fields.
            Bundle params = new Bundle();
            params.putString("content_type", Utils.contentTypeName(contentType));
            params.putFloat("density", bandwidthOptions.get(bandwidthIndex).getDensity());
            params.putFloat("bandwidth", bandwidthOptions.get(bandwidthIndex).computeBandwidth(displayMetrics));
            params.putString("fail_reason", "invalid_stream");
            params.putBoolean("network", isNetworkConnected());
            analytics.logEvent("send_fail", params);
            // Returning false after finishing tells each caller to skip its send_start event.
            finish();
            return false;
        }

        // configure receives the full display size in pixels, the metrics and the selected option.
        // A false result is handled like unreadable content but tagged invalid_config.
        if (!streamSession.configure(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics,
                bandwidthOptions.get(bandwidthIndex))
        ) {
            Log.e(TAG, "Failed to configure pixel stream output");
            Toast.makeText(this, R.string.create_stream_error_message, Toast.LENGTH_LONG).show();
            Bundle params = new Bundle();
            params.putString("content_type", Utils.contentTypeName(contentType));
            params.putFloat("density", bandwidthOptions.get(bandwidthIndex).getDensity());
            params.putFloat("bandwidth", bandwidthOptions.get(bandwidthIndex).computeBandwidth(displayMetrics));
            params.putString("fail_reason", "invalid_config");
            params.putBoolean("network", isNetworkConnected());
            analytics.logEvent("send_fail", params);
            finish();
            return false;
        }

		// True means the session exists, holds content and is configured; the stream is started
		// separately by onResume or resumeStream.
		return true;
    }

    /**
     * Resume content streaming, hiding the menu. If streaming is stopped then the stream is
     * started afresh; a paused stream continues streaming from where it left off, and a running
     * one is left as it is.
     *
     * @param animate If true, animate the transition out of the menu and back into streaming,
     *                otherwise just switch immediately between views.
     */
    public final void resumeStream(boolean animate) {
        // A fade-in still under way would pause the stream once this resume is done.
        if (menuFadeIn != null) {
            menuFadeIn.cancel();
        }
        // A running stream is left as it is, so a duplicate resume is rejected below.
        if (!streamView.running && !streamView.paused) {
            // Stream is either stopped or was never started so start it afresh.
            streamView.startStream(streamSession);
        } else if (streamView.running) {
            // Resume was already called (or stream wasn't properly stopped) so ignore duplicate
            // resumption request.
            Log.w(StreamView.TAG, "Already streaming so ignoring resume request");
        } else if (streamView.paused) {
            // Streaming was paused so resume from the current frame.
            streamView.running = true;
            // Both flags change before the notify, so they already read as running when something
            // waiting on pauseLock wakes.
            streamView.paused = false;
            // notify needs the lock's monitor, hence the synchronized block; it wakes at most one
            // thread waiting on the shared static pauseLock.
            synchronized (StreamView.pauseLock) {
                StreamView.pauseLock.notify();
            }
            // A Choreographer frame callback runs once per posting, so posting streamView again
            // restarts its per-frame calls from the next display frame.
            Choreographer.getInstance().postFrameCallback(streamView);
            // getCurrentFrameIndex is zero-based, so the +1 shows the first frame as 1/N.
            Log.i(StreamView.TAG, "Resumed streaming at frame " + (streamView.stream.getCurrentFrameIndex() + 1) + "/" + streamView.stream.getFrameCount());
        } else {
            Log.w(StreamView.TAG, "Streaming has either been stopped or never started so ignoring resume request");
        }
        // The animated path fades the menu from alpha 1 to 0 and re-blurs the current frame on
        // every update. The immediate path just hides both views.
        if (animate) {
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
            animator.setInterpolator(new DecelerateInterpolator());
            // Uses the platform's short animation duration, so the close matches other short
            // system transitions.
            animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    menuView.setAlpha(alpha);
                    // Each update takes the current stream frame and pads it to the menu
                    // background's aspect ratio, so the blurred image is not stretched inside
                    // menuBackground.
                    Bitmap current = streamView.getFrame();
                    float currentAspectRatio = (float) current.getWidth() / current.getHeight();
                    float backgroundAspectRatio = (float) menuBackground.getWidth() / menuBackground.getHeight();
                    // Example: a 1000x500 frame (ratio 2.0) with a square background (ratio 1.0)
                    // takes the first branch, giving width 1000 and height 1000 / 1.0 = 1000. A
                    // 500x1000 frame (0.5) takes the second, giving width 1000 * 1.0 = 1000 and
                    // height 1000. The frame is only padded, never reduced.
                    Bitmap corrected = Bitmap.createBitmap(
                            (int) ((currentAspectRatio >= backgroundAspectRatio) ? current.getWidth() : (current.getHeight() * backgroundAspectRatio)),
                            (int) ((currentAspectRatio >= backgroundAspectRatio) ? (current.getWidth() / backgroundAspectRatio) : current.getHeight()),
                            Bitmap.Config.ARGB_8888
                    );
                    Canvas canvas = new Canvas(corrected);
                    // The destination rectangle has the frame's own size and is centred, so the
                    // frame is copied unscaled with transparent margins; in the 1000x500 example
                    // it spans (0,250) to (1000,750).
                    canvas.drawBitmap(
                            current,
                            null,
                            new Rect(
                                    (corrected.getWidth() - current.getWidth()) / 2,
                                    (corrected.getHeight() - current.getHeight()) / 2,
                                    ((corrected.getWidth() - current.getWidth()) / 2) + current.getWidth(),
                                    ((corrected.getHeight() - current.getHeight()) / 2) + current.getHeight()
                            ),
                            null
                    );
                    // Blur strength falls with the alpha, from 5 at the start toward 0, so the
                    // background sharpens as it fades. The final update, at alpha exactly 0, skips
                    // the blur and hides both views.
                    if (alpha > 0) {
                        menuBackground.setImageBitmap(Utils.blur(SendActivity.this, corrected, alpha * 5));
                        menuBackground.setVisibility(View.VISIBLE);
                    }
                    if (alpha == 0) {
                        menuView.setVisibility(View.GONE);
                        menuBackground.setVisibility(View.GONE);
                    }
                }
            });
            animator.start();
        } else {
            menuView.setVisibility(View.GONE);
            menuBackground.setVisibility(View.GONE);
        }
    }

    /** Options for updating bandwidth setting. */
    public List<PixelConfig> bandwidthOptions;

    /** Selected bandwidth option. */
    public int bandwidthIndex;

    /** SharedPreferences file. */
    public SharedPreferences prefs;

    /** Metrics for the current display. */
    public DisplayMetrics displayMetrics;

    /** Timestamp at which application activity was created. */
    public long createdAt;

    /** Timestamp at which application activity last resumed streaming. */
    public long resumedAt;

    /** Handler for running delayed and scheduled tasks on main thread. */
    public Handler handler;

    /** Device vibrator for haptic feedback. */
    public Vibrator vibrator;

    /** Device audio manager. */
    public AudioManager audioManager;

    /**
     * Overlay shown while scrubbing. hideJumpInfoTask fades it out and leaves it GONE.
     */
    public ViewGroup jumpInfoView;
    /**
     * Text inside the jump overlay that shows the target position as a percentage.
     */
    public TextView messageView;
    /**
     * Stroke paint in the current-frame colour, used to draw the single tick on the progress
     * bitmap.
     */
    public Paint progressPaint;
    /**
     * Shows the one-pixel-high progress bitmap, stretched to the view's width.
     */
    public ImageView progressIndicator;

    /**
     * Raw screen position of the last ACTION_DOWN. The move and up cases measure from it and
     * expect a down to have set it.
     */
    public PointF touchOrigin;
    /**
     * Latched true once a move passes the 10 dp threshold, so the gesture keeps scrubbing even if
     * the finger comes back near its origin. Only hideJumpInfoTask clears it.
     */
    public boolean isScrubbing;
    /**
     * Runs 1500 ms after the latest scrubbing move, or straight away on release. It ends the scrub
     * state and fades the overlay out.
     */
    public Runnable hideJumpInfoTask = new Runnable() {
        @Override
        public void run() {
            isScrubbing = false;
            jumpInfoView.animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .alpha(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            jumpInfoView.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    };

    /**
     * Session built by createNewStream. It is null until content has been handed over, and the
     * touch handler, onPause and updateBandwidthLabel check for that before use.
     */
    public Palette streamSession;
    /**
     * View that plays the session. resumeStream reads and sets its running and paused flags.
     */
    public StreamView streamView;

    /**
     * Menu overlay; isMenuVisible reports its visibility.
     */
    public ViewGroup menuView;
    /**
     * Blurred copy of the current frame, shown behind the menu while it fades out.
     */
    public ImageView menuBackground;
    /** The menu's fade-in, which pauses streaming when it ends. */
    public ValueAnimator menuFadeIn;
    /**
     * Label showing the selected option's bandwidth, formatted as a byte size.
     */
    public TextView menuBandwidthText;
    /**
     * Its progress is the index into bandwidthOptions.
     */
    public SeekBar bandwidthSeekBar;
    /**
     * Mirrors the autobandwidth preference and decides which preference key stores the chosen
     * density.
     */
    public CheckBox autoBandwidthCheckBox;

    /**
     * Receives the send_start, send_stop, send_fail, share_link and open_userguide events.
     */
    public FirebaseAnalytics analytics;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the maximum screen brightness.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Sets full brightness as an override for this window only, not as a system-wide setting.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(layoutParams);

        // Handler on the main looper, used by the touch listener to schedule and cancel
        // hideJumpInfoTask.
        handler = new Handler(Looper.getMainLooper());
        // Held for the whole activity; bandwidth sorting, the scrub threshold and stream
        // configuration all read it.
        displayMetrics = getResources().getDisplayMetrics();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The vibrator and audio manager serve the haptic tick for volume-key steps in onKeyUp.
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // elapsedRealtime counts from boot, including deep sleep, so wall-clock changes do not
        // affect it.
        createdAt = SystemClock.elapsedRealtime();

        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_send);

        streamView = findViewById(R.id.stream);
        streamView.setOnStreamChangeListener(new StreamView.OnStreamChangeListener() {});
        // Every event is consumed by returning true, so a tap reaches click handling only through
        // the performClick call on release.
        streamView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each gesture gets a fresh origin in raw screen coordinates, so a view
                        // that moves does not shift it.
                        touchOrigin = new PointF();
                        touchOrigin.x = event.getRawX();
                        touchOrigin.y = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        // Without a session, moves and releases do nothing, not even a click.
                        if (streamSession != null) {
                            // The threshold below is divided by density to get dp: on a density 3
                            // screen the finger must travel 30 px sideways before scrubbing
                            // starts.
                            float distanceX = event.getRawX() - touchOrigin.x;
                            // Begin scrubbing when sufficient horizontal movement detected between
                            // the ACTION_DOWN origin and this event.
                            if (isScrubbing || Math.abs(distanceX / displayMetrics.density) >= 10) {
                                float distancePixels;
                                // The drag is measured against the room left toward the screen
                                // edge in its direction, so a drag that starts near an edge still
                                // reaches the end of the stream over a short distance.
                                if (distanceX >= 0) {
                                    distancePixels = displayMetrics.widthPixels - touchOrigin.x;
                                } else {
                                    distancePixels = touchOrigin.x;
                                }
                                // Two thirds of that room reaches the last or first frame.
                                // Example: width 1080, origin x 540 and a 180 px drag right give
                                // room 540, scaled to 360, so amount is 0.5.
                                distancePixels = distancePixels * 0.6666667f;
                                float amount = distanceX / distancePixels;
                                // Scrubbing is centred on the middle frame, not the current one.
                                // With 101 frames, startFrame is 50: amount 0.5 gives 50 +
                                // round(50 * 0.5) = 75, and amount -1 gives 0.
                                int startFrame = (streamSession.getFrameCount() - 1) / 2;
                                int frame = startFrame +
                                        Math.round((streamSession.getFrameCount() - 1 - startFrame) * amount);
                                // Clamping is needed because amount goes beyond plus or minus 1
                                // once the finger passes two thirds of the room.
                                frame = Math.min(frame, streamSession.getFrameCount() - 1);
                                frame = Math.max(frame, 0);
                                // A single-frame stream has nothing to jump to, so the overlay
                                // never shows and releases change nothing.
                                if (streamSession.getFrameCount() > 1) {
                                    if (MotionEvent.ACTION_MOVE == event.getActionMasked()) {
                                        // The division is done in integers before round, so the
                                        // percentage is truncated. Frame 75 of 101 gives 7500 /
                                        // 100 = 75.
                                        int percent =
                                                Math.round((frame * 100) / (streamSession.getFrameCount() - 1));
                                        String message = getString(R.string.send_jump_to_fraction, percent);

                                        // Show the jump info, or postpone hiding it if it is
                                        // already visible.
                                        isScrubbing = true;
                                        // Removing any pending hide first keeps at most one hide
                                        // queued. Each move pushes it back by 1500 ms while the
                                        // overlay shows.
                                        handler.removeCallbacks(hideJumpInfoTask);
                                        if (jumpInfoView.getVisibility() == View.VISIBLE) {
                                            handler.postDelayed(hideJumpInfoTask, 1500);
                                        } else {
                                            // Starting at alpha 0 lets the overlay fade in, and
                                            // the end action runs when the fade-in finishes.
                                            jumpInfoView.setAlpha(0);
                                            jumpInfoView.setVisibility(View.VISIBLE);
                                            jumpInfoView.animate()
                                                    .setInterpolator(new DecelerateInterpolator())
                                                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                                                    .alpha(1)
                                                    .withEndAction(new SendHideRunnable(SendActivity.this))
                                                    .start();
                                        }
                                        messageView.setText(message);

                                        // Mark the target frame on the progress indicator with a
                                        // tick at least two dp wide.
                                        int frameCount = streamSession.getFrameCount();
                                        // Example: an indicator 1080 px wide with 1000 frames at
                                        // density 3 gives 1.08 px per frame against a 6 px
                                        // minimum, so tickWidth is 6.
                                        float tickWidth = Math.max(
                                                progressIndicator.getWidth() / (float) frameCount,
                                                displayMetrics.density * 2);
                                        // scale is the per-frame width as a fraction of the tick.
                                        // Here 1.08 / 6 = 0.18, so the bitmap is round(1000 *
                                        // 0.18) = 180 px wide and frame 750 lands at x 135. When
                                        // frames are already wider than two dp, scale is 1 and the
                                        // bitmap has one pixel per frame.
                                        float scale = progressIndicator.getWidth() / (float) frameCount / tickWidth;
                                        Bitmap bitmap = Bitmap.createBitmap(
                                                Math.round(frameCount * scale), 1, Bitmap.Config.ARGB_8888);
                                        new Canvas(bitmap).drawPoint(frame * scale, 0, progressPaint);
                                        Matrix matrix = new Matrix();
                                        // Stretching 180 px to 1080 multiplies the width by 6, so
                                        // each bitmap pixel, tick included, shows 6 px (two dp)
                                        // wide.
                                        matrix.setScale(
                                                (float) progressIndicator.getWidth() / bitmap.getWidth(),
                                                1f
                                        );
                                        // The stretched copy is made with filtering off, which
                                        // keeps the tick's edges hard.
                                        progressIndicator.setImageBitmap(
                                                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false));
                                    } else if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                                        // Release hides the overlay at once instead of waiting out
                                        // the 1500 ms.
                                        handler.post(hideJumpInfoTask);
                                        // These checks throw out of the touch listener rather than
                                        // returning. The code expects the session to be configured
                                        // and the clamped frame to be in range.
                                        if (!streamSession.isConfigured()) {
                                            throw new IllegalStateException("Stream output has not yet been properly configured, ignoring request for next frame");
                                        }
                                        // The jump is written straight into the header reached
                                        // through the session's pixelMatrix.
                                        FrameHeader header = streamSession.pixelMatrix.header;
                                        // Valid frames run from 0 to header.contentFrames - 1 inclusive.
                                        if (frame < 0 || frame > header.contentFrames - 1) {
                                            throw new IllegalArgumentException("Unable to set invalid frame " + frame);
                                        }
                                        header.contentFrame = frame;
                                        Log.i("a0", "Jumped to frame " + frame);
                                    }
                                }
                            } else if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                                // A release that never crossed the threshold counts as a tap and
                                // is passed on as a click on the stream view.
                                streamView.performClick();
                            }
                        }
                        break;
                }
                return true;
            }
        });

        // Load bandwidth configuration options and the view components used to render progress
        // mini-map view.
        loadBandwidthOptions();
        jumpInfoView = findViewById(R.id.jump_info);
        // INVISIBLE rather than GONE keeps the overlay's layout space, while the first scrub still
        // sees it as not VISIBLE and fades it in.
        jumpInfoView.setVisibility(View.INVISIBLE);
        messageView = findViewById(R.id.message);
        progressIndicator = findViewById(R.id.progress_indicator);
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(getResources().getColor(R.color.progress_indicator_current));

        menuView = findViewById(R.id.menu);
        menuView.setVisibility(View.GONE);
        menuBackground = findViewById(R.id.menu_bg);
        menuBandwidthText = findViewById(R.id.menu_bandwidth);
        loadBandwidthOptions();
        bandwidthSeekBar = findViewById(R.id.menu_bandwidth_seekbar);
        // The 38 options give seek bar positions 0 to 37, and each position is the index of one
        // sorted option.
        bandwidthSeekBar.setMax(bandwidthOptions.size() - 1);
        // This runs before the listener is attached, so the initial position neither saves a
        // preference nor reconfigures anything.
        bandwidthSeekBar.setProgress(bandwidthIndex);
        bandwidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar is where bandwidthIndex changes after loading; the volume keys and
                // the auto toggle reach it through setProgress.
                bandwidthIndex = progress;
                // Only user drags save a density. Programmatic setProgress calls leave preferences
                // alone, and onKeyUp saves its own value when needed.
                if (fromUser) {
                    // The density is stored under the current mode's key, so auto and manual each
                    // remember their own choice.
                    prefs.edit().putFloat(
                                    autoBandwidthCheckBox.isChecked() ? "densityauto" : "densitymanual",
                                    bandwidthOptions.get(bandwidthIndex).getDensity()
                            )
                            .apply();
                }
                // Reconfigures the session for the new option and refreshes the label on every
                // change, whether it came from the user or from code.
                updateBandwidthLabel();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        autoBandwidthCheckBox = findViewById(R.id.menu_bandwidth_auto_checkbox);
        // A missing preference counts as automatic, which matches the default used by
        // loadBandwidthOptions and onKeyUp.
        autoBandwidthCheckBox.setChecked(prefs.getBoolean("autobandwidth", true));

        // The launch intent is handled last, once bandwidthOptions, bandwidthIndex and the views
        // are ready for createNewStream and resumeStream.
        handleSendIntent(getIntent());
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Consume volume key presses; onKeyUp uses them to change the bandwidth.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys other than the volume keys leave delta at 0 and fall to the default handling.
        int delta = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                delta = 1;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                delta = -1;
                break;
        }

        if (delta != 0) {
            int newValue = bandwidthIndex + delta;
            // A step that would leave 0..max is dropped. At index 0, a volume-down press changes
            // nothing but is still consumed.
            if (!(delta > 0 && newValue > bandwidthSeekBar.getMax()) &&
                    !(delta < 0 && newValue < 0)
            ) {
                // In manual mode the new density is saved here, because setProgress below reports
                // fromUser false and its listener saves nothing. In auto mode nothing is saved.
                if (!prefs.getBoolean("autobandwidth", true)) {
                    prefs.edit().putFloat(
                                    "densitymanual",
                                    bandwidthOptions.get(newValue).getDensity()
                            )
                            .apply();
                }
                // setProgress runs the seek bar listener, which updates bandwidthIndex and
                // reconfigures the session.
                bandwidthSeekBar.setProgress(newValue);
                // A 50 ms vibration confirms the step, except when the ringer is silent.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    vibrator.vibrate(50);
                }
            }
            // Volume keys are consumed even when the step is out of range, so on this screen they
            // never reach the default volume handling.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds the fixed list of bandwidth options, orders it for this display, and selects the
     * option whose density is nearest the one saved for the current mode. Callers then move the
     * seek bar to bandwidthIndex themselves.
     */
    public final void loadBandwidthOptions() {
        // Starting at -1 makes the first option win the comparison unconditionally.
        bandwidthIndex = -1;
        // Reads the field, so displayMetrics must be set before this runs; onCreate sets it first.
        DisplayMetrics displayMetrics = this.displayMetrics;
        List<PixelConfig> options = new ArrayList<>();
        options.add(new PixelConfig(14f, 2, 1f));
        options.add(new PixelConfig(14f, 2, 2f));
        options.add(new PixelConfig(14f, 3, 2f));
        options.add(new PixelConfig(14f, 4, 2f));
        options.add(new PixelConfig(13f, 2, 4f));
        options.add(new PixelConfig(13f, 3, 4f));
        options.add(new PixelConfig(13f, 4, 4f));
        options.add(new PixelConfig(12f, 3, 4f));
        options.add(new PixelConfig(12f, 3, 10f));
        options.add(new PixelConfig(12f, 4, 4f));
        options.add(new PixelConfig(12f, 4, 10f));
        options.add(new PixelConfig(12f, 7, 4f));
        options.add(new PixelConfig(12f, 7, 8f));
        options.add(new PixelConfig(12f, 7, 12f));
        options.add(new PixelConfig(11f, 3, 6f));
        options.add(new PixelConfig(11f, 3, 10f));
        options.add(new PixelConfig(11f, 4, 6f));
        options.add(new PixelConfig(11f, 4, 10f));
        options.add(new PixelConfig(11f, 7, 6f));
        options.add(new PixelConfig(11f, 7, 10f));
        options.add(new PixelConfig(11f, 7, 15f));
        options.add(new PixelConfig(10f, 3, 6f));
        options.add(new PixelConfig(10f, 3, 10f));
        options.add(new PixelConfig(10f, 4, 6f));
        options.add(new PixelConfig(10f, 4, 10f));
        options.add(new PixelConfig(10f, 7, 6f));
        options.add(new PixelConfig(10f, 7, 10f));
        options.add(new PixelConfig(10f, 7, 15f));
        options.add(new PixelConfig(9f, 3, 6f));
        options.add(new PixelConfig(9f, 3, 10f));
        options.add(new PixelConfig(9f, 4, 6f));
        options.add(new PixelConfig(9f, 4, 10f));
        options.add(new PixelConfig(9f, 7, 6f));
        options.add(new PixelConfig(9f, 7, 10f));
        options.add(new PixelConfig(9f, 7, 15f));
        options.add(new PixelConfig(8.5f, 7, 12f));
        options.add(new PixelConfig(8.5f, 7, 15f));
        options.add(new PixelConfig(8f, 7, 15f));
        // The order depends on the display metrics, so the same density can sit at different seek
        // bar positions on different screens.
        Collections.sort(options, new PixelConfig.FrameRateComparator(displayMetrics));
        bandwidthOptions = options;
        // Reads the density saved for the current mode, and falls back to 0.33333334 when none is
        // stored.
        float density = prefs.getFloat(prefs.getBoolean("autobandwidth", true) ? "densityauto" : "densitymanual", 0.33333334f);
        for (PixelConfig option : bandwidthOptions) {
            // Picks the nearest density, and because of <= a tie goes to the later option in
            // sorted order. Example: saved 0.5 with options at 0.25 and 0.75 selects whichever of
            // the two comes later.
            if (bandwidthIndex < 0 || Math.abs(option.getDensity() - density) <= Math.abs(bandwidthOptions.get(bandwidthIndex).getDensity() - density)) {
                bandwidthIndex = bandwidthOptions.indexOf(option);
            }
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stream:
                // A tap while the menu is up does nothing here. The done item and back navigation
                // close it.
                if (!isMenuVisible()) {
                    // The bandwidth figure is rounded to whole bytes before formatting.
                    menuBandwidthText.setText(getString(R.string.send_menu_bandwidth_value, Formatter.formatFileSize(
                            this,
                            Math.round(bandwidthOptions.get(bandwidthIndex).computeBandwidth(displayMetrics))
                    )));
                    // Starting VISIBLE at alpha 0 lets the update listener fade it in, and
                    // isMenuVisible reports true from this point.
                    menuView.setAlpha(0);
                    menuView.setVisibility(View.VISIBLE);
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    animator.addUpdateListener(new SendFrameUpdateListener(SendActivity.this));
                    // Kept so that resumeStream can cancel the fade-in if the menu closes before
                    // it ends.
                    menuFadeIn = animator;
                    animator.start();
                }
                break;
            case R.id.menu_bandwidth_auto:
                // Tapping the row toggles the checkbox itself, and the new mode is saved at once.
                autoBandwidthCheckBox.toggle();
                prefs.edit().putBoolean("autobandwidth", autoBandwidthCheckBox.isChecked()).apply();
                // Reloading selects the index nearest the density saved for the new mode, and the
                // label and seek bar then follow it. setProgress reports fromUser false, so
                // switching modes saves no density.
                loadBandwidthOptions();
                updateBandwidthLabel();
                bandwidthSeekBar.setProgress(bandwidthIndex);
                break;
            case R.id.menu_item_done:
                resumeStream(true);
                break;
            case R.id.menu_item_quit:
                // Prevents a second finish from repeated taps.
                if (!isFinishing()) {
                    Log.i(TAG, "Finishing on menu quit");
                    finish();
                }
                break;
            case R.id.menu_link_google_play:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.send_menu_link_google_play_subject, getString(R.string.app_name))
                );
                // The share text names the app and includes a store link built from this package
                // name.
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.send_menu_link_google_play_text, getString(R.string.app_name), "https://play.google.com/store/apps/details?id=" + getPackageName())
                );
                Intent chooser;
                // The three-argument createChooser, which reports the chosen target through an
                // IntentSender, exists from API 22; older versions get the plain chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The broadcast goes to ApplicationSelectorReceiver once a target is picked.
                    // FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces its
                    // extras.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            this, 0, new Intent(this, ApplicationSelectorReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    chooser = Intent.createChooser(
                            shareIntent,
                            getText(R.string.send_menu_link_google_play_chooser),
                            pendingIntent.getIntentSender()
                    );
                } else {
                    chooser = Intent.createChooser(
                            shareIntent,
                            getText(R.string.send_menu_link_google_play_chooser));
                }
                startActivity(chooser);
                // The share event is logged as soon as the chooser starts, whether or not a target
                // is then picked.
                Bundle shareParams = new Bundle();
                shareParams.putString("activity", SendActivity.class.getSimpleName());
                analytics.logEvent("share_link", shareParams);
                break;
            case R.id.menu_user_guide:
                startActivity(new Intent(this, UserGuideActivity.class));
                Bundle guideParams = new Bundle();
                guideParams.putString("activity", SendActivity.class.getSimpleName());
                analytics.logEvent("open_userguide", guideParams);
                break;
        }
    }

    /**
     * Determine if the content streaming menu is currently visible or not.
     *
     * @return True if the content streaming menu is visible and false otherwise.
     */
    public final boolean isMenuVisible() {
        return menuView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enter immersive mode whenever the system bars become visible.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The fullscreen bit is missing from the reported visibility while the status bar
                // shows, for example after a swipe.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    SendActivity.setImmersiveMode(SendActivity.this);
                }
            }
        });

        // Start time for the duration that onPause reports.
        resumedAt = SystemClock.elapsedRealtime();

        // Runs on every resume, including the first after onCreate. streamSession may still be
        // null here if no content was accepted.
        streamView.startStream(streamSession);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops streaming whenever the activity leaves the foreground, including when the share
        // chooser or the user guide opens on top of it.
        streamView.stopStream();
        // Any created session is reported, even one that failed validation, because
        // createNewStream assigns the field before checking it.
        if (streamSession != null) {
            Bundle params = new Bundle();
            params.putString("content_type", Utils.contentTypeName(streamSession.contentType));
            // Duration since the last onResume, in milliseconds of elapsed realtime.
            params.putLong("duration", SystemClock.elapsedRealtime() - resumedAt);
            params.putFloat("density", bandwidthOptions.get(bandwidthIndex).getDensity());
            params.putFloat("bandwidth", bandwidthOptions.get(bandwidthIndex).computeBandwidth(displayMetrics));
            params.putBoolean("network", isNetworkConnected());
            analytics.logEvent("send_stop", params);
        }
    }

    /**
     * Delegates to {@link #handleSendIntent(Intent)}.
     *
     * {@inheritDoc}
     */
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // A new intent is handled the same way as the launch intent, and replaces streamSession
        // when its content is accepted.
        handleSendIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Uses the same flags as setImmersiveMode.
        if (hasFocus) {
            // Re-apply immersive fullscreen mode when focus is regained.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

	/**
	 * Reconfigure the stream for the selected bandwidth option and refresh the formatted
	 * bandwidth value shown in the menu.
	 */
	public final void updateBandwidthLabel() {
		// Read once, so the configure call and the label both use the same option.
		final PixelConfig selection = bandwidthOptions.get(bandwidthIndex);
		// Without a streamSession only the label changes. A failed reconfigure is only logged, and
		// the label still shows the new selection.
		if (streamSession != null && !streamSession.configure(
				displayMetrics.widthPixels,
				displayMetrics.heightPixels,
				displayMetrics,
				selection)) {
			Log.w(TAG, "Failed to change to new stream configuration: " + selection);
		}
		// The label always follows the selection, whether or not configure succeeded.
		menuBandwidthText.setText(getString(R.string.send_menu_bandwidth_value, Formatter.formatFileSize(
				SendActivity.this,
				Math.round(selection.computeBandwidth(displayMetrics))
		)));
	}

	/**
	 * Send the contents of a URI to a receiver device in a single pixel stream using the
	 * configured settings.
	 *
	 * @param uri the URI
	 * @param action the action taken by the user which resulted in content being shared
	 */
	public final void sendContentUri(Uri uri, String action) {
        ContentResolver resolver = getContentResolver();
        // getType may return null for an unknown type, and createNewStream then skips image
        // recompression.
        String mimeType = resolver.getType(uri);
        // Only the display name and size columns are requested from the provider.
        Cursor cursor = resolver.query(
                uri,
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null);
        if (cursor != null) {
            // Stays false when the cursor has no rows or the stream cannot be opened, which leads
            // to the error toast and finish below.
            boolean transferSuccess = false;
            if (cursor.moveToFirst()) {
                // Palette closes the stream it reads, but not one replaced by a recompressed image.
                try (InputStream localInputStream = resolver.openInputStream(uri)) {
                    // A null stream skips sending but still reaches the success flag, so no toast
                    // is shown for it.
                    if (localInputStream != null) {
                        // The size comes from the provider's SIZE column and decides whether image
                        // recompression is attempted.
                        long contentSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                        // Content type 1 is a single file.
                        if (createNewStream(1, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)), contentSize, mimeType, localInputStream)) {
                            Bundle params = new Bundle();
                            params.putString("content_type", "file");
                            params.putLong("content_size", contentSize);
                            params.putString("action", action);
                            params.putFloat("density", bandwidthOptions.get(bandwidthIndex).getDensity());
                            params.putFloat("bandwidth", bandwidthOptions.get(bandwidthIndex).computeBandwidth(displayMetrics));
                            params.putBoolean("network", isNetworkConnected());
                            analytics.logEvent("send_start", params);
                        }
                    }
                    // A false result from createNewStream still counts as success here, because
                    // that method has already shown its own error and finished. Only an unopenable
                    // URI takes the toast path below.
                    transferSuccess = true;
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is caught before its superclass IOException; both
                    // leave transferSuccess false.
                    Log.e(TAG, "Unable to open uri: " + uri);
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "No data associated with uri: " + uri);
            }
            if (!transferSuccess) {
                // Unable to read from input uri so finish early.
                Toast.makeText(this, R.string.share_file_error_message, Toast.LENGTH_LONG).show();
                finish();
            }
            // The cursor is closed after the stream has been read and any error handled, on every
            // path that obtained one.
            cursor.close();
        } else {
            Log.w(TAG, "Content resolver query returned empty result for uri: " + uri);
            // Unable to read from input uri so finish early.
            Toast.makeText(this, R.string.share_file_error_message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

	/**
	 * As for {@link #sendContentUri(Uri, String)} but for a list of URIs, which are copied into
	 * a temporary folder and sent as a single zip archive.
	 *
	 * @see #sendContentUri(Uri, String)
	 */
	public final void sendUriList(final ArrayList<Uri> uris, final String action) {
        // All copies go into one fixed folder under the app's files directory. It is emptied first
        // so files from an earlier set are not zipped again.
        File fileSetFolder = new File(getFilesDir(), "fileset");
        if (fileSetFolder.isDirectory()) {
			ZipUtils.deleteRecursively(fileSetFolder);
        }
        // A failed mkdirs is only logged. The copies below then cannot open their output files,
        // listFiles returns null, and the set ends with the no-files toast.
        if (!fileSetFolder.mkdirs()) {
            Log.e(TAG, "Failed to create temporary directory " + fileSetFolder.getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        // Each URI is handled on its own. One that cannot be queried or read is skipped, and the
        // rest are still copied.
        for (Uri uri : uris) {
            Cursor cursor = resolver.query(
                    uri,
                    new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try (InputStream localInputStream = resolver.openInputStream(uri)) {
                        if (localInputStream != null) {
                            String filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            // Items without a display name are skipped, because the copy needs a
                            // file name.
                            if (!TextUtils.isEmpty(filename)) {
                                // Keep only the last path segment so the copy stays in the folder.
                                File copy = new File(fileSetFolder, new File(filename).getName());
                                // Two items with the same name share one file: the later copy
                                // truncates and replaces the earlier one.
                                FileOutputStream localOutputStream = new FileOutputStream(copy);
                                Log.i(TAG, "Creating internal copy of file '" + filename + "'");
                                try {
                                    int i;
                                    byte[] buffer = new byte[1024];
                                    // Copies in 1 KiB chunks until read returns a count that is
                                    // not positive.
                                    while ((i = localInputStream.read(buffer)) > 0) {
                                        localOutputStream.write(buffer, 0, i);
                                    }
                                } catch (IOException e) {
                                    // A copy cut short is left out rather than sent as if whole.
                                    copy.delete();
                                    throw e;
                                } finally {
                                    // The output is closed on every path; try-with-resources
                                    // closes the input.
                                    localOutputStream.close();
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Unable to open uri: " + uri);
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "No data associated with uri: " + uri);
                }
                cursor.close();
            } else {
                Log.w(TAG, "Content resolver query returned empty result for uri: " + uri);
            }
        }
        // listFiles returns null only when the folder is not a directory. An empty folder still
        // goes to ZipUtils.zip.
        File[] files = fileSetFolder.listFiles();
        if (files != null) {
            Log.i(TAG, "Adding file set to zip archive");
            File outputFile = new File(getFilesDir(), "fileset.zip");
            try {
				// Any failure to build the archive ends the activity with the file-set error
				// toast.
				ZipUtils.zip(files, outputFile);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                Log.w(TAG, "Unable to create fileset zip archive");
                Toast.makeText(this, R.string.share_fileset_error_message, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            try {
                // The archive's length is read after zipping and passed as the content size. A
                // large set can cross the size threshold, but application/zip is never
                // recompressed.
                InputStream localInputStream = new FileInputStream(outputFile);
                // Content type 2 is a file set.
                if (createNewStream(2, "fileset.zip", outputFile.length(), "application/zip", localInputStream)) {
                    Bundle params = new Bundle();
                    params.putString("content_type", "fileset");
                    params.putLong("content_size", outputFile.length());
                    params.putString("action", action);
                    params.putFloat("density", bandwidthOptions.get(bandwidthIndex).getDensity());
                    params.putFloat("bandwidth", bandwidthOptions.get(bandwidthIndex).computeBandwidth(displayMetrics));
                    params.putBoolean("network", isNetworkConnected());
                    analytics.logEvent("send_start", params);
                }
                // The catch below covers the archive failing to open or close, and such a failure
                // is only printed.
                localInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "No files to zip");
            Toast.makeText(this, R.string.share_fileset_error_message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

	/**
	 * As for {@link #sendContentUri(Uri, String)} but for arbitrary text instead of a URI.
	 *
	 * @see #sendContentUri(Uri, String)
	 */
	public final void sendText(final CharSequence text, final String action) {
        // The byte length from encodeName, not the character count, is passed as the content size
        // and logged.
        byte[] textBytes = Palette.encodeName(text.toString());
        InputStream textContentStream = new ByteArrayInputStream(textBytes);
        // Content type 3 is text.
        if (createNewStream(3, null, textBytes.length, "text/plain", textContentStream)) {
            Bundle params = new Bundle();
            params.putString("content_type", "text");
            params.putLong("content_size", textBytes.length);
            params.putString("action", action);
            params.putFloat("density", bandwidthOptions.get(bandwidthIndex).getDensity());
            params.putFloat("bandwidth", bandwidthOptions.get(bandwidthIndex).computeBandwidth(displayMetrics));
            params.putBoolean("network", isNetworkConnected());
            analytics.logEvent("send_start", params);
        }
    }

	/**
	 * Handle a send, send multiple or process text intent by streaming the text, content URI or
	 * set of URIs it contains. If the menu is visible, streaming is resumed first. The activity
	 * finishes when the intent holds nothing that can be sent.
	 *
	 * @param intent The intent used to launch this content sending session.
	 */
    public final void handleSendIntent(Intent intent) {
        Log.i(TAG, "New send intent: " + intent);

        // An open menu is closed without animation before new content replaces the session.
        if (isMenuVisible()) {
			resumeStream(false);
        }
        final String action = intent.getAction();
        // resolveType gives the intent's explicit type, or the type of its data URI when none is
        // set.
        final String mimeType = intent.resolveType(this);
        if (Intent.ACTION_SEND.equals(action)) {
            Log.i(TAG, "Intent MIME type: " + mimeType);

            // A missing type is treated as text, so EXTRA_TEXT is tried first. Non-text types or
            // empty text fall through to the data URI, then to the clip data.
            if (mimeType == null || mimeType.startsWith("text/")) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(text)) {
                    Log.i(TAG, "Intent text: " + text.length() + " characters " + "(MIME type is " + mimeType + ")");
                    sendText(text, action);
                    return;
                }
            }
            Uri uri = intent.getData();
            if (uri != null) {
                // This type is looked up only for the log; sendContentUri looks it up again
                // itself.
                String type = getContentResolver().getType(uri);
                Log.i(TAG, "Intent uri: " + uri + " (MIME type is " + type + ")");
                sendContentUri(uri, action);
                return;
            }
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                Log.i(TAG, "Intent has clip data (" + clipData.getItemCount() + " item" + ((clipData.getItemCount() == 1) ? "" : "s") + ")");
                if (clipData.getItemCount() > 0) {
                    final int itemCount = clipData.getItemCount();
                    ArrayList<Uri> uris = new ArrayList<>();
                    StringBuilder textBuffer = new StringBuilder();
                    // Items with a URI are collected as files. The rest are coerced to text and
                    // joined with newlines, with empty items skipped.
                    for (int i = 0; i < itemCount; ++i) {
                        ClipData.Item item = clipData.getItemAt(i);
                        if (item != null) {
                            Uri clipUri = item.getUri();
                            if (clipUri != null) {
                                uris.add(clipUri);
                            } else {
                                String clipText = item.coerceToText(this).toString();
                                if (!TextUtils.isEmpty(clipText)) {
                                    textBuffer.append((textBuffer.length() > 0) ? "\n" : "");
                                    textBuffer.append(clipText);
                                }
                            }
                        }
                    }
                    // URIs take priority, so any clip text is dropped once at least one URI is
                    // found. One URI is sent as a single file, and two or more as a zipped set.
                    if (uris.size() == 1) {
                        Uri clipUri = uris.get(0);
                        String type = getContentResolver().getType(clipUri);
                        Log.i(TAG, "Single clip uri: " + clipUri + " (MIME type is " + type + ")");
                        sendContentUri(clipUri, action);
                        return;
                    } else if (uris.size() > 0) {
                        Log.i(TAG, "Found " + uris.size() + " uris in intent");
                        sendUriList(uris, action);
                        return;
                    } else if (!TextUtils.isEmpty(textBuffer.toString())) {
                        String clipText = textBuffer.toString();
                        Log.i(TAG, "Clip text: " + clipText.length() + " characters");
                        sendText(clipText, action);
                        return;
                    }
                } else {
                    // Clip data with no items is an error straight away and has its own finish.
                    Log.w(TAG, "Intent has clip data but no items");
                    Toast.makeText(this, R.string.share_file_error_message, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }

            // Reached when no text, data URI or usable clip item was found; the shared finish at
            // the end then runs.
            Log.w(TAG, "Unable to find text or data uri in intent or intent clip data");
            Toast.makeText(this, R.string.share_file_error_message, Toast.LENGTH_LONG).show();
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // A null list and an empty list both take the error branch below.
            final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null && uris.size() == 1) {
                final Uri singleUri = uris.get(0);
                String type = getContentResolver().getType(singleUri);
                Log.i(TAG, "Intent stream uri: " + singleUri + " (MIME type is " + type + ")");
                sendContentUri(singleUri, action);
                return;
            } else if (uris != null && uris.size() > 0) {
                Log.i(TAG, "Found " + uris.size() + " stream uris in intent (MIME type is " + mimeType + ")");
                sendUriList(uris, action);
                return;
            } else {
                Log.w(TAG, "No uris found in send multiple intent");
                Toast.makeText(this, R.string.share_fileset_error_message, Toast.LENGTH_LONG).show();
            }
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                Intent.ACTION_PROCESS_TEXT.equals(action)) {
            // The text may carry styling; sendText uses only its string form.
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (!TextUtils.isEmpty(text)) {
                Log.i(TAG, "Intent contains text for processing: " + text.length() + " characters");
                sendText(text, action);
                return;
            } else {
                Log.w(TAG, "Unable to retrieve text for processing from intent");
                Toast.makeText(this, R.string.share_file_error_message, Toast.LENGTH_LONG).show();
            }
        } else {
            // Any other action, such as a plain launch, returns without finishing and leaves the
            // current session alone.
            return;
        }
        // Shared exit for the send, send-multiple and process-text cases that found nothing to
        // send; each has already shown its toast.
        finish();
    }

	/**
	 * Check if there is a connected network.
	 *
	 * @return True if there is a network connection and false otherwise.
	 */
	public final boolean isNetworkConnected() {
		ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network. The result is used
		// only in analytics parameters.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

    @Override
	public void onBackPressed() {
        if (isMenuVisible()) {
            // If the menu is visible then navigating back returns to streaming.
            resumeStream(true);
        } else {
            // Otherwise, back navigation finishes the activity through the default handling.
            Log.i(TAG, "Finishing on back navigation");
            super.onBackPressed();
        }
    }
}
