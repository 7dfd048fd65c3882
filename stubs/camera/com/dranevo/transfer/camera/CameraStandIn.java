/*
 * Sets up a back camera and feeds frames built from a Bitmap to the app's ImageReader listener;
 * ShadowCameraImageReader records that reader and listener, so show works only after the app has
 * set one.
 */
package com.dranevo.transfer.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.util.Size;

import org.mockito.Mockito;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's back camera under Robolectric: it adds a camera to the CameraManager and
 * turns a Bitmap, the sender's screen as the camera would see it, into a YUV_420_888 image that it
 * gives to the app's ImageReader listener, as a camera frame arrives.
 */
public final class CameraStandIn {

    private CameraStandIn() {
    }

    /** Adds a back camera with the given sensor orientation, offering YUV_420_888 output at the given size. */
    public static void addBackCamera(int sensorOrientation, int width, int height) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        StreamConfigurationMap map = Mockito.mock(StreamConfigurationMap.class);
        Mockito.when(map.getOutputSizes(ImageFormat.YUV_420_888)).thenReturn(new Size[]{new Size(width, height)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** Whether the app has an image reader open. */
    public static boolean isOpen() {
        return ShadowCameraImageReader.openReader != null;
    }

    /** Shows the bitmap to the camera: its image reaches the reader's listener on the calling thread. */
    public static void show(Bitmap view) {
        if (!isOpen()) {
            throw new IllegalStateException("No image reader is open");
        }
        ShadowCameraImageReader.queue.add(new YuvImage(view));
        // Calls the listener directly on the calling thread, whatever handler the app passed,
        // unlike a real reader, which posts to that handler.
        ShadowCameraImageReader.listener.onImageAvailable(ShadowCameraImageReader.openReader);
    }

    /** A YUV_420_888 image with full-size Y and 2x2-subsampled U and V planes (BT.601 full range). */
    static final class YuvImage extends Image {
        private final int width, height;
        private final Plane[] planes;

        YuvImage(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] y = new byte[width * height];
            byte[] u = new byte[chromaWidth * chromaHeight];
            byte[] v = new byte[chromaWidth * chromaHeight];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                    y[row * width + col] = clamp(0.299f * r + 0.587f * g + 0.114f * b);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        int i = row / 2 * chromaWidth + col / 2;
                        u[i] = clamp(-0.168736f * r - 0.331264f * g + 0.5f * b + 128);
                        v[i] = clamp(0.5f * r - 0.418688f * g - 0.081312f * b + 128);
                    }
                }
            }
            planes = new Plane[]{new YuvPlane(y, width), new YuvPlane(u, chromaWidth), new YuvPlane(v, chromaWidth)};
            ReflectionHelpers.setField(Image.class, this, "mIsImageValid", true);
        }

        private static byte clamp(float value) {
            return (byte) Math.min(Math.max(Math.round(value), 0), 255);
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Does nothing, so the planes stay readable after close, unlike a real Image, which throws
         * IllegalStateException when used after close.
         */
        @Override public void close() { }
    }

    static final class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
