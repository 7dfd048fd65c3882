/*
 * Checks the history screen that lists received files. Files are delivered through
 * ReceiveActivity's TransferListener, which writes them into Downloads, and each new row then gets
 * its size and date filled in. The test opens HistoryActivity from the receive screen's button and
 * reads the laid-out RecyclerView back as text rows. Rows are expected newest first, each with a
 * size and a relative age plus a date, between a first and a last row that show none of these
 * views. A further test builds HistoryAdapter directly on a folder whose files have set
 * modification times, with and without the storage permission.
 */
package com.dranevo.transfer;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.codec.HistoryAdapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Each test sets this before calling receive or openHistory, which both use it.
     */
    ReceiveActivity receiver;

    /**
     * Hands a received file to the receive screen's transfer listener, as its FrameAssembler does, then
     * does what the media provider does when a download is published and Robolectric's does not: gives
     * the new row its size from the written file, and its date, here as if received that long ago.
     */
    void receive(String name, byte[] content, long millisAgo) {
        new ReceiveActivity.TransferListener(receiver).onComplete(1, name, content, content.length);
        ContentResolver resolver = receiver.getContentResolver();
        // Only the row just written still lacks a size, because every earlier call filled one in;
        // if two rows lacked one, moveToFirst would take whichever the provider returns first.
        Cursor row = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DATA}, MediaStore.Downloads.SIZE + " IS NULL",
                null, null);
        assertTrue(row.moveToFirst());
        ContentValues values = new ContentValues();
        // The size is read from the file at the row's DATA path, the file the listener wrote.
        values.put(MediaStore.Downloads.SIZE, new File(row.getString(1)).length());
        // DATE_ADDED is in seconds, so the millisecond time is divided by 1000; a millisAgo of 2
        // hours puts it 7200 s before now.
        values.put(MediaStore.Downloads.DATE_ADDED, (System.currentTimeMillis() - millisAgo) / 1000);
        resolver.update(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(0)),
                values, null, null);
        row.close();
        // Runs what was posted to the main thread, so later queries and views see the new row.
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the history as the receive screen's history button does. */
    HistoryActivity openHistory() {
        receiver.findViewById(R.id.history_button).performClick();
        // Under Robolectric the click only records the intent. Building the activity from it is
        // what starts the history screen, and the assertion first makes sure the button aimed at
        // HistoryActivity.
        Intent intent = shadowOf(receiver).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return history;
    }

    /** The rows a laid out list shows, each as the texts of its TextViews joined by " | ". */
    static List<String> rows(RecyclerView list) {
        // Measuring and laying out at 480 by 2000 pixels gives every row of these short lists a
        // child view; without layout the RecyclerView has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.name, R.id.size, R.id.date}) {
                TextView view = row.findViewById(id);
                // A row missing one of these views skips it, and a row with none becomes "-",
                // which is how the first and last rows show up.
                if (view != null) {
                    text.append(text.length() > 0 ? " | " : "").append(view.getText());
                }
            }
            rows.add(text.length() > 0 ? text.toString() : "-");
        }
        return rows;
    }

    /**
     * Lengths in milliseconds, matching System.currentTimeMillis.
     */
    static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /** The date that long ago, as "Dec 16, 2026". */
    static String dateOf(long millisAgo) {
        // Locale.US keeps the month names English whatever the default locale is.
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(System.currentTimeMillis() - millisAgo));
    }

    @Test
    public void receivedFilesAreListedNewestFirstWithNameSizeAndDate() {
        receiver = ReceiveTestSupport.launchReceiver(false).get();
        // 1500 and 250000 bytes are expected as "1.50 kB" and "250 kB", so sizes are divided by
        // 1000: 1500 / 1000 = 1.50 with two decimals, 250000 / 1000 = 250 with none.
        receive("notes.txt", new byte[1500], 3 * DAY);
        receive("photo.png", new byte[250000], 2 * HOUR);
        HistoryActivity history = openHistory();

        // photo.png is 2 hours old and notes.txt 3 days old, so photo.png comes first although it
        // was received second.
        assertEquals(Arrays.asList("-",
                "photo.png | 250 kB | 2 hours ago · " + dateOf(2 * HOUR),
                "notes.txt | 1.50 kB | 3 days ago · " + dateOf(3 * DAY), "-"),
                rows((RecyclerView) history.findViewById(R.id.history_list)));
    }

    @Test
    public void aClickOpensAFileAndALongClickSharesIt() throws IOException {
        receiver = ReceiveTestSupport.launchReceiver(false).get();
        byte[] content = "first line\nsecond line\n".getBytes("UTF-8");
        receive("notes.txt", content, 2 * DAY);
        receive("other.bin", new byte[10], DAY);
        HistoryActivity history = openHistory();
        RecyclerView list = history.findViewById(R.id.history_list);
        // Called only to lay the list out, so that getChildAt returns views.
        rows(list);

        // Child 0 is the first non-file row and child 1 the newer other.bin, one day old, so child
        // 2 is notes.txt.
        list.getChildAt(2).performClick();
        Intent viewer = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The viewer intent must name text/plain and grant read access to its URI, since another
        // app opens the file.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver checks that the URI resolves to exactly the bytes
        // received.
        InputStream input = history.getContentResolver().openInputStream(viewer.getData());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = input.read(buffer)) > 0; ) {
            read.write(buffer, 0, n);
        }
        input.close();
        assertArrayEquals(content, read.toByteArray());

        // a long click shares the same file
        list.getChildAt(2).performLongClick();
        // The started intent carries the send intent in EXTRA_INTENT, and that send intent must
        // stream the same URI the click opened.
        Intent share = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(viewer.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // the header and footer start nothing
        list.getChildAt(0).performClick();
        list.getChildAt(3).performClick();
        // Null shows that neither click started anything after the share.
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void historyAdapterListsTheFolderNewestFirst() throws IOException {
        // receivedFilesPath is fixed when ReceiveActivity is first loaded, maybe in an earlier test; the
        // storage the FileProvider serves must hold it, as on a device
        File folder = new File(ReceiveActivity.receivedFilesPath);
        // The storage root is set two folders above receivedFilesPath, so the folder lies inside
        // the storage the FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs returns false for a folder that already exists, so isDirectory accepts one left
        // by an earlier test.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        long now = System.currentTimeMillis();
        for (String name : new String[]{"old.txt", "new.txt", "middle.txt"}) {
            File file = new File(folder, name);
            FileOutputStream output = new FileOutputStream(file);
            output.write(new byte[100]);
            output.close();
            // The ages are 3 days, 5 minutes and 2 hours, written in an order unlike the expected
            // one, so the order checked comes from modification time rather than name or write
            // order.
            file.setLastModified(now - (name.equals("old.txt") ? 3 * DAY : name.equals("middle.txt") ? 2 * HOUR : 5 * MINUTE));
        }
        // The subfolder is missing from the expected rows, so only files are listed.
        new File(folder, "subfolder").mkdir();

        // without the storage permission nothing is listed
        HistoryAdapter adapter = new HistoryAdapter(RuntimeEnvironment.getApplication());
        // Two items are just the first and last rows, with no file rows between them.
        assertEquals(2, adapter.getItemCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh adapter is built after the grant; the first one's count was taken without the
        // permission.
        adapter = new HistoryAdapter(RuntimeEnvironment.getApplication());
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        assertEquals(Arrays.asList("-",
                "new.txt | 100 B | 5 minutes ago · " + dateOf(5 * MINUTE),
                "middle.txt | 100 B | 2 hours ago · " + dateOf(2 * HOUR),
                "old.txt | 100 B | 3 days ago · " + dateOf(3 * DAY), "-"), rows(list));
        // what a click opens on those Android versions
        assertEquals("content://com.dranevo.transfer.provider/received/new.txt", adapter.getFileUri(1).toString());
    }
}
