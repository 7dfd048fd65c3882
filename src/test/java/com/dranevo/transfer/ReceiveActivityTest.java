/*
 * Checks ReceiveActivity's jobs end to end. Frames come from a Palette sender or from a live
 * SendActivity's window and are handed to CameraStandIn. The tests read the outcome from dialogs,
 * toasts, MediaStore Downloads rows and the activity's fields. Timed behaviour such as fades, the
 * lost-signal timeout and sheet animations is driven by moving the main looper's clock, so
 * expected visibilities depend on the milliseconds passed to idleFor. The second group covers
 * rules those jobs rest on: zip entries that escape their folder, outline placement for each
 * sensor rotation, the camera lifecycle and the remembered sheet state.
 */
package com.dranevo.transfer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.LayerDrawable;
import android.provider.MediaStore;
import android.view.View;

import com.dranevo.transfer.camera.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.codec.Palette;

import static android.os.Looper.getMainLooper;
import static com.dranevo.transfer.ReceiveTestSupport.asSeenByCamera;
import static com.dranevo.transfer.ReceiveTestSupport.launchReceiver;
import static com.dranevo.transfer.ReceiveTestSupport.screenOf;
import static com.dranevo.transfer.ReceiveTestSupport.sender;
import static com.dranevo.transfer.ReceiveTestSupport.showAllFrames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiveActivityTest {

    /**
     * Eight repeats make the text long enough for several frames; tests assert more than one and
     * more than two.
     */
    static final String LONG_TEXT = ("A text long enough to need several frames, so that the receiver sees it "
            + "arrive frame by frame and shows its progress on the way. ").repeat(8);

    /**
     * Moves the main looper's clock forward and runs everything due in that span, such as
     * animation steps and delayed hides.
     */
    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Byte i is i * seed + 3 cut to its low 8 bits; with seed 11 it starts 3, 14, 25, and at i =
     * 23 the value 256 wraps to 0.
     */
    static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * seed + 3);
        }
        return bytes;
    }

    /** The bytes of the file saved under this name in Downloads/RELATIVE_PATH; fails unless exactly one. */
    static byte[] download(String name) throws IOException {
        // Matches both the display name and RELATIVE_PATH, so a file of the same name in another
        // folder is not counted.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?",
                new String[]{name, ReceiveActivity.RELATIVE_PATH}, null)) {
            // The name is the assertion message; zero matches or several fail here, which also
            // catches a file saved twice.
            assertEquals(name, 1, cursor.getCount());
            cursor.moveToFirst();
            try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0)))) {
                return input.readAllBytes();
            }
        }
    }

    static int downloadCount() {
        // Counts every Downloads row, so files saved under other names or folders are caught too.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    static byte[] zip(String[] names, byte[][] contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                // Names go into the archive exactly as given, so an entry such as "../outside.txt"
                // is written unchanged.
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // Jobs

    @Test
    public void aReceivedTextShowsInADialogAndTheSheetRevealsIt() {
        ReceiveActivity activity = launchReceiver(true).get();
        Palette palette = sender(3, null, LONG_TEXT.getBytes(StandardCharsets.UTF_8));
        assertTrue(palette.getFrameCount() > 1);
        showAllFrames(palette);

        // The latest dialog must hold the whole reassembled text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(LONG_TEXT, shadowOf(dialog).getMessage().toString());
        assertEquals("100%", activity.progressText.getText().toString());
        // A second lets the sheet details finish fading in to full alpha.
        idleFor(1000);
        assertEquals(View.VISIBLE, activity.sheetDetails.getVisibility());
        assertEquals(1f, activity.sheetDetails.getAlpha(), 0f);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissal is posted, so the looper runs before the check.
        idleFor(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aReceivedFileLandsInDownloadsOnceAndIsAnnounced() throws IOException {
        ReceiveActivity activity = launchReceiver(true).get();
        byte[] file = bytes(900, 11);
        showAllFrames(sender(1, "report.bin", file));

        assertArrayEquals(file, download("report.bin"));
        assertEquals(View.VISIBLE, activity.messageView.getVisibility());
        assertEquals(activity.getString(R.string.received_file_message, "report.bin"),
                activity.messageView.getText().toString());
        // The sender repeats its stream: the same content is not saved again.
        showAllFrames(sender(1, "report.bin", file));
        assertEquals(1, downloadCount());
        // The message fades in, stays 1.5 s and fades out.
        idleFor(3000);
        assertEquals(View.GONE, activity.messageView.getVisibility());
        // Zero errors shows neither pass reported a failure.
        assertEquals(0, activity.errorCount);
    }

    @Test
    public void aReceivedFileSetIsUnpackedIntoDownloads() throws IOException {
        launchReceiver(true);
        byte[] first = "first file of the set".getBytes(StandardCharsets.UTF_8);
        byte[] second = bytes(300, 5);
        // Type 2 carries a zip of two entries. They land as separate downloads, and the count of
        // exactly 2 shows the zip itself is not saved.
        showAllFrames(sender(2, "fileset.zip", zip(new String[]{"notes.txt", "data.bin"}, new byte[][]{first, second})));

        assertArrayEquals(first, download("notes.txt"));
        assertArrayEquals(second, download("data.bin"));
        assertEquals(2, downloadCount());
    }

    @Test
    public void withoutACameraOrItsPermissionTheScreenSaysSo() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Built straight from the launcher intent, this activity has no camera permission; the
        // screen says so and asks for CAMERA.
        ReceiveActivity denied = Robolectric.buildActivity(ReceiveActivity.class, launcher).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, denied.cameraMessage.getVisibility());
        assertEquals(denied.getString(R.string.camera_permission_message), denied.cameraMessage.getText().toString());
        assertTrue(Arrays.asList(shadowOf(denied).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));

        // With false, the message changes to camera unavailable and no image reader is created.
        ReceiveActivity activity = launchReceiver(false).get();
        assertEquals(View.VISIBLE, activity.cameraMessage.getVisibility());
        assertEquals(activity.getString(R.string.camera_unavailable_message), activity.cameraMessage.getText().toString());
        assertNull(activity.imageReader);
    }

    @Test
    public void aLostSignalBringsTheHintBack() {
        ReceiveActivity activity = launchReceiver(true).get();
        assertEquals(View.VISIBLE, activity.hintPanel.getVisibility());
        Palette palette = sender(3, null, LONG_TEXT.getBytes(StandardCharsets.UTF_8));
        assertTrue(palette.getFrameCount() > 2);

        // The first good frame swaps the hint for the progress panel.
        CameraStandIn.show(asSeenByCamera(palette.nextFrame()));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.progressPanel.getVisibility());
        assertEquals(View.INVISIBLE, activity.hintPanel.getVisibility());
        // Timeline: a frame at 0 s and another at 2 s; at 4 s, 2 s after the last frame, progress
        // still shows; at 5.5 s, 3.5 s after it, the hint returns and the progress hides.
        idleFor(2000);
        // A good frame within 3 s keeps the progress, and after a second the speed shows.
        CameraStandIn.show(asSeenByCamera(palette.nextFrame()));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.speedText.getText().toString().endsWith("/s)"));
        idleFor(2000);
        assertEquals(View.VISIBLE, activity.progressPanel.getVisibility());
        idleFor(1500);
        assertEquals(View.VISIBLE, activity.hintPanel.getVisibility());
        assertEquals(View.INVISIBLE, activity.progressPanel.getVisibility());
    }

    @Test
    public void framesOfNewContentStartOverWithAToast() {
        ReceiveActivity activity = launchReceiver(true).get();
        // One frame of the long text starts a stream without completing it, and no toast appears
        // yet.
        CameraStandIn.show(asSeenByCamera(sender(3, null, LONG_TEXT.getBytes(StandardCharsets.UTF_8)).nextFrame()));
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        String other = "Another, shorter text.";
        // Every frame of a different text then replaces the half-received stream: the toast
        // announces the restart and the dialog shows only the new text.
        showAllFrames(sender(3, null, other.getBytes(StandardCharsets.UTF_8)));
        assertEquals(activity.getString(R.string.stream_reconfigured_message), ShadowToast.getTextOfLatestToast());
        assertEquals(other, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theSendScreenReadInLoopOrderDeliversItsText() {
        launchReceiver(true);
        // The umlaut, en dash and check mark put multi-byte UTF-8 characters into the stream, and
        // 29 repeats make more than two frames.
        String text = "Zweite, längere Nachricht – Teil ".repeat(29) + "Ende ✓";
        // Paused, the Choreographer advances the sender's frames only as idleFor moves the clock.
        ShadowChoreographer.setPaused(true);
        SendActivity sender = Robolectric.buildActivity(SendActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
        assertTrue(sender.streamSession.getFrameCount() > 2);
        AlertDialog received = null;
        // At most 20 rounds of 100 ms, each showing a capture of the sender's window to the
        // camera; the loop stops once a dialog appears.
        for (int frames = 0; received == null && frames < 20; frames++) {
            idleFor(100);
            CameraStandIn.show(screenOf(sender.getWindow().getDecorView()));
            shadowOf(getMainLooper()).idle();
            received = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(received);
        assertEquals(text, shadowOf(received).getMessage().toString());
        // A misread header never writes into the shared palette that finds the finders.
        assertArrayEquals(Palette.createPalette(2), Palette.defaultPalette);
    }

    /**
     * Renders the whole window and samples the pixel at the view's centre, found from its position
     * in the window, so the result is whatever is drawn on top there.
     */
    static int colourAtCentreOf(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return screenOf(view.getRootView()).getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    @Test
    public void theFirstLaunchShowsTheIntroAndALaterSurfaceTheIllustrationsBesideIt() {
        ReceiveActivity activity = launchReceiver(false).get();
        // Two seconds let the intro finish appearing before its colour is sampled.
        idleFor(2000);
        View intro = activity.findViewById(R.id.bottom_sheet_intro_image);
        assertEquals(activity.getColor(R.color.receive_intro), colourAtCentreOf(intro));

        // The placeholder fades out, then the overlay above the illustrations; the float loop runs on.
        ShadowChoreographer.setPaused(true);
        // Calling the listener directly makes a 640 by 480 preview surface available, as the
        // camera would.
        activity.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        for (int i = 0; i < 60; i++) {
            idleFor(100);
        }
        assertEquals(View.INVISIBLE, activity.placeholderView.getVisibility());
        assertEquals(activity.getColor(R.color.receive_intro), colourAtCentreOf(intro));
        // Seeing the illustration colours at their centres shows the overlay above them has faded
        // out.
        assertEquals(activity.getColor(R.color.receive_illustration_left), colourAtCentreOf(activity.leftImage));
        assertEquals(activity.getColor(R.color.receive_illustration_right), colourAtCentreOf(activity.rightImage));
    }

    // Rules the jobs rest on

    @Test
    public void aFileSetThatWouldWriteOutsideItsFolderFailsAndIsReported() throws IOException {
        ReceiveActivity activity = launchReceiver(true).get();
        byte[] content = "x".getBytes(StandardCharsets.UTF_8);
        // The "../" in the second entry resolves outside the target folder.
        showAllFrames(sender(2, "fileset.zip", zip(new String[]{"inside.txt", "../outside.txt"}, new byte[][]{content, content})));

        assertEquals(1, activity.errorCount);
        assertEquals(activity.getString(R.string.receive_error_message,
                "Zip entry is outside of the target directory: ../outside.txt"), ShadowToast.getTextOfLatestToast());
        // No rows at all shows that even inside.txt, the valid entry, was not saved: the set fails
        // as a whole.
        assertEquals(0, downloadCount());
        idleFor(1000);
        // After the failure the sheet details stay hidden.
        assertEquals(View.INVISIBLE, activity.sheetDetails.getVisibility());
    }

    @Test
    public void theOutlineFollowsTheFrameTurnedWithTheCameraAndTheMeterShowsTheSignal() {
        ReceiveActivity activity = launchReceiver(true).get();
        assertEquals(90, activity.previewRotation);
        // The frame in the left half of a wider camera image: turned 90 degrees clockwise, it is
        // in the upper half of the preview.
        Bitmap seen = asSeenByCamera(sender(3, null, "outline".getBytes(StandardCharsets.UTF_8)).nextFrame());
        int w = seen.getWidth(), h = seen.getHeight();
        // The image is 1.5 times the frame's width, dark beyond it, so the frame fills its left
        // two thirds.
        Bitmap image = Bitmap.createBitmap(w + w / 2, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(0xff181818);
        canvas.drawBitmap(seen, 0, 0, null);
        CameraStandIn.show(image);
        shadowOf(getMainLooper()).idle();

        RectF bounds = new RectF();
        activity.matrixOutline.computeBounds(bounds, true);
        // resize divides the image's long side, 1.5w, by the overlay's long side. The frame centre
        // (w/2, h/2), turned 90 degrees clockwise, lands at canvas (h/2, w/2) before dividing.
        // With w = 200 and an overlay 600 tall, resize is 0.5 and the expected centreY is 100 /
        // 0.5 = 200.
        float resize = (w + w / 2f) / Math.max(activity.overlayView.getWidth(), activity.overlayView.getHeight());
        assertEquals(h / 2f / resize, bounds.centerX(), 0.05f * activity.overlayView.getWidth());
        assertEquals(w / 2f / resize, bounds.centerY(), 0.05f * activity.overlayView.getHeight());
        // Taller than wide, because the frame's width in the camera image runs down the turned
        // preview.
        assertTrue(bounds.height() > bounds.width());
        assertEquals(activity.getResources().getColor(R.color.matrix_outline_verified), activity.outlinePaint.getColor());
        assertEquals(View.VISIBLE, activity.signalMeter.getVisibility());
        // 10000 is a Drawable's maximum level, so the bars show full strength for this clean
        // frame.
        assertEquals(10000, ((LayerDrawable) activity.signalMeter.getBackground())
                .findDrawableByLayerId(R.id.signal_strength_meter_bars).getLevel());

        // The other sensor orientations: (10, 20) in a 100x50 image.
        assertEquals(10f, ReceiveActivity.toCanvasX(0, 10, 20, 100, 50, 1), 0f);
        assertEquals(20f, ReceiveActivity.toCanvasY(0, 10, 20, 100, 50, 1), 0f);
        // For 180 both axes mirror: 100 - 10 = 90 and 50 - 20 = 30.
        assertEquals(90f, ReceiveActivity.toCanvasX(180, 10, 20, 100, 50, 1), 0f);
        assertEquals(30f, ReceiveActivity.toCanvasY(180, 10, 20, 100, 50, 1), 0f);
        // For 270, x takes y, 20, and y becomes 100 - 10 = 90.
        assertEquals(20f, ReceiveActivity.toCanvasX(270, 10, 20, 100, 50, 1), 0f);
        assertEquals(90f, ReceiveActivity.toCanvasY(270, 10, 20, 100, 50, 1), 0f);
        // For 90 with a last argument of 2, the expected value fits (50 - 20) / 2 = 15, so that
        // argument divides the result.
        assertEquals(15f, ReceiveActivity.toCanvasX(90, 10, 20, 100, 50, 2), 0f);
    }

    @Test
    public void pausingClosesTheCameraAndResumingOpensItAgain() {
        ActivityController<ReceiveActivity> controller = launchReceiver(true);
        ReceiveActivity activity = controller.get();
        assertTrue(CameraStandIn.isOpen());
        assertTrue(activity.isReceiving);

        // Pausing must release the camera, clear cameraDevice and stop receiving.
        controller.pause();
        assertFalse(CameraStandIn.isOpen());
        assertFalse(activity.isReceiving);
        assertNull(activity.cameraDevice);

        controller.resume();
        // Reopening is posted, so the looper runs before the checks.
        shadowOf(getMainLooper()).idle();
        assertTrue(CameraStandIn.isOpen());
        assertTrue(activity.isReceiving);
    }

    @Test
    public void theSheetHandleExpandsAndCollapsesAndTheChoiceIsRemembered() {
        ReceiveActivity activity = launchReceiver(false).get();
        // On first launch the sheet opens expanded and stores the intro as dismissed.
        idleFor(1000);
        assertTrue(activity.sheetExpanded);
        assertNotEquals(activity.collapsedOffset, activity.expandedOffset);
        assertEquals(activity.expandedOffset, activity.bottomSheet.getTranslationY(), 0f);
        assertTrue(activity.preferences.isIntroDismissed());

        activity.sheetHandle.performClick();
        idleFor(1000);
        assertEquals(activity.collapsedOffset, activity.bottomSheet.getTranslationY(), 0f);
        // A fresh ReceivePreferences reads the flag back, so the collapse was stored and not only
        // held in the activity.
        assertTrue(new ReceivePreferences(activity).isSheetDismissed());

        activity.findViewById(R.id.history_button).performClick();
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Launched again, the sheet stays down until the handle is tapped.
        ReceiveActivity again = launchReceiver(false).get();
        idleFor(1000);
        assertFalse(again.sheetExpanded);
        assertEquals(again.collapsedOffset, again.bottomSheet.getTranslationY(), 0f);
        again.sheetHandle.performClick();
        idleFor(1000);
        assertEquals(again.expandedOffset, again.bottomSheet.getTranslationY(), 0f);
        // Expanding again clears the stored flag.
        assertFalse(new ReceivePreferences(again).isSheetDismissed());
    }
}
