/*
 * Steps the sender's screen and the receiver's camera input together in simulated time. It runs up
 * to 100 rounds; each moves the main looper's clock 100 ms, captures the sender's window and shows
 * it to CameraStandIn, then looks for a dialog. The loop stops at the first dialog, so the sender
 * gets at most ten simulated seconds.
 */
package com.dranevo.transfer;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dranevo.transfer.camera.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.dranevo.transfer.ReceiveTestSupport.screenOf;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, not a test: the receiver as the launcher starts it, the sender
 * with a shared text (-Dtext=...), whose screen is held before the receiver's camera stand-in until
 * the text has arrived. Prints what the receiver got and writes a screenshot of each screen under
 * target/. Run: mvn -q test -Dtest=Launcher -Dtext="Hello"
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws IOException {
        // Without -Dtext, this default text is sent.
        String text = System.getProperty("text", "Hello from the sending phone");
        ReceiveActivity receiver = ReceiveTestSupport.launchReceiver(true).get();

        // Paused, the Choreographer runs frame callbacks only as the main looper's clock is moved,
        // so each idleFor steps the sender's display ahead by a fixed time.
        ShadowChoreographer.setPaused(true);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        SendActivity sender = Robolectric.buildActivity(SendActivity.class, share).setup().get();

        AlertDialog received = null;
        for (int frames = 0; received == null && frames < 100; frames++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            CameraStandIn.show(screenOf(sender.getWindow().getDecorView()));
            // Lets the receiver finish the work the shown image posted, including showing its
            // dialog.
            shadowOf(getMainLooper()).idle();
            // This stays null until an AlertDialog has been shown.
            received = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Both screenshots are taken after the loop whether or not the text arrived; target/ must
        // exist, or FileOutputStream throws.
        save(screenOf(sender.getWindow().getDecorView()), "target/screen-send.png");
        save(screenOf(receiver.getWindow().getDecorView()), "target/screen-receive.png");
        System.out.println(received != null
                ? "Receiver got: " + shadowOf(received).getMessage()
                : "Receiver got nothing");
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream output = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
