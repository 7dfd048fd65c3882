package com.dranevo.transfer;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.View;

import com.dranevo.transfer.camera.CameraStandIn;
import com.dranevo.transfer.camera.ShadowCameraImageReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;

import app.codec.Palette;
import app.codec.PixelConfig;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the receive screen on the camera stand-in, and makes the sender's frames as its camera sees them. */
public final class ReceiveTestSupport {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ReceiveTestSupport() {
    }

    /** Launches ReceiveActivity as the launcher does, with the camera allowed, and makes its preview's surface available. */
    public static ActivityController<ReceiveActivity> launchReceiver(boolean withCamera) {
        // Resets ShadowCameraImageReader before each launch, so one test's receiver starts from
        // the same reset state as the next.
        ShadowCameraImageReader.reset();
        // The permission is granted before setup, so the activity's start already finds the camera
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With withCamera false no back camera is registered, which lets a test launch the
        // receiver with no camera present.
        if (withCamera) {
            CameraStandIn.addBackCamera(90, 640, 480);
        }
        // The package's launch intent is the one the launcher would send, and setup drives the
        // activity through create, start and resume.
        ActivityController<ReceiveActivity> controller = Robolectric.buildActivity(ReceiveActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        ReceiveActivity activity = controller.get();
        // Robolectric supplies no real preview surface, so one is attached to the TextureView and
        // its listener is called by hand with a 640x480 size.
        SurfaceTexture surface = new SurfaceTexture(0);
        activity.textureView.setSurfaceTexture(surface);
        activity.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        // Runs the work posted by the surface callback, so the preview is set up before the
        // controller is returned.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** A Palette configured as SendActivity configures it on a 320x470 screen, with 7 colours. */
    public static Palette sender(int type, String name, byte[] content) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 320;
        metrics.heightPixels = 470;
        metrics.xdpi = metrics.ydpi = 160;
        Palette palette = new Palette(type, name, new ByteArrayInputStream(content));
        // Configured with the same metrics SendActivity would pass, so the frame layout matches
        // what a real sender shows.
        palette.configure(metrics.widthPixels, metrics.heightPixels, metrics, new PixelConfig(10f, 7, 10f));
        return palette;
    }

    /** The frame as the camera sees the screen: 6 image pixels a cell, turned by 90 degrees, on a dark surround. */
    public static Bitmap asSeenByCamera(Bitmap frame) {
        // The frame is rotated, so its height sets the width: a 50x40 frame gives a 40*6+80 = 320
        // by 50*6+80 = 380 image.
        int cell = 6, margin = 40;
        Bitmap view = Bitmap.createBitmap(frame.getHeight() * cell + 2 * margin, frame.getWidth() * cell + 2 * margin,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(view);
        canvas.drawColor(0xff181818);
        Matrix matrix = new Matrix();
        matrix.postScale(cell, cell);
        // After scaling and a 90 degree turn the frame spans x from -height*6 to 0, so the next
        // shift moves it right by that much plus the margin and down by the margin.
        matrix.postRotate(90);
        matrix.postTranslate(margin + frame.getHeight() * cell, margin);
        Paint crisp = new Paint();
        // Without filtering, each frame pixel becomes a uniform 6x6 block with hard edges instead
        // of a blurred one.
        crisp.setFilterBitmap(false);
        canvas.drawBitmap(frame, matrix, crisp);
        return view;
    }

    /** The screen as drawn by the given window's decor view. */
    public static Bitmap screenOf(View decorView) {
        Bitmap screen = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(screen));
        return screen;
    }

    /** Shows each frame of the stream once to the receiver's camera. */
    public static void showAllFrames(Palette sender) {
        // Counts down getFrameCount times and takes nextFrame each time, so every frame of one
        // pass is shown once. The idle after each frame lets the receiver handle it before the
        // next one is shown.
        for (int f = sender.getFrameCount(); f > 0; f--) {
            CameraStandIn.show(asSeenByCamera(sender.nextFrame()));
            shadowOf(getMainLooper()).idle();
        }
    }
}
