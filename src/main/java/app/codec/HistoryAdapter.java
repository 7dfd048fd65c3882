/*
 * Shows the regular files in ReceiveActivity.receivedFilesPath as a RecyclerView list framed by
 * one header row and one footer row. loadFiles fills the files array, newest first, and the
 * constructor calls it once. getItemViewType, onBindViewHolder and getFileUri all map an adapter
 * position p to files[p - 1]. Binding a file row fills its name, size and date text and starts a
 * ThumbnailTask, which builds a preview or picks an icon off the main thread. Row clicks go to the
 * static listener with the adapter position, so one listener serves every adapter instance.
 */
package app.codec;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dranevo.transfer.HistoryActivityListener;
import com.dranevo.transfer.R;
import com.dranevo.transfer.ReceiveActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class HistoryAdapter extends RecyclerView.Adapter {
    /**
     * Sorted newest first by loadFiles. It stays null when the permission is missing or storage is
     * unmounted at load time, and becomes null when listing fails; count and binding treat null as
     * an empty list.
     */
    public File[] files;
    public Context context;
    /**
     * Static, so every adapter and holder shares it; holders read it at click time, so setting it
     * after the rows exist still takes effect.
     */
    public static HistoryActivityListener listener;

    public HistoryAdapter(Context context) {
        this.context = context;
        this.loadFiles();
    }

    @Override
    public int getItemCount() {
        // Adds two rows for the header and footer: 3 files give 5 rows, and no files still give 2.
        return (files != null ? files.length : 0) + 2;
    }

    @Override
    public int getItemViewType(int position) {
        final int count = getItemCount();
        // Row 0 is the header, the last row the footer, and every row between them a file. With 3
        // files (count 5), positions 1 to 3 return 0 and position 4 returns 2; with no files,
        // position 1 is the footer.
        if (position == 0) {
            return 1;
        } else if (position < count - 1) {
            return 0;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the header and footer view types get their own layouts; every other value,
        // including 0, inflates the file row.
        switch (viewType) {
            case 1:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.history_header, parent, false));
            case 2:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.history_footer, parent, false));
            default:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.history_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // Only file rows are bound; header and footer keep their inflated content.
        if (holder.getItemViewType() == 0 && files != null && files.length > 0) {
            // Position p shows files[p - 1] because the header occupies position 0.
            final File file = files[position - 1];
            final Uri uri = getFileUri(position);
            final ContentResolver resolver = context.getContentResolver();
            // The type comes from the resolver lookup on the FileProvider URI; a null or empty
            // type makes ThumbnailTask fall back to the generic file icon.
            final String mimeType = uri != null ? resolver.getType(uri) : null;

            // A new task is started on each bind; it tags the ImageView with this file, so a
            // result arriving after the view was recycled for another row is discarded.
            new ThumbnailTask(holder.thumbnail, file, mimeType).execute();
            holder.nameText.setText(file.getName());
            holder.sizeText.setText(Formatter.formatFileSize(context, file.length()));
            // Shows the time relative to now, at second granularity at the finest, next to an
            // abbreviated absolute date, both from lastModified and combined through the
            // history_date string.
            holder.dateText.setText(context.getString(R.string.history_date, DateUtils.getRelativeTimeSpanString(file.lastModified(),
                    System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS), DateUtils.formatDateTime(context, file.lastModified(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)));
        }
    }

    public Uri getFileUri(int position) {
        // Uses the same position - 1 mapping as binding and returns null for the header, the
        // footer or any out-of-range position, so a clicked adapter position can be passed
        // straight in.
        final int index = position - 1;
        if (files != null && files.length > 0 && index >= 0 && index < files.length) {
            // Content URI through the FileProvider registered under this authority; FileProvider
            // throws IllegalArgumentException for a file outside the paths that provider is
            // configured to share.
            return FileProvider.getUriForFile(context, "com.dranevo.transfer.provider", files[index]);
        } else {
            return null;
        }
    }

    /**
     * Rereads the directory and replaces files without notifying the RecyclerView, so a caller
     * reloading after construction has to notify it.
     */
    public void loadFiles() {
        final long start = SystemClock.elapsedRealtime();

        // Runtime permissions exist only from API 23, so below that the listing always proceeds;
        // without the permission, files keeps its previous value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            // With unmounted external storage nothing is listed and files also stays unchanged.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // The filter keeps only regular files, so subdirectories never appear; listFiles
                // returns null if the path is missing or unreadable.
                final File[] files = new File(ReceiveActivity.receivedFilesPath).listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isFile();
                    }
                });

                if (files != null && files.length > 0) {
                    // Sort files descending by date modified - newer files first
                    Arrays.sort(files, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            final long lm1 = ((File) o1).lastModified();
                            final long lm2 = ((File) o2).lastModified();
                            // The signum of lm2 - lm1 puts the larger timestamp first and keeps
                            // the result within -1 to 1.
                            return Long.signum(lm2 - lm1);
                        }
                    });
                }

                // Assigned even when the listing is null, which clears any earlier list.
                this.files = files;

                // Elapsed realtime is monotonic, so wall-clock changes don't skew the logged
                // duration.
                final long end = SystemClock.elapsedRealtime();
                Log.d("c", "Listed files (" +
                        (this.files != null ? this.files.length : 0) +
                        ") in external storage directory in " + (end - start) + " ms");
            }
        } else {
            Log.i("c", "Discarding request to reload data as this adapter is either being " +
                    "used in an api level below 23 environment or the write external storage permission is not granted");
        }
    }

    /**
     * Builds one row's preview on a background thread and applies it on the main thread. It makes
     * a scaled bitmap for images, embedded art for audio on API 29 and later, or a frame for
     * video, and falls back to a type icon otherwise.
     */
    public class ThumbnailTask extends AsyncTask {
        /**
         * Target box for image and audio previews; video ignores it and uses the platform
         * MINI_KIND size.
         */
        public final Size thumbnailSize = new Size(256, 256);

        public ImageView imageView;
        public File file;
        public String mimeType;

        public ThumbnailTask(ImageView imageView, File file, String mimeType) {
            this.imageView = imageView;
            // The tag marks which file this view should show; a later bind on the same recycled
            // view overwrites it, and onPostExecute compares against it.
            this.imageView.setTag(file);
            this.file = file;
            this.mimeType = mimeType;
        }

        @Override
        public Object doInBackground(Object[] voids) {
            Bitmap bitmap = null;
            Drawable drawable = null;

            // Unknown or empty types skip every branch and end with the generic file icon below.
            if (!TextUtils.isEmpty(mimeType)) {
                if (mimeType.startsWith("image/")) {
                    // Image file
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    final float aspectRatio = (float) options.outWidth / options.outHeight;
                    // Subsamples so the decoded image stays at least the thumbnail size: 4000x3000
                    // gives min(15, 11) = 11. Images under 256 on a side give 0, which
                    // BitmapFactory treats like 1.
                    options.inSampleSize = Math.min(options.outWidth / thumbnailSize.getWidth(),
                            options.outHeight / thumbnailSize.getHeight());
                    options.inJustDecodeBounds = false;

                    final Bitmap thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // Fits the box to the source aspect: landscape 4000x3000 (ratio 1.33) gives
                    // 256x192, and portrait 3000x4000 (ratio 0.75) gives 192x256.
                    final float width = aspectRatio >= 1.0f ?
                            thumbnailSize.getWidth() : thumbnailSize.getWidth() * aspectRatio;
                    final float height = aspectRatio >= 1.0f ?
                            thumbnailSize.getHeight() / aspectRatio : thumbnailSize.getHeight();
                    // extractThumbnail centre-crops and scales the decoded bitmap to that size; a
                    // null result selects the image icon.
                    bitmap = ThumbnailUtils.extractThumbnail(thumbnail, Math.round(width), Math.round(height));

                    if (bitmap == null) {
                        drawable = context.getDrawable(R.drawable.ic_file_image);
                    }
                } else if (mimeType.startsWith("audio/")) {
                    // Audio file
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            // Embedded audio artwork is only reachable through this call from API
                            // 29; failures raise IOException and fall through to the music icon.
                            bitmap = ThumbnailUtils.createAudioThumbnail(file, thumbnailSize, null);
                        } catch (IOException ignore) {}
                    }

                    if (bitmap == null) {
                        drawable = context.getDrawable(R.drawable.ic_file_music);
                    }
                } else if (mimeType.startsWith("video/")) {
                    // Video file
                    bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);

                    if (bitmap == null) {
                        drawable = context.getDrawable(R.drawable.ic_file_video);
                    }
                } else if (mimeType.startsWith("text/") || mimeType.equals("application/pdf")
                        || mimeType.equals("application/msword")) {
                    // Document
                    drawable = context.getDrawable(R.drawable.ic_file_document);
                }
            }

            // Covers unmatched types as well as empty MIME types.
            if (drawable == null && bitmap == null) {
                drawable = context.getDrawable(R.drawable.ic_file);
            }

            // A drawable set above is an icon; otherwise bitmap is non-null here and is wrapped,
            // and onPostExecute relies on this to tell previews from icons.
            return (drawable != null) ? drawable : new BitmapDrawable(context.getResources(), bitmap);
        }

        @Override
        public void onPostExecute(Object o) {
            final Drawable drawable = (Drawable) o;
            // Applies the result only if the view still carries this task's file.
            if (drawable != null && file.equals(imageView.getTag())) {
                imageView.setImageDrawable(drawable);
                // Icons are enlarged by half while real previews stay at scale 1. Both axes are
                // set every time because a recycled view may still carry the other scale.
                imageView.setScaleX(drawable instanceof BitmapDrawable ? 1.0f : 1.5f);
                imageView.setScaleY(drawable instanceof BitmapDrawable ? 1.0f : 1.5f);
            }
        }
    }

    /**
     * One holder type serves header, footer and file rows; findViewById leaves a field null when
     * the inflated layout lacks that id.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        public ImageView thumbnail;
        public TextView nameText;
        public TextView sizeText;
        public TextView dateText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.nameText = itemView.findViewById(R.id.name);
            this.sizeText = itemView.findViewById(R.id.size);
            this.dateText = itemView.findViewById(R.id.date);

            // Only views with a thumbnail handle clicks
            if (this.thumbnail != null) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks are dropped while no listener is set.
            if (listener != null) {
                // Passes the adapter position, which still includes the header offset, so
                // getFileUri can map it directly.
                listener.onItemClick(getAdapterPosition(), v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onItemLongClick(getAdapterPosition(), v);
            }
            // Returns true even without a listener, so the long press is consumed and no click
            // follows it.
            return true;
        }
    }
}
