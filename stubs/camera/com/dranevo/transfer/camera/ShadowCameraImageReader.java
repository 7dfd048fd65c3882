/*
 * Records the reader and listener the app set so that CameraStandIn can feed queued images; the
 * handler is ignored, where a real ImageReader delivers on its thread.
 */
package com.dranevo.transfer.camera;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowImageReader;

import java.util.ArrayDeque;

/**
 * Stand-in for the camera's side of ImageReader under Robolectric, which delivers no camera frames:
 * it keeps the reader the app opened and its listener, and hands out the images that
 * CameraStandIn queues.
 */
@Implements(ImageReader.class)
public class ShadowCameraImageReader extends ShadowImageReader {

    /** The reader whose listener got set last, or null once it is closed. */
    public static ImageReader openReader;

    public static ImageReader.OnImageAvailableListener listener;

    static final ArrayDeque<Image> queue = new ArrayDeque<>();

    @RealObject
    private ImageReader realReader;

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        ShadowCameraImageReader.listener = listener;
        openReader = realReader;
    }

    @Implementation
    protected Image acquireLatestImage() {
        Image latest = null;
        while (!queue.isEmpty()) {
            if (latest != null) {
                latest.close();
            }
            latest = queue.poll();
        }
        return latest;
    }

    @Implementation
    protected Image acquireNextImage() {
        return queue.poll();
    }

    @Resetter
    public static void reset() {
        openReader = null;
        listener = null;
        queue.clear();
    }

    @Override
    @Implementation
    protected void close() {
        if (openReader == realReader) {
            openReader = null;
            listener = null;
            queue.clear();
        }
    }
}
