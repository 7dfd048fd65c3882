/*
 * Drives SendActivity under Robolectric with intents shaped like real shares, backed by the
 * in-memory Files provider that setUp registers under AUTHORITY and that share fills. Each test
 * launches a fresh activity and then reads streamSession, streamView, the menu views and the
 * default shared preferences directly. The Choreographer is paused, so animation and frame changes
 * happen only when frames idles the looper, which keeps frame indices predictable. Helper methods
 * send synthetic touches and key presses, rebuild the expected bandwidth label, and supply content
 * and failing input streams for createNewStream.
 */
package com.dranevo.transfer;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.codec.Palette;
import app.codec.PixelConfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SendActivity launched by the share intents, and the rules its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {

    /**
     * Must match the authority setUp registers Files under, since share builds every content URI
     * from it.
     */
    static final String AUTHORITY = "com.dranevo.transfer.test.files";

    /** Shared files: name to content and MIME type; a name without content is listed but cannot be opened. */
    public static class Files extends ContentProvider {
        /**
         * Holds only names shared with content; a name in types but not here is listed but cannot
         * be opened.
         */
        static final Map<String, byte[]> contents = new HashMap<>();
        static final Map<String, String> types = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) { return types.get(uri.getLastPathSegment()); }

        /**
         * Returns one row of display name and size for a name share has registered, and an empty
         * cursor for any other name. A listed name without content reports size 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String name = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            if (types.containsKey(name)) {
                byte[] content = contents.get(name);
                cursor.addRow(new Object[] {name, content == null ? 0 : content.length});
            }
            return cursor;
        }

        /**
         * Writes the content to a cache file named after the URI's last segment and opens it
         * read-only, because a ParcelFileDescriptor needs a real file. A name with no content
         * throws FileNotFoundException, which is how unreadable shares are produced.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            byte[] content = contents.get(uri.getLastPathSegment());
            if (content == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(getContext().getCacheDir(), "shared-" + uri.getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // With the Choreographer paused, frame callbacks run only when a test advances the looper,
        // so frames(n) decides how far the stream moves.
        ShadowChoreographer.setPaused(true);
        // Clears what an earlier test shared before registering the provider again.
        Files.contents.clear();
        Files.types.clear();
        Robolectric.setupContentProvider(Files.class, AUTHORITY);
    }

    /**
     * The type is recorded even with null content, so the URI still appears in a query but its
     * file cannot be opened.
     */
    static Uri share(String name, String type, byte[] content) {
        Files.types.put(name, type);
        if (content != null) {
            Files.contents.put(name, content);
        }
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    static SendActivity launch(Intent intent) {
        return Robolectric.buildActivity(SendActivity.class, intent).setup().get();
    }

    /** A single file as the share sheet delivers it: EXTRA_STREAM, copied into the clip data by startActivity. */
    static Intent shareFile(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
        // Robolectric.buildActivity does not go through startActivity, so the clip data is set
        // here by hand.
        intent.setClipData(ClipData.newRawUri(null, uri));
        return intent;
    }

    static SendActivity shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return launch(intent);
    }

    /** Runs the main looper through one Choreographer frame per call. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Advancing the clock by a whole second leaves no frame callback due during the step
            // waiting, so each call moves the stream on by exactly one frame.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
    }

    @Test
    public void aSharedTextRunsAsAStreamOfFrames() {
        // 60 copies of a 44-character sentence give 2,640 characters, which is enough for several
        // frames.
        String text = "A text long enough to take several frames. ".repeat(60);
        SendActivity activity = shareText(text);
        StreamView stream = activity.streamView;
        // Content type 3 marks shared text; shared files are type 1 and a set of files is type 2.
        assertEquals(3, activity.streamSession.contentType);
        assertEquals(text, new String(activity.streamSession.contentBytes));
        assertTrue(stream.running);
        assertTrue(activity.streamSession.getFrameCount() > 2);
        // The first frame is drawn only when the looper runs, so the frame index is read after one
        // frame.
        frames(1);
        int first = activity.streamSession.getCurrentFrameIndex();
        Bitmap frame = stream.getFrame();
        assertNotNull(frame);
        frames(1);
        assertEquals(first + 1, activity.streamSession.getCurrentFrameIndex());
        Bitmap screen = Bitmap.createBitmap(stream.getWidth(), stream.getHeight(), Bitmap.Config.ARGB_8888);
        stream.draw(new Canvas(screen));
        // the frame is drawn scaled to the whole view
        assertEquals(frame.getPixel(0, 0), screen.getPixel(0, 0));
        assertEquals(frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1),
                screen.getPixel(screen.getWidth() - 1, screen.getHeight() - 1));
    }

    /**
     * The seed is fixed, so the same bytes come back on every run. Random opaque pixels compress
     * poorly, so the encoded image stays large.
     */
    static byte[] noiseImage(int width, int height, Bitmap.CompressFormat format) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        Random random = new Random(4);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        image.setPixels(pixels, 0, width, 0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(format, 90, out);
        return out.toByteArray();
    }

    @Test
    public void aSharedImageIsScaledDownAndRecompressed() {
        // Noise at 2400x1800 encodes to far more than the recompressed result, so the size check
        // below cannot pass by chance.
        byte[] photo = noiseImage(2400, 1800, Bitmap.CompressFormat.JPEG);
        SendActivity activity = launch(shareFile(share("photo.jpg", "image/jpeg", photo), "image/jpeg"));
        Palette palette = activity.streamSession;
        assertEquals(1, palette.contentType);
        assertEquals("photo.jpg", Palette.decodeName(palette.contentName));
        assertTrue(palette.contentBytes.length < photo.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap sent = BitmapFactory.decodeByteArray(palette.contentBytes, 0, palette.contentBytes.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // 2400x1800 scaled by 0.6 gives 1440x1080, so the width is capped at 1440 and the 4:3
        // ratio is kept.
        assertEquals(1440, sent.getWidth());
        assertEquals(1080, sent.getHeight());
        assertTrue(activity.streamView.running);
    }

    @Test
    public void severalSharedFilesAreSentAsOneZip() throws IOException {
        Uri first = share("a.txt", "text/plain", "first file".getBytes());
        Uri second = share("b.bin", "application/octet-stream", new byte[] {1, 2, 3});
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, second)));
        SendActivity activity = launch(intent);
        Palette palette = activity.streamSession;
        assertEquals(2, palette.contentType);
        assertEquals("fileset.zip", Palette.decodeName(palette.contentName));
        // Maps each entry name to the printed form of its bytes, so the entries compare by value
        // and in any order.
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(palette.contentBytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), Arrays.toString(zip.readAllBytes()));
            }
        }
        assertEquals(2, entries.size());
        assertEquals(Arrays.toString("first file".getBytes()), entries.get("a.txt"));
        assertEquals("[1, 2, 3]", entries.get("b.bin"));
        assertTrue(activity.streamView.running);

        // a file whose read fails partway through is left out rather than sent cut short
        Uri cut = share("c.bin", "application/octet-stream", new byte[4096]);
        // Robolectric's resolver returns this stream for the URI instead of opening the provider
        // file. The stream fails after 2,048 of its 4,096 bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(cut, interrupted(new byte[4096], 2048));
        activity = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, cut))));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(activity.streamSession.contentBytes))) {
            assertEquals("a.txt", zip.getNextEntry().getName());
            assertNull(zip.getNextEntry());
        }
    }

    @Test
    public void anEmptyOrUnreadableShareShowsItsToastAndFinishes() {
        // ACTION_SEND with neither EXTRA_TEXT nor EXTRA_STREAM has nothing to send.
        SendActivity empty = launch(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertEquals(empty.getString(R.string.share_file_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        ShadowToast.reset();
        // gone.pdf is listed with no content, so opening it fails, and no stream session is
        // created.
        SendActivity activity = launch(shareFile(share("gone.pdf", "application/pdf", null), "application/pdf"));
        assertEquals(activity.getString(R.string.share_file_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(activity.streamSession);
    }

    static void touch(View view, int action, float x) {
        // The fixed y of 200 and meta state 0 mean only the action and x change between events.
        // Each event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 200, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingAcrossTheStreamJumpsToAFrame() {
        SendActivity activity = shareText("A text long enough to take several frames. ".repeat(60));
        frames(1);
        int count = activity.streamSession.getFrameCount();
        int width = activity.displayMetrics.widthPixels;
        touch(activity.streamView, MotionEvent.ACTION_DOWN, width / 2f);
        // 60 % of the way to two thirds of the distance to the right edge
        float x = width / 2f + width / 2f * 0.6666667f * 0.6f;
        touch(activity.streamView, MotionEvent.ACTION_MOVE, x);
        int middle = (count - 1) / 2;
        // With 10 frames: middle is 4, the target is 4 + round(5 * 0.6) = 7, and the text reads 7
        // * 100 / 9 = 77 %.
        int frame = middle + Math.round((count - 1 - middle) * 0.6f);
        assertEquals(View.VISIBLE, activity.jumpInfoView.getVisibility());
        assertEquals("Jump to " + (frame * 100 / (count - 1)) + "%", activity.messageView.getText().toString());
        Bitmap tick = ((BitmapDrawable) activity.progressIndicator.getDrawable()).getBitmap();
        // the tick, in the indicator colour, lies over the target frame's share of the width
        int tickPixel = tick.getPixel(frame * tick.getWidth() / count + 1, 0);
        int tickColor = activity.getColor(R.color.progress_indicator_current);
        assertTrue(Color.alpha(tickPixel) > 0);
        assertEquals(Color.red(tickColor), Color.red(tickPixel), 4);
        assertEquals(Color.green(tickColor), Color.green(tickPixel), 4);
        assertEquals(0, tick.getPixel(0, 0));
        touch(activity.streamView, MotionEvent.ACTION_UP, x);
        // Releasing the touch jumps to the target frame, and a drag of this length does not open
        // the menu.
        assertEquals(frame, activity.streamSession.getCurrentFrameIndex());
        assertFalse(activity.isMenuVisible());
    }

    @Test
    public void tappingTheStreamOpensTheMenuWhichDoneBackAndQuitLeave() {
        SendActivity activity = shareText("menu");
        frames(1);
        // A 2-pixel move between down and up is small enough to count as a tap.
        touch(activity.streamView, MotionEvent.ACTION_DOWN, 100);
        touch(activity.streamView, MotionEvent.ACTION_UP, 102);
        assertTrue(activity.isMenuVisible());
        // Two frames let the menu's fade run before the background and pause state are checked.
        frames(2);
        assertEquals(View.VISIBLE, activity.menuBackground.getVisibility());
        assertNotNull(((BitmapDrawable) activity.menuBackground.getDrawable()).getBitmap());
        assertTrue(activity.streamView.paused);
        assertFalse(activity.streamView.running);

        activity.findViewById(R.id.menu_item_done).performClick();
        frames(2);
        assertFalse(activity.isMenuVisible());
        assertEquals(View.GONE, activity.menuBackground.getVisibility());
        assertTrue(activity.streamView.running);

        activity.streamView.performClick();
        frames(2);
        assertTrue(activity.streamView.paused);
        // Back from an open menu closes it and resumes the stream, just as Done does.
        activity.onBackPressed();
        frames(2);
        assertFalse(activity.isMenuVisible());
        assertTrue(activity.streamView.running);

        // a back while the menu still fades in leaves the stream running too
        activity.streamView.performClick();
        frames(1);
        activity.onBackPressed();
        frames(2);
        assertFalse(activity.isMenuVisible());
        assertTrue(activity.streamView.running);

        activity.streamView.performClick();
        frames(2);
        activity.findViewById(R.id.menu_item_quit).performClick();
        assertTrue(activity.isFinishing());
    }

    static String label(SendActivity activity) {
        // Rebuilds the label the menu should show, from the bandwidth of the selected option for
        // these display metrics. The value is rounded to a whole byte count and formatted as a
        // file size.
        return activity.getString(R.string.send_menu_bandwidth_value, Formatter.formatFileSize(activity,
                Math.round(activity.bandwidthOptions.get(activity.bandwidthIndex).computeBandwidth(activity.displayMetrics))));
    }

    static void press(SendActivity activity, int keyCode) {
        // Sends a key down and its key up through the activity, as a hardware key press would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void seekBarVolumeKeysAndAutoCheckboxChangeTheBandwidth() {
        SendActivity activity = shareText("bandwidth");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int start = activity.bandwidthIndex;
        assertTrue(activity.autoBandwidthCheckBox.isChecked());
        // a D-pad step on the seek bar is a change by the user
        activity.bandwidthSeekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        int dragged = activity.bandwidthSeekBar.getProgress();
        assertTrue(dragged < start);
        assertEquals(dragged, activity.bandwidthIndex);
        assertSame(activity.bandwidthOptions.get(dragged), activity.streamSession.currentConfig);
        assertEquals(activity.bandwidthOptions.get(dragged).getDensity(), prefs.getFloat("densityauto", 0), 0f);
        assertEquals(label(activity), activity.menuBandwidthText.getText().toString());

        // The volume step moves the index, the seek bar and the session's config by one.
        // densitymanual stays absent, so this step in auto mode writes nothing to the manual key.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(dragged + 1, activity.bandwidthIndex);
        assertEquals(dragged + 1, activity.bandwidthSeekBar.getProgress());
        assertSame(activity.bandwidthOptions.get(dragged + 1), activity.streamSession.currentConfig);
        assertEquals(label(activity), activity.menuBandwidthText.getText().toString());
        assertFalse(prefs.contains("densitymanual"));

        // Turning auto off stores autobandwidth as false and picks the option from the manual
        // density.
        activity.findViewById(R.id.menu_bandwidth_auto).performClick();
        assertFalse(activity.autoBandwidthCheckBox.isChecked());
        assertFalse(prefs.getBoolean("autobandwidth", true));
        // no manual density stored yet, so the default one is picked again
        assertEquals(start, activity.bandwidthIndex);
        assertEquals(start, activity.bandwidthSeekBar.getProgress());
        assertSame(activity.bandwidthOptions.get(start), activity.streamSession.currentConfig);
        assertEquals(label(activity), activity.menuBandwidthText.getText().toString());

        // In manual mode a volume step stores the new option's density under densitymanual.
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(start - 1, activity.bandwidthIndex);
        assertEquals(activity.bandwidthOptions.get(start - 1).getDensity(), prefs.getFloat("densitymanual", 0), 0f);

        // started by an action it does not handle, the screen has no stream: a step only changes the label
        SendActivity idle = launch(new Intent("com.dranevo.transfer.UNHANDLED"));
        press(idle, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(label(idle), idle.menuBandwidthText.getText().toString());
    }

    @Test
    public void shareTheAppLinkOpensAChooser() {
        SendActivity activity = shareText("link");
        activity.findViewById(R.id.menu_link_google_play).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.dranevo.transfer"));
    }

    @Test
    public void theUserGuideOpens() {
        SendActivity activity = shareText("guide");
        activity.findViewById(R.id.menu_user_guide).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), started.getComponent().getClassName());
        // Building and setting up the started intent shows that UserGuideActivity starts from it
        // without throwing.
        assertNotNull(Robolectric.buildActivity(UserGuideActivity.class, started).setup().get());
    }

    /** A GIF of one pixel made larger than 80 KB by a comment. */
    static byte[] largeGif() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x21, (byte) 0xfe});
        // 400 blocks, each a length byte of 255 followed by 255 zero bytes, add 102,400 bytes.
        // That is well past the 81,920 bytes of 80 KB.
        for (int i = 0; i < 400; i++) {
            out.write(255);
            out.writeBytes(new byte[255]);
        }
        out.writeBytes(new byte[] {0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b});
        return out.toByteArray();
    }

    static byte[] sent(SendActivity activity, String mimeType, byte[] content) {
        // Type 1 and the name "f" stand for a plain shared file; the stored bytes are returned so
        // callers can compare them with the input.
        assertTrue(activity.createNewStream(1, "f", content.length, mimeType, new ByteArrayInputStream(content)));
        return activity.streamSession.contentBytes;
    }

    /** The content, read in full but for one read, after the given number of bytes, that times out. */
    static InputStream interrupted(byte[] content, int failAt) {
        return new InputStream() {
            final InputStream rest = new ByteArrayInputStream(content);
            // Counts down once per byte; the read that finds it at zero throws. After that it goes
            // negative and never matches again.
            int untilFailure = failAt;

            @Override
            public int read() throws IOException {
                // With failAt 2048, bytes 0 to 2047 come through, the next read throws, and later
                // reads go on from byte 2048 because the failed read consumed nothing.
                if (untilFailure-- == 0) {
                    throw new IOException("read timed out");
                }
                return rest.read();
            }
        };
    }

    @Test
    public void onlyLargeImagesAreRecompressedAndAGifIsKept() {
        SendActivity activity = shareText("recompression");
        byte[] smallPng = noiseImage(100, 100, Bitmap.CompressFormat.PNG);
        // This PNG is at most 80 KB, and images of that size are sent byte for byte.
        assertTrue(smallPng.length <= 80 * 1024);
        assertArrayEquals(smallPng, sent(activity, "image/png", smallPng));
        byte[] binary = new byte[100 * 1024];
        new Random(1).nextBytes(binary);
        assertArrayEquals(binary, sent(activity, "application/octet-stream", binary));
        // Random bytes labelled image/jpeg cannot be decoded, so they are sent as they are, the
        // same as octet-stream.
        assertArrayEquals(binary, sent(activity, "image/jpeg", binary));
        byte[] gif = largeGif();
        // The GIF decodes and is larger than 80 KB, yet it is still sent unchanged.
        assertNotNull(BitmapFactory.decodeByteArray(gif, 0, gif.length));
        assertArrayEquals(gif, sent(activity, "image/gif", gif));

        byte[] png = sent(activity, "image/png", noiseImage(1500, 300, Bitmap.CompressFormat.PNG));
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length, options);
        assertEquals("image/png", options.outMimeType);
        assertEquals(1440, image.getWidth());
        // 1500x300 scaled by 0.96 gives 1440x288, the same 1440 cap seen for the JPEG, and the
        // result is still PNG.
        assertEquals(288, image.getHeight());

        // an image whose read fails once partway through is not sent without its first part
        assertFalse(activity.createNewStream(1, "photo.jpg", binary.length, "image/jpeg", interrupted(binary, 50 * 1024)));
        assertEquals(activity.getString(R.string.create_stream_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScrubIsClampedToTheStreamAndASingleFrameHasNoJump() {
        SendActivity activity = shareText("A text long enough to take several frames. ".repeat(60));
        frames(1);
        int count = activity.streamSession.getFrameCount();
        int width = activity.displayMetrics.widthPixels;
        touch(activity.streamView, MotionEvent.ACTION_DOWN, width / 2f);
        // Dragging to the right edge goes past the two-thirds point, so the target is clamped to
        // the last frame; dragging to the left edge clamps it to frame 0.
        touch(activity.streamView, MotionEvent.ACTION_MOVE, width - 1);
        assertEquals("Jump to 100%", activity.messageView.getText().toString());
        touch(activity.streamView, MotionEvent.ACTION_UP, width - 1);
        assertEquals(count - 1, activity.streamSession.getCurrentFrameIndex());
        touch(activity.streamView, MotionEvent.ACTION_DOWN, width / 2f);
        touch(activity.streamView, MotionEvent.ACTION_MOVE, 0);
        assertEquals("Jump to 0%", activity.messageView.getText().toString());
        touch(activity.streamView, MotionEvent.ACTION_UP, 0);
        assertEquals(0, activity.streamSession.getCurrentFrameIndex());

        // The short text fits in one frame, so there is nowhere to jump: the jump info stays
        // hidden, the drag opens no menu, and the index stays at 0.
        SendActivity single = shareText("one frame");
        frames(1);
        assertEquals(1, single.streamSession.getFrameCount());
        touch(single.streamView, MotionEvent.ACTION_DOWN, width / 2f);
        touch(single.streamView, MotionEvent.ACTION_MOVE, width - 1);
        touch(single.streamView, MotionEvent.ACTION_UP, width - 1);
        assertEquals(View.INVISIBLE, single.jumpInfoView.getVisibility());
        assertFalse(single.isMenuVisible());
        assertEquals(0, single.streamSession.getCurrentFrameIndex());
    }

    @Test
    public void theStoredDensityOfTheModePicksTheBandwidthAndOnlyUserStepsAreSaved() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored before launch, so the activity starts in manual mode and picks its option from
        // densitymanual 0.5.
        prefs.edit().putBoolean("autobandwidth", false).putFloat("densitymanual", 0.5f).apply();
        SendActivity activity = shareText("stored");
        List<PixelConfig> options = activity.bandwidthOptions;
        // Options must be ordered by rising bandwidth, allowing half a byte for rounding, so that
        // a higher index never means a clearly lower rate.
        for (int i = 1; i < options.size(); i++) {
            assertTrue(options.get(i - 1).computeBandwidth(activity.displayMetrics)
                    <= options.get(i).computeBandwidth(activity.displayMetrics) + 0.5f);
        }
        assertFalse(activity.autoBandwidthCheckBox.isChecked());
        int index = activity.bandwidthIndex;
        assertEquals(index, activity.bandwidthSeekBar.getProgress());
        assertEquals(options.size() - 1, activity.bandwidthSeekBar.getMax());
        assertSame(options.get(index), activity.streamSession.currentConfig);
        // nearest to 0.5, and among equals the last
        for (int i = 0; i < options.size(); i++) {
            float nearest = Math.abs(options.get(index).getDensity() - 0.5f);
            float other = Math.abs(options.get(i).getDensity() - 0.5f);
            // Options after the chosen one must be strictly farther from 0.5, and those before it
            // no nearer. So among equally near options the highest index wins.
            assertTrue(i > index ? other > nearest : other >= nearest);
        }

        // setProgress in code is not a user change, so the stored manual density stays 0.5.
        activity.bandwidthSeekBar.setProgress(options.size() - 1);
        assertEquals(options.size() - 1, activity.bandwidthIndex);
        assertEquals(0.5f, prefs.getFloat("densitymanual", 0), 0f);
        // A volume-up at the last option leaves the index there and stores nothing.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(options.size() - 1, activity.bandwidthIndex);
        assertEquals(0.5f, prefs.getFloat("densitymanual", 0), 0f);
    }

    static void assertFailsWithToast(Intent intent, int message) {
        // Clears the last toast first, so the toast checked is the one shown by this launch.
        ShadowToast.reset();
        SendActivity activity = launch(intent);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesThatCannotBeSentShowTheirToast() {
        // SEND_MULTIPLE with no streams, or only unopenable ones, gives the file-set error.
        assertFailsWithToast(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), R.string.share_fileset_error_message);
        Uri[] unreadable = {share("x.bin", "application/octet-stream", null), share("y.bin", "application/octet-stream", null)};
        assertFailsWithToast(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(unreadable))), R.string.share_fileset_error_message);
        // PROCESS_TEXT carries no text here, so it ends with the single-file error.
        assertFailsWithToast(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), R.string.share_file_error_message);
        Uri unlisted = Uri.parse("content://" + AUTHORITY + "/unlisted");
        // The unlisted URI gets an empty query cursor and cannot be opened.
        assertFailsWithToast(shareFile(unlisted, "*/*"), R.string.share_file_error_message);
        // a screen too small to hold even the frame header
        RuntimeEnvironment.setQualifiers("w40dp-h40dp");
        assertFailsWithToast(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "text"),
                R.string.create_stream_error_message);
    }
}
