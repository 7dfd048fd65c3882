/*
 * Lists the files in the MediaStore Downloads collection whose relative path equals
 * ReceiveActivity.RELATIVE_PATH, newest first, in a RecyclerView with a header row at position 0
 * and a footer row after the last file. The constructor runs the query, so the cursor and column
 * indices exist before RecyclerView asks for counts or binds rows. Each file row reads cursor row
 * position - 1, fills in name, size and date, and starts a background task that loads its
 * thumbnail. Clicks and long clicks pass the adapter position to the static listener.
 */
package app.codec;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranevo.transfer.HistoryActivityListener;
import com.dranevo.transfer.R;
import com.dranevo.transfer.ReceiveActivity;

public class DownloadHistoryAdapter extends RecyclerView.Adapter<DownloadHistoryAdapter.HistoryViewHolder> {
    /**
     * Static, so every adapter instance shares it.
     */
    public static HistoryActivityListener listener;
    public Context context;
    /**
     * Set by queryDownloads. Adapter position p maps to cursor row p - 1.
     */
    public Cursor cursor;
    public int idColumn;
    /**
     * Column indices are resolved once per query and are valid only for the cursor that query
     * returned.
     */
    public int dateAddedColumn, sizeColumn, nameColumn, mimeColumn;


    /**
     * Used for all three view types. Header and footer layouts have no R.id.thumbnail view, so
     * their fields stay null and they get no listeners.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView thumbnail;
        public TextView nameView, sizeView, dateView;

        public HistoryViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
            nameView = v.findViewById(R.id.name);
            sizeView = v.findViewById(R.id.size);
            dateView = v.findViewById(R.id.date);

            if (thumbnail != null) {
                // only items have a thumbnail; header and footer get no listeners
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position includes the header offset. RecyclerView returns NO_POSITION (-1)
                // when the holder is no longer bound to an item.
                int idx = getAdapterPosition();
                listener.onItemClick(idx, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                int idx = getAdapterPosition();
                listener.onItemLongClick(idx, v);
            }
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }
    }

    /**
     * Inner rather than static so it can use the adapter's context. It builds the thumbnail
     * Drawable off the main thread.
     */
    public class ThumbnailTask extends AsyncTask<Long, Void, Object> {
        public final String TAG = ThumbnailTask.class.getSimpleName();
        public ImageView imageView;
        public Uri uri;
        public String mimeType;

        public ThumbnailTask(ImageView imageView, Uri uri, String mimeType) {
            this.imageView = imageView;
            // Tagging the view with this row's URI lets onPostExecute drop the result if the view
            // has since been bound to another row.
            this.imageView.setTag(uri);
            this.uri = uri;
            this.mimeType = mimeType;
        }

        @Override
        public Object doInBackground(Long[] params) {
            if (params.length < 1) {
                Log.w(TAG, "Missing parameter for async task");
                return null;
            }

            Drawable defaultThumbnail = null;
            Bitmap thumbnail = null;
            // params[0] is the MediaStore row id, the same id used to build the URI.
            long id = params[0];

            if (!TextUtils.isEmpty(mimeType)) {
                if (mimeType.startsWith("image/")) {
                    // Images and videos try a MediaStore mini thumbnail first and fall back to a
                    // type icon when none is returned. Audio and document types always get an
                    // icon.
                    if ((thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null)) == null) {
                        defaultThumbnail = context.getDrawable(R.drawable.ic_file_image);
                    }
                } else if (mimeType.startsWith("audio/")) {
                    defaultThumbnail = context.getDrawable(R.drawable.ic_file_music);
                } else if (mimeType.startsWith("video/")) {
                    if ((thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null)) == null) {
                        defaultThumbnail = context.getDrawable(R.drawable.ic_file_video);
                    }
                } else if (mimeType.startsWith("text/") || mimeType.equals("application/pdf") || mimeType.equals("application/msword")) {
                    defaultThumbnail = context.getDrawable(R.drawable.ic_file_document);
                }
            }
            // Reached with both null when the MIME type is empty or matches no branch. Those rows
            // get the generic file icon.
            if (defaultThumbnail == null && thumbnail == null) {
                defaultThumbnail = context.getDrawable(R.drawable.ic_file);
            }
            // For example, a video with a stored thumbnail yields a BitmapDrawable, while an audio
            // file yields the music icon.
            return defaultThumbnail != null ? defaultThumbnail : new BitmapDrawable(context.getResources(), thumbnail);
        }

        @Override
        public void onPostExecute(Object result) {
            Drawable drawable = (Drawable) result;
            // the view may have been recycled for another item meanwhile
            if (drawable != null && uri.equals(imageView.getTag())) {
                imageView.setImageDrawable(drawable);
                // Icons are drawn at 1.5x and bitmaps at 1x. Setting the scale on every result
                // also resets it when a recycled view previously showed an icon.
                imageView.setScaleX(drawable instanceof BitmapDrawable ? 1 : 1.5f);
                imageView.setScaleY(drawable instanceof BitmapDrawable ? 1 : 1.5f);
            }
        }
    }


    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        // position 0 is the header
        if (holder.getItemViewType() == 0 && cursor.moveToPosition(position - 1)) {
            new ThumbnailTask(holder.thumbnail, ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    cursor.getLong(idColumn)), cursor.getString(mimeColumn)).execute(cursor.getLong(idColumn));

            holder.nameView.setText(cursor.getString(nameColumn));
            holder.sizeView.setText(Formatter.formatFileSize(context, cursor.getLong(sizeColumn)));
            // DATE_ADDED is in seconds, so it is multiplied by 1000 to get milliseconds. The text
            // combines a relative span, for example "5 minutes ago", with an abbreviated date
            // through the history_date string.
            holder.dateView.setText(context.getString(R.string.history_date,
                    DateUtils.getRelativeTimeSpanString(cursor.getLong(dateAddedColumn) * 1000,
                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS),
                    DateUtils.formatDateTime(context, cursor.getLong(dateAddedColumn) * 1000,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)));
        }
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        int layout;

        // The view types come from getItemViewType: 1 is the header, 2 is the footer, and any
        // other value inflates the file-row layout.
        switch (viewType) {
            case 1:
                layout = R.layout.history_header;
                break;

            case 2:
                layout = R.layout.history_footer;
                break;

            default:
                layout = R.layout.history_item;
                break;
        }

        view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new HistoryViewHolder(view);
    }

    /**
     * Runs synchronously on the calling thread and replaces the cursor field. Sorting and
     * filtering are passed as ContentResolver Bundle arguments, selecting rows whose RELATIVE_PATH
     * equals the receive folder, ordered by DATE_ADDED descending.
     */
    public void queryDownloads() {
        long start = SystemClock.elapsedRealtime();
        Bundle query = new Bundle();
        query.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Downloads.DATE_ADDED});
        query.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        query.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.MediaColumns.RELATIVE_PATH + "=?");
        query.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[]{ReceiveActivity.RELATIVE_PATH});
        cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.SIZE, MediaStore.Downloads.DATE_ADDED}, query, null);
        if (cursor != null) {
            // The indices come from the projection above; getColumnIndex returns -1 for a column
            // that is absent.
            idColumn = cursor.getColumnIndex(MediaStore.Downloads._ID);
            nameColumn = cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME);
            mimeColumn = cursor.getColumnIndex(MediaStore.Downloads.MIME_TYPE);
            sizeColumn = cursor.getColumnIndex(MediaStore.Downloads.SIZE);
            dateAddedColumn = cursor.getColumnIndex(MediaStore.Downloads.DATE_ADDED);
            // QueryCallbacks is notified only when the query returns a cursor.
            QueryCallbacks.onDownloadsQueried();
        }
        Log.d("h", "Queried MediaStore downloads (" + (cursor != null ? cursor.getCount() : 0) + " of them) in " + (SystemClock.elapsedRealtime() - start) + " ms");
    }

    @Override
    public int getItemViewType(int position) {
        // 1: header, 0: item, 2: footer
        return (position == 0) ? 1 : (position < getItemCount() - 1) ? 0 : 2;
    }

    @Override
    public int getItemCount() {
        // The 2 adds the header and footer rows to the file rows.
        return 2 + cursor.getCount();
    }

    public Uri getUriAt(int position) {
        // Uses the same position - 1 mapping. The header maps to row -1 and the footer to row
        // count, so moveToPosition fails for both and null is returned.
        if (cursor.moveToPosition(position - 1)) {
            return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn));
        }
        return null;
    }

    public DownloadHistoryAdapter(Context c) {
        context = c;
        // The query must run before the adapter is attached, because getItemCount and binding read
        // the cursor.
        queryDownloads();
    }
}
