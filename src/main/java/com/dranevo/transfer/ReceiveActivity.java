/*
 * Runs the receive screen: the camera streams YUV images through an ImageReader to a
 * FrameProcessor on a background HandlerThread. The activity's FrameAssembler reports through
 * TransferListener, which shows progress and saves each finished file, file set or text. The
 * camera opens only once onResume has run and the TextureView's surface exists, whichever comes
 * last, and onPause closes the session, device, reader and thread. The public fields are state
 * shared with FrameProcessor and the Receive*Runnable classes. This file changes views only on the
 * UI thread or through the main handler, and a finished transfer resets its own counters but keeps
 * the assembler.
 */
package com.dranevo.transfer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.codec.BitStream;
import app.codec.FrameAssembler;
import app.codec.FrameHeader;
import app.codec.FrameProcessor;
import app.codec.ReceiveDismissListener;
import app.codec.ReceiveLayoutRunnable;
import app.codec.ReceivePostRunnable;
import app.codec.ReceiveRevealRunnable;
import app.codec.ReceiveSlideAltRunnable;
import app.codec.ReceiveSlideRunnable;
import app.codec.ZipUtils;
import app.util.Utils;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** The app's launcher: reads content from a sender's screen with the camera and saves it. */
public class ReceiveActivity extends Activity {

    /** Tag used for logging. */
    public static final String TAG = ReceiveActivity.class.getSimpleName();

    /** Where received files go in MediaStore.Downloads (Android 10 and later). */
    public static final String RELATIVE_PATH = Environment.DIRECTORY_DOWNLOADS + "/Transfer/";

    /** Folder of received files before Android 10. */
    public static final String receivedFilesPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Transfer";

    /** Request code of the permission request. */
    private static final int REQUEST_PERMISSIONS = 1;

    /** Camera output size that is looked for. */
    private static final int PREFERRED_WIDTH = 1280;
    /**
     * Width and height are matched together in openCamera, by the sum of their differences.
     */
    private static final int PREFERRED_HEIGHT = 720;

    /**
     * Shows the progress panel in the sheet (true), or the hint again (false).
     *
     * @param activity the receive screen
     * @param show true to show the progress, false to show the hint
     */
    public static void showProgress(ReceiveActivity activity, boolean show) {
        // The status area is shown in both cases; INVISIBLE rather than GONE keeps both panels
        // laid out, so their heights stay measurable in onLayoutChange.
        activity.sheetStatus.setVisibility(View.VISIBLE);
        activity.hintPanel.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        activity.progressPanel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reveals the "received" details of the sheet by a fraction: 0 hidden, 1 fully shown.
     *
     * @param activity the receive screen
     * @param fraction how far the reveal has gone, 0 to 1
     */
    public static void setRevealFraction(ReceiveActivity activity, float fraction) {
        activity.sheetDetails.setVisibility(View.VISIBLE);
        activity.sheetDetails.setAlpha(fraction);
        // At 0.5 the details are half opaque and lowered by an eighth of their height; at 1 they
        // sit in place.
        activity.sheetDetails.setTranslationY((1.0f - fraction) * activity.sheetDetails.getHeight() / 4.0f);
    }

    /**
     * Records that the intro has been shown, so it is not animated in again.
     *
     * @param activity the receive screen
     */
    public static void onIntroShown(ReceiveActivity activity) {
        // The flag is kept in the preferences, so it holds across launches.
        activity.preferences.setIntroDismissed(true);
    }

    /**
     * Maps a camera image point to the x of the overlay canvas: the point is turned with the
     * preview (0, 90, 180 or 270 degrees clockwise) within the image, then scaled.
     *
     * @param previewRotation the preview's rotation in degrees
     * @param x the image point's x
     * @param y the image point's y
     * @param imageWidth the image width
     * @param imageHeight the image height
     * @param img2canvasResize image pixels per canvas pixel
     * @return the canvas x
     */
    public static float toCanvasX(int previewRotation, float x, float y, int imageWidth, int imageHeight, float img2canvasResize) {
        // Rotation 90 with a 1280x720 image, point (100, 200) and a factor of 2 gives canvas x
        // (720 - 200) / 2 = 260, and toCanvasY gives 100 / 2 = 50. Any rotation other than 90, 180
        // or 270 is treated as 0.
        switch (previewRotation) {
            case 90:
                return (imageHeight - y) / img2canvasResize;
            case 180:
                return (imageWidth - x) / img2canvasResize;
            case 270:
                return y / img2canvasResize;
            default:
                return x / img2canvasResize;
        }
    }

    /**
     * Maps a camera image point to the y of the overlay canvas, as {@link #toCanvasX} does for x.
     *
     * @return the canvas y
     */
    public static float toCanvasY(int previewRotation, float x, float y, int imageWidth, int imageHeight, float img2canvasResize) {
        // For rotation 180 both axes are mirrored, so y 200 in a 720-high image gives (720 - 200)
        // / factor.
        switch (previewRotation) {
            case 90:
                return x / img2canvasResize;
            case 180:
                return (imageHeight - y) / img2canvasResize;
            case 270:
                return (imageWidth - x) / img2canvasResize;
            default:
                return y / img2canvasResize;
        }
    }

    /** Listener of the activity's FrameAssembler: shows the progress and saves what arrives. */
    public static class TransferListener implements FrameAssembler.AssemblerListener {

        public final ReceiveActivity activity;

        public TransferListener(ReceiveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgress(int type, final float progress, BitStream stream) {
            // The views are updated through runOnUiThread whatever thread calls this; a progress
            // of 0.426 shows as 43.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress panel is shown on every report, so the hint gives way as soon
                    // as progress arrives.
                    ReceiveActivity.showProgress(activity, true);
                    activity.progressText.setText(activity.getString(R.string.receive_progress_percent, Math.round(progress * 100)));
                }
            });
        }

        @Override
        public void onComplete(int type, final String name, byte[] bytes, int size) {
            Log.i(TAG, "Received content of type " + type + " (" + size + " bytes)");
            // Saving runs on the thread that delivered the completion, before anything is shown.
            try {
                if (1 == type) {
                    // Only the first size bytes of the array are the content.
                    activity.saveFile(name, new ByteArrayInputStream(bytes, 0, size));
                    activity.showMessage(activity.getString(R.string.received_file_message, name));
                } else if (2 == type) {
                    // The message lists every saved file name, joined with commas.
                    List<String> names = activity.saveFileSet(bytes, size);
                    activity.showMessage(activity.getString(R.string.received_file_message, TextUtils.join(", ", names)));
                } else if (3 == type) {
                    // The text is decoded as UTF-8 from the first size bytes and shown in a dialog
                    // on the UI thread.
                    final String text = new String(bytes, 0, size, StandardCharsets.UTF_8);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.received_text_title)
                                    .setMessage(text)
                                    .setPositiveButton(android.R.string.ok, new ReceiveDismissListener(activity))
                                    .show();
                        }
                    });
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to save received content", e);
                // A save failure is reported as error code 2 and returns early, so no reveal, no
                // completion event and no transfer reset follow.
                onError(type, size, 2, e.getMessage());
                return;
            }
            // The reveal runs on the main handler, after the content has been saved or shown.
            activity.handler.post(new ReceiveRevealRunnable(activity));
            Bundle bundle = new Bundle();
            // A type other than 1, 2 or 3 logs a null content_type.
            bundle.putString("content_type", Utils.contentTypeName(type));
            bundle.putLong("content_size", size);
            activity.analytics.logEvent("receive_complete", bundle);
            // The assembler is kept: it ignores further frames of this content and reconfigures
            // itself when new content arrives.
            activity.resetTransfer();
        }

        @Override
        public void onError(int type, int size, int code, final String message) {
            Log.e(TAG, "Transfer failed (type " + type + ", size " + size + ", code " + code + "): " + message);
            // The count is raised on the calling thread; only the toast goes to the UI thread.
            activity.errorCount++;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.receive_error_message, message), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /** Handler for running delayed and scheduled tasks on main thread. */
    public Handler handler;

    /** Metrics for the current display. */
    public DisplayMetrics displayMetrics;

    /** What the screen remembers between launches. */
    public ReceivePreferences preferences;

    public FirebaseAnalytics analytics;

    /** Gathers the content from the decoded frames. */
    public FrameAssembler assembler;

    // Views
    public ViewGroup previewContainer;
    public TextureView textureView;
    public ImageView overlayView;
    public View signalMeter;
    public TextView cameraMessage;
    public TextView messageView;
    public ViewGroup bottomSheet;
    public View sheetHeader;
    public View sheetHandle;
    public View sheetStatus;
    public View hintPanel;
    public View progressPanel;
    public ImageView progressView;
    public TextView progressText;
    public TextView speedText;
    public View sheetIntro;
    public View sheetDetails;
    public View illustrationLayout;
    public ImageView leftImage;
    public ImageView rightImage;
    public View illustrationOverlay;
    public View placeholderView;
    public AdView adView;

    // Drawing of the overlay and the progress bar
    public Paint outlinePaint;
    public Paint streakPaint;
    public Paint viewfinderPaint;
    public Paint progressPaint;
    public int doneColor;
    public int pendingColor;
    public int errorColor;
    public int activeColor;
    public Path matrixOutline;
    public Path streakOutline;
    public Path bestStreakOutline;
    public Path viewfinderPath = new Path();
    /** Centre of the viewfinder as fractions of the overlay's width and height. */
    public PointF viewfinderCenter = new PointF(0.5f, 0.5f);
    public long outlineVisibleUntil;
    public long streakVisibleUntil;
    public long verifiedColorUntil;
    /** Progress bar bitmap, one slot per frame. */
    public Bitmap progressBitmap;

    // Decoding state
    /** Whether the camera runs and frames are decoded. */
    public volatile boolean isReceiving;
    /** Images being processed at this moment. */
    public int pendingImages;
    /** Rotation of the camera image on the preview, in degrees (the sensor's orientation). */
    public int previewRotation;
    public BitStream previousStream;
    public BitStream lastValidStream;
    public FrameHeader firstFrameHeader;
    /** First frame number seen of this transfer, -1 before any. */
    public int startFrame = -1;
    /** Passes over the content seen. */
    public int sequenceCount;
    public int currentStreak;
    public int bestStreak;
    /** Failed transfers. */
    public int errorCount;

    // Speed, in bytes per second
    public int speedFrameCount;
    public float currentSpeed;
    public float peakSpeed;
    public long lastSpeedUpdate;

    // Timestamps (SystemClock.elapsedRealtime)
    public long sessionStartTime;
    public long transferStartTime;

    // Statistics logged every few seconds
    public long statsStartTime;
    public int statsFrameCount;
    public long statsDecodeTime;
    public int statsVerifiedCount;
    public int statsEmptyCount;
    public int statsUnparsableCount;
    public int statsHeaderErrorCount;
    public int statsBodyErrorCount;
    public int totalFrameCount;
    public int totalVerifiedCount;

    // Signal meter samples: time -> parsing status (-1 for no frame)
    public final Object signalLock = new Object();
    /**
     * The samples are keyed by time, so two samples in the same millisecond keep only the later
     * status.
     */
    public final ConcurrentHashMap<Long, Integer> signalSamples = new ConcurrentHashMap<>();

    // Bottom sheet
    /** Sheet translation that shows only the header. */
    public int collapsedOffset;
    /** Sheet translation that shows the header and the intro. */
    public int expandedOffset;
    /**
     * The handle flips sheetExpanded and sheetDismissed together; only sheetDismissed is stored in
     * the preferences.
     */
    public boolean sheetExpanded;
    public boolean sheetDismissed;
    /** Whether the illustration may keep floating (while resumed). */
    public boolean animating;
    /**
     * Height of the preview left above the sheet while the hint shows. FrameProcessor centres the
     * viewfinder at half of it.
     */
    public int hintPanelHeight;
    /** Height of the preview left above the sheet while the progress shows. */
    public int progressPanelHeight;

    /** Brings the hint back when no frame came for a while. */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ReceiveActivity.showProgress(ReceiveActivity.this, false);
        }
    };

    /** (Re)starts the countdown of timeoutRunnable. */
    public final Runnable timeoutRestartTask = new Runnable() {
        @Override
        public void run() {
            // Removing the countdown first keeps only one pending, so frames passing the header
            // check every second keep pushing the hint back, and 3000 ms without one brings it
            // back.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 3000);
        }
    };

    /** Fades the message view out. */
    public final Runnable hideMessageTask = new Runnable() {
        @Override
        public void run() {
            // The view fades out over the platform's short animation time, and only then is it set
            // to GONE.
            messageView.animate()
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .alpha(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    };

    // Camera
    public boolean resumed;
    /**
     * Set only in onOpened, and cleared by onPause or by a disconnect or error of this same
     * device.
     */
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    /**
     * A non-null reader also marks that the camera is being opened or is open, which openCamera
     * checks.
     */
    public ImageReader imageReader;
    /**
     * A new thread is created in each onResume and quit in onPause; FrameProcessor receives its
     * images on it.
     */
    public HandlerThread imageThread;
    public Handler imageHandler;

    public final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // A camera that opens after onPause has closed the reader is closed at once, so it is
            // not held while paused.
            if (!resumed || null == imageReader) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The field is cleared only when it holds this device, so a late callback for an older
            // device leaves the current one in place.
            camera.close();
            if (cameraDevice == camera) {
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "Camera error " + error);
            camera.close();
            if (cameraDevice == camera) {
                cameraDevice = null;
            }
            showCameraMessage(R.string.camera_unavailable_message);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This main-thread handler runs the camera callbacks, the timeouts and the reveal.
        handler = new Handler(Looper.getMainLooper());
        displayMetrics = getResources().getDisplayMetrics();
        preferences = new ReceivePreferences(this);
        analytics = FirebaseAnalytics.getInstance(this);
        // The assembler lives as long as the activity; finished transfers do not replace it.
        assembler = new FrameAssembler(new TransferListener(this));
        // The sheet starts dismissed or not, as the user last left it.
        sheetDismissed = preferences.isSheetDismissed();

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // Stroke widths are 3 dp, converted to pixels by the display density.
        outlinePaint.setStrokeWidth(3 * displayMetrics.density);
        outlinePaint.setColor(getResources().getColor(R.color.matrix_outline_verified));
        streakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        streakPaint.setStyle(Paint.Style.STROKE);
        streakPaint.setStrokeWidth(3 * displayMetrics.density);
        streakPaint.setColor(getResources().getColor(R.color.receive_streak));
        viewfinderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        viewfinderPaint.setStyle(Paint.Style.STROKE);
        viewfinderPaint.setStrokeWidth(3 * displayMetrics.density);
        viewfinderPaint.setColor(getResources().getColor(R.color.receive_viewfinder));
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws hairlines one device pixel wide.
        progressPaint.setStrokeWidth(0);
        doneColor = getResources().getColor(R.color.receive_progress_done);
        pendingColor = getResources().getColor(R.color.receive_progress_pending);
        errorColor = getResources().getColor(R.color.receive_progress_error);
        activeColor = getResources().getColor(R.color.receive_progress_active);

        // The layout must be set before the views below are looked up.
        setContentView(R.layout.activity_receive);

        previewContainer = findViewById(R.id.preview_container);
        textureView = findViewById(R.id.texture);
        overlayView = findViewById(R.id.overlay);
        signalMeter = findViewById(R.id.signal_meter);
        cameraMessage = findViewById(R.id.camera_message);
        messageView = findViewById(R.id.receive_message);
        bottomSheet = findViewById(R.id.bottom_sheet);
        sheetHeader = findViewById(R.id.sheet_header);
        sheetHandle = findViewById(R.id.sheet_handle);
        sheetStatus = findViewById(R.id.sheet_status);
        hintPanel = findViewById(R.id.hint_panel);
        progressPanel = findViewById(R.id.progress_panel);
        progressView = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);
        speedText = findViewById(R.id.speed_text);
        sheetIntro = findViewById(R.id.sheet_intro);
        sheetDetails = findViewById(R.id.sheet_details);
        illustrationLayout = findViewById(R.id.illustration_layout);
        leftImage = findViewById(R.id.illustration_left);
        rightImage = findViewById(R.id.illustration_right);
        illustrationOverlay = findViewById(R.id.illustration_overlay);
        placeholderView = findViewById(R.id.placeholder);
        adView = findViewById(R.id.ad_view);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The first layout pass runs with true once the surface exists. openCamera is
                // tried again here in case onResume ran before the surface was ready.
                handler.post(new ReceiveLayoutRunnable(ReceiveActivity.this, true));
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        findViewById(R.id.receive_layout).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Each panel height is the preview height less the sheet header without its status
                // area, and less that panel, so it is the part of the preview left visible above
                // the sheet.
                int headerWithoutStatus = sheetHeader.getHeight() - sheetStatus.getHeight();
                hintPanelHeight = previewContainer.getHeight() - headerWithoutStatus - hintPanel.getHeight();
                progressPanelHeight = previewContainer.getHeight() - headerWithoutStatus - progressPanel.getHeight();
                // For a 1920-pixel-high layout and a 200-pixel header, the sheet moves down by
                // 1720 pixels.
                if (0 == collapsedOffset) {
                    // Until the sheet's offsets are known, show only its header.
                    bottomSheet.setTranslationY(bottom - top - sheetHeader.getHeight());
                }
                // Only a change of size after the first layout repositions the sheet.
                if (oldRight - oldLeft > 0 && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    handler.post(new ReceiveLayoutRunnable(ReceiveActivity.this, false));
                }
            }
        });

        sheetHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the expanded sheet slides it down and marks it dismissed, and a tap on
                // the collapsed sheet slides it up and clears that mark; the mark is stored at
                // once.
                if (sheetExpanded) {
                    runOnUiThread(new ReceiveSlideAltRunnable(ReceiveActivity.this, true));
                    sheetExpanded = false;
                    sheetDismissed = true;
                } else {
                    runOnUiThread(new ReceiveSlideRunnable(ReceiveActivity.this, true));
                    sheetExpanded = true;
                    sheetDismissed = false;
                }
                preferences.setSheetDismissed(sheetDismissed);
            }
        });

        findViewById(R.id.history_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history screen opens on top, and this activity's onPause then closes the
                // camera.
                startActivity(new Intent(ReceiveActivity.this, HistoryActivity.class));
            }
        });

        // Per-transfer state starts out reset, with transferStartTime set to now.
        resetTransfer();

        // The camera, and before Android 10 the Downloads folder, need the user's permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only missing permissions are asked for, and WRITE_EXTERNAL_STORAGE only before
            // Android 10, where saveFile writes to the Downloads folder directly. onResume checks
            // the camera permission again, so a grant takes effect on a later resume.
            List<String> permissions = new ArrayList<>();
            if (!hasCameraPermission()) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        animating = true;
        // A new image thread is made each time, because onPause quits the previous one.
        imageThread = new HandlerThread("ReceiveImages");
        imageThread.start();
        imageHandler = new Handler(imageThread.getLooper());
        resetStats();
        if (hasCameraPermission()) {
            cameraMessage.setVisibility(View.GONE);
            // This is one of the two triggers of openCamera; it goes ahead only if the preview
            // surface is already available.
            openCamera();
        } else {
            showCameraMessage(R.string.camera_permission_message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // resumed is cleared first, so camera callbacks still on their way close what they get
        // instead of using it.
        resumed = false;
        isReceiving = false;
        animating = false;
        // Both timeout runnables are dropped, so the hint is not toggled while paused.
        handler.removeCallbacks(timeoutRestartTask);
        handler.removeCallbacks(timeoutRunnable);
        // The session is closed before its device and the reader after the device; the thread is
        // quit last with quitSafely, so messages already due still run.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (imageThread != null) {
            imageThread.quitSafely();
            imageThread = null;
            imageHandler = null;
        }
    }

    /** Whether the user allowed the camera. */
    public final boolean hasCameraPermission() {
        // Before Android 6 the permission is granted at install, so the check is skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the back camera (else the first one) once the screen is resumed and the preview's
     * surface is available, with an ImageReader whose images go to a FrameProcessor.
     */
    public final void openCamera() {
        // Both onResume and onSurfaceTextureAvailable call this, but only the later call passes,
        // and a non-null imageReader stops a second opening.
        if (!resumed || !textureView.isAvailable() || null != imageReader || !hasCameraPermission()) {
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            // With no camera at all, the reader stays null and the message is shown.
            if (0 == ids.length) {
                Log.w(TAG, "No camera found");
                showCameraMessage(R.string.camera_unavailable_message);
                return;
            }
            // The first camera is used when none faces back.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && CameraCharacteristics.LENS_FACING_BACK == facing) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation counts as 0 degrees.
            previewRotation = orientation != null ? orientation : 0;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Only sizes the camera can deliver as YUV_420_888, the format the reader uses, are
            // candidates.
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            // The size closest to 1280x720
            Size size = sizes[0];
            // Sizes are compared by the sum of their width and height differences: 640x480 scores
            // 640 + 240 = 880 and beats 1920x1080 at 640 + 360 = 1000, and on a tie the earlier
            // size stays.
            for (Size candidate : sizes) {
                if (Math.abs(candidate.getWidth() - PREFERRED_WIDTH) + Math.abs(candidate.getHeight() - PREFERRED_HEIGHT)
                        < Math.abs(size.getWidth() - PREFERRED_WIDTH) + Math.abs(size.getHeight() - PREFERRED_HEIGHT)) {
                    size = candidate;
                }
            }
            Log.i(TAG, "Opening camera " + cameraId + " at " + size + ", rotation " + previewRotation);
            // The reader holds at most 3 images at a time.
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 3);
            // Images are handed to a FrameProcessor on the image thread, away from the UI thread.
            imageReader.setOnImageAvailableListener(new FrameProcessor(this), imageHandler);
            cameraMessage.setVisibility(View.GONE);
            // The state callbacks arrive on the main handler, and startPreview follows from
            // onOpened.
            manager.openCamera(cameraId, cameraStateCallback, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Unable to open the camera", e);
            // The reader is closed and cleared so that the guard above lets a later call try
            // again; a SecurityException covers a permission withdrawn meanwhile.
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            showCameraMessage(R.string.camera_unavailable_message);
        }
    }

    /** Starts the repeating preview request to the TextureView and the ImageReader. */
    public final void startPreview() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The preview buffer takes the reader's size, so both surfaces get images of the same
        // size.
        texture.setDefaultBufferSize(imageReader.getWidth(), imageReader.getHeight());
        final Surface previewSurface = new Surface(texture);
        final Surface readerSurface = imageReader.getSurface();
        try {
            // Both surfaces must be in the session, and the request below targets both, so every
            // camera image reaches the preview and the reader.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, readerSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed by onPause or by a disconnect before the
                    // session was ready.
                    if (null == cameraDevice) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                    try {
                        // TEMPLATE_PREVIEW asks for a steady stream of frames rather than still
                        // captures.
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(previewSurface);
                        builder.addTarget(readerSurface);
                        // The repeating request takes no capture callback; images reach the
                        // FrameProcessor through the reader's own listener.
                        session.setRepeatingRequest(builder.build(), null, handler);
                        // Receiving starts only once the repeating request is running.
                        isReceiving = true;
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "Unable to start the camera preview", e);
                        showCameraMessage(R.string.camera_unavailable_message);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "Unable to configure the camera session");
                    // When the session cannot be configured, only the message is shown, and
                    // isReceiving stays false.
                    showCameraMessage(R.string.camera_unavailable_message);
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Unable to start the camera session", e);
            showCameraMessage(R.string.camera_unavailable_message);
        }
    }

    /** Says on screen why nothing can be received. */
    public final void showCameraMessage(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraMessage.setText(message);
                cameraMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Shows a short message that hideMessageTask hides again. */
    public final void showMessage(final CharSequence message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A pending hide and any running fade are cancelled, so a new message always
                // starts again from transparent.
                handler.removeCallbacks(hideMessageTask);
                messageView.animate().cancel();
                messageView.setText(message);
                messageView.setAlpha(0);
                messageView.setVisibility(View.VISIBLE);
                // The message fades in over the short animation time, and then ReceivePostRunnable
                // runs.
                messageView.animate()
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .alpha(1)
                        .withEndAction(new ReceivePostRunnable(ReceiveActivity.this))
                        .start();
            }
        });
    }

    /**
     * Adds a sample to the signal meter. A frame that passed the header checksum (1 or 4) restarts
     * the countdown of timeoutRunnable; it is posted so that it comes after FrameProcessor removes
     * the pending timeout.
     *
     * @param time the sample's time (SystemClock.elapsedRealtime)
     * @param status the frame's parsing status, -1 for no frame
     */
    public final void addSignalSample(long time, int status) {
        // signalLock is held for the put even though the map is concurrent, so code that holds the
        // same lock sees no change while it holds it.
        synchronized (signalLock) {
            signalSamples.put(time, status);
        }
        if (1 == status || 4 == status) {
            handler.post(timeoutRestartTask);
        }
    }

    /** Zeroes the statistics counters and starts a new statistics period. */
    public final void resetStats() {
        // The statistics period restarts at now on each onResume.
        statsStartTime = SystemClock.elapsedRealtime();
        statsFrameCount = 0;
        statsDecodeTime = 0;
        statsVerifiedCount = 0;
        statsEmptyCount = 0;
        statsUnparsableCount = 0;
        statsHeaderErrorCount = 0;
        statsBodyErrorCount = 0;
    }

    /** Clears the progress bar and texts, and hides the received details. */
    public final void resetProgress() {
        // The bitmap field is cleared at once on the calling thread; the views are cleared later
        // on the UI thread.
        progressBitmap = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setImageBitmap(null);
                progressText.setText(null);
                speedText.setText(null);
                sheetDetails.setVisibility(View.INVISIBLE);
            }
        });
    }

    /** Resets the state of one transfer. The assembler is left as it is. */
    public final void resetTransfer() {
        startFrame = -1;
        sequenceCount = 0;
        speedFrameCount = 0;
        currentSpeed = 0;
        peakSpeed = 0;
        lastSpeedUpdate = 0;
        firstFrameHeader = null;
        lastValidStream = null;
        // The transfer clock restarts here, including after each completion.
        transferStartTime = SystemClock.elapsedRealtime();
    }

    /** Whether a network is connected (an analytics parameter). */
    public final boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // No active network counts as not connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Saves a received file under its name: into Downloads/{@link #RELATIVE_PATH} through
     * MediaStore from Android 10 on, into {@link #receivedFilesPath} before.
     *
     * @param name the file name
     * @param input the file's bytes (closed here)
     */
    public final void saveFile(String name, InputStream input) throws IOException {
        try {
            OutputStream output;
            // uri stays null before Android 10, which skips the IS_PENDING update below.
            Uri uri = null;
            ContentResolver resolver = getContentResolver();
            // From Android 10 the file is inserted into MediaStore Downloads with IS_PENDING set
            // to 1, which hides it from other apps until it is written and the flag is set back to
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE, getMimeType(name));
                values.put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_PATH);
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // insert gives null when the entry cannot be created, and that becomes an
                // IOException for the caller.
                if (uri == null) {
                    throw new IOException("Unable to create " + name + " in Downloads");
                }
                output = resolver.openOutputStream(uri);
            } else {
                // Before Android 10 the folder is created if needed, and a file of the same name
                // is overwritten.
                File folder = new File(receivedFilesPath);
                folder.mkdirs();
                output = new FileOutputStream(new File(folder, name));
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at the end of the stream, so the loop copies until then in
                // 8 KB pieces.
                while ((count = input.read(buffer)) > -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                // The output is closed even when copying fails; the pending flag below is cleared
                // only after a successful copy and close.
                output.close();
            }
            if (uri != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
            Log.i(TAG, "Saved " + name);
        } finally {
            // The input is closed here in every case, because the caller hands it over.
            input.close();
        }
    }

    /**
     * Saves each file of a received file set (a zip) as {@link #saveFile} does.
     *
     * @return the names of the files saved
     */
    public final List<String> saveFileSet(byte[] bytes, int size) throws IOException {
        List<String> names = new ArrayList<>();
        // The zip is written to a temporary file in the cache and unpacked into a sibling folder
        // named after it, such as received123.zip.d; both are deleted in the finally block whether
        // saving worked or not.
        File zipFile = File.createTempFile("received", ".zip", getCacheDir());
        File folder = new File(getCacheDir(), zipFile.getName() + ".d");
        try {
            FileOutputStream output = new FileOutputStream(zipFile);
            try {
                // Only the first size bytes make up the zip.
                output.write(bytes, 0, size);
            } finally {
                output.close();
            }
            folder.mkdirs();
            ZipUtils.unzip(zipFile, folder);
            // Files are saved by name alone, so the folders inside the zip are not kept.
            saveFolder(folder, names);
        } finally {
            ZipUtils.deleteRecursively(folder);
            zipFile.delete();
        }
        return names;
    }

    private void saveFolder(File folder, List<String> names) throws IOException {
        // listFiles gives null for a path that is not a readable folder, and then nothing is saved
        // from it.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                saveFolder(file, names);
            } else {
                // A name is added only after its save returns, so an IOException leaves it out and
                // stops the files after it.
                saveFile(file.getName(), new FileInputStream(file));
                names.add(file.getName());
            }
        }
    }

    /** The MIME type for a file name's extension, application/octet-stream when unknown. */
    public static String getMimeType(String name) {
        // The extension after the last dot is lowercased, so photo.JPG looks up jpg; a name
        // without a dot gets application/octet-stream.
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }
}
