/*
 * Writes one debug log line and has no other effect.
 */
package app.codec;

import android.util.Log;

/**
 * Called by DownloadHistoryAdapter once its MediaStore query has returned a cursor.
 */
public class QueryCallbacks {
    public static void onDownloadsQueried() {
        Log.d("h", "Downloads query returned a cursor");
    }
}
