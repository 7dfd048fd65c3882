/*
 * Shows the received files in a RecyclerView and opens or shares the one clicked. The adapter type
 * depends on the Android version, and the activity registers itself as that adapter class's static
 * listener. Row clicks come back to onItemClick and onItemLongClick, which look up the row's uri
 * through whichever adapter is in use.
 */
package com.dranevo.transfer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec.DownloadHistoryAdapter;
import app.codec.HistoryAdapter;

/** An activity listing the received files; a click opens a file, a long click shares it. */
public class HistoryActivity extends Activity implements HistoryActivityListener {

    /** Either a DownloadHistoryAdapter (Android 10 and later) or a HistoryAdapter. */
    public RecyclerView.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DownloadHistoryAdapter.listener = this;
            adapter = new DownloadHistoryAdapter(this);
        } else {
            HistoryAdapter.listener = this;
            adapter = new HistoryAdapter(this);
        }

        final RecyclerView list = findViewById(R.id.history_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /**
     * Each static listener is cleared only while it still points to this activity, so a listener
     * set by a newer instance stays in place.
     */
    @Override
    protected void onDestroy() {
        // The listeners are static, so they must not keep this activity alive.
        if (DownloadHistoryAdapter.listener == this) {
            DownloadHistoryAdapter.listener = null;
        }
        if (HistoryAdapter.listener == this) {
            HistoryAdapter.listener = null;
        }
        super.onDestroy();
    }

    /** Returns the uri of the file at an adapter position, or null for the header and footer. */
    private Uri getUri(int position) {
        if (adapter instanceof DownloadHistoryAdapter) {
            return ((DownloadHistoryAdapter) adapter).getUriAt(position);
        } else {
            return ((HistoryAdapter) adapter).getFileUri(position);
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        final Uri uri = getUri(position);
        if (uri == null) {
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type comes from the content resolver, so a viewer for that type can be matched.
        intent.setDataAndType(uri, getContentResolver().getType(uri));
        // The grant lets the receiving app read this uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.history_no_viewer, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemLongClick(int position, View view) {
        final Uri uri = getUri(position);
        if (uri == null) {
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapping the share in a chooser lets the user pick the target each time; the null title
        // leaves the system's default title.
        startActivity(Intent.createChooser(intent, null));
    }
}
