/*
 * Drives ReceiveActivity with frames encoded by a Palette sender and checks what its frame
 * assembler hands back. Each test starts a receiver and swaps the assembler's listener for one
 * that only records the completed transfer. It then shows frames through CameraStandIn: either
 * every frame of a stream via showAllFrames, or a single frame that has been greyed, damaged or
 * left out. The recorded fields keep their defaults until onComplete runs, so a null payload means
 * nothing was assembled.
 */
package app.codec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.dranevo.transfer.ReceiveActivity;
import com.dranevo.transfer.camera.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.dranevo.transfer.ReceiveTestSupport.asSeenByCamera;
import static com.dranevo.transfer.ReceiveTestSupport.launchReceiver;
import static com.dranevo.transfer.ReceiveTestSupport.sender;
import static com.dranevo.transfer.ReceiveTestSupport.showAllFrames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrameDecodingTest {

    ReceiveActivity activity;
    int completedType;
    String completedName;
    byte[] completed;

    /**
     * Runs before each test, so every test gets a fresh receiver and fresh recorded fields.
     */
    @Before
    public void startReceiver() {
        activity = launchReceiver(true).get();
        // The replacement extends TransferListener with the activity but only records. Size comes
        // apart from the array, so only the first size bytes are kept; a longer buffer would
        // otherwise make assertArrayEquals fail.
        activity.assembler.listener = new ReceiveActivity.TransferListener(activity) {
            @Override
            public void onComplete(int type, String name, byte[] bytes, int size) {
                completedType = type;
                completedName = name;
                completed = Arrays.copyOf(bytes, size);
            }
        };
    }

    @Test
    public void framesOfATextArriveWhole() {
        // Six repeats make the text span more than one frame, which the next assertion requires
        // before the frames are shown.
        byte[] text = ("A text that takes more than one frame to send, so that the receiver has to put it "
                + "together from the frames it reads one after another. ").repeat(6).getBytes(StandardCharsets.UTF_8);
        Palette palette = sender(3, null, text);
        assertTrue(palette.getFrameCount() > 1);
        showAllFrames(palette);
        assertEquals(3, completedType);
        assertArrayEquals(text, completed);
        assertEquals(90, activity.lastValidStream.rotation);
    }

    @Test
    public void framesOfAFileArriveWithTheirName() {
        byte[] file = new byte[700];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        showAllFrames(sender(1, "data.bin", file));
        assertEquals(1, completedType);
        assertEquals("data.bin", completedName);
        assertArrayEquals(file, completed);
    }

    @Test
    public void aTwoColourFrameLeavesTheSharedPaletteAsItWas() {
        Palette palette = sender(3, null, "two colours".getBytes(StandardCharsets.UTF_8));
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.xdpi = metrics.ydpi = 160;
        // configure must report success before the frame is taken, since the frame drawn next
        // follows this layout.
        assertTrue(palette.configure(320, 470, metrics, new PixelConfig(14f, 2, 1f)));
        // The camera sees the screen's black and white greyer.
        Bitmap seen = asSeenByCamera(palette.nextFrame());
        // With drawColor's default source-over mode, alpha 0x40 mixes about a quarter of mid grey
        // into every pixel.
        new Canvas(seen).drawColor(0x40808080);
        CameraStandIn.show(seen);
        assertEquals(1, activity.previousStream.status);
        assertEquals(2, activity.previousStream.header.colors.length);
        // Reading a two-colour header must not write into the static defaultPalette that later
        // frames and tests share, so it still equals a fresh createPalette(2).
        assertArrayEquals(Palette.createPalette(2), Palette.defaultPalette);
    }

    @Test
    public void aDamagedFrameFailsItsChecksumAndAddsNothing() {
        Palette palette = sender(3, null, "short".getBytes(StandardCharsets.UTF_8));
        // setPixel needs a mutable bitmap, hence the ARGB_8888 copy of whatever nextFrame
        // returned.
        Bitmap frame = palette.nextFrame().copy(Bitmap.Config.ARGB_8888, true);
        PixelMatrix matrix = palette.pixelMatrix;
        // paint over a run of body cells right after the header
        for (int n = 0; n < 12; n++) {
            // pixelToMatrixIndex turns the cell number into a linear pixel index, split into x =
            // index % width and y = index / width; with width 40, index 85 is pixel (5, 2). Red
            // cells become blue and every other colour becomes red, so each of the 12 cells
            // changes.
            int index = QuadDetection.pixelToMatrixIndex(matrix, matrix.header.getHeaderSize() + n);
            frame.setPixel(index % matrix.width, index / matrix.width,
                    frame.getPixel(index % matrix.width, index / matrix.width) == Color.RED ? Color.BLUE : Color.RED);
        }
        CameraStandIn.show(asSeenByCamera(frame));
        assertEquals(4, activity.previousStream.status);
        // The rejected frame leaves frame 0 missing and progress at zero, and onComplete never
        // runs.
        assertEquals(FrameAssembler.STATUS_MISSING, activity.assembler.getFrameStatus(0));
        assertEquals(0f, activity.assembler.getProgress(), 0f);
        assertNull(completed);
    }

    @Test
    public void anImageWithoutAFrameGivesNothing() {
        Bitmap blank = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(blank).drawColor(Color.GRAY);
        // A plain grey image holds nothing to find: it counts as one empty image, and no stream is
        // recorded.
        CameraStandIn.show(blank);
        assertEquals(1, activity.statsEmptyCount);
        assertNull(activity.previousStream);
    }
}
