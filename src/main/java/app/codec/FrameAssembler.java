/*
 * Collects the bytes of a transfer sent as a series of frames, tracking a status for every content
 * byte. configure must succeed with a pixel matrix before the status and progress queries are
 * used; until then they throw IllegalStateException. Frames are mapped to byte ranges through the
 * matrix's getFrameStart and getBytesInFrame, and setFrameStatus writes that range into
 * receivedStatus, which isComplete, getFrameStatus and getProgress read. A changed content
 * fingerprint in a later header reallocates the buffers and resets the receiving activity.
 * Configuration also posts work to that activity and logs analytics events, and it requires the
 * listener to be a ReceiveActivity.TransferListener.
 */
package app.codec;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.util.Utils;

import com.dranevo.transfer.ReceiveActivity;

public class FrameAssembler {

    /**
     * Receives notifications about the transfer handled by a {@link FrameAssembler}.
     */
    public interface AssemblerListener {

        /** Called for each frame that adds to the content, with the fraction received so far. */
        void onProgress(int type, float progress, BitStream stream);

        /** Called once the whole content arrived; its first size bytes are the content. */
        void onComplete(int type, String name, byte[] bytes, int size);

        /** Called when the content cannot be received. */
        void onError(int type, int size, int code, String message);
    }

    /**
     * Content buffer sized by the matrix's byte count when configuration starts or the fingerprint
     * changes.
     */
    public byte[] receivedBytes;

    /**
     * One STATUS_* value per content byte, indexed the same way as receivedBytes; new entries
     * start at STATUS_NO_DATA (0).
     */
    public int[] receivedStatus;

    /**
     * Non-null exactly when configured; its header provides the frame count and fingerprint that
     * later headers are compared against.
     */
    public PixelMatrix matrix;

    /**
     * When null, isComplete reports false and getProgress measures against the whole status
     * buffer.
     */
    public FrameHeader header;

    public AssemblerListener listener;

    public FrameAssembler(AssemblerListener listener) {
        this.listener = listener;
        this.matrix = null;
    }

    /**
     * Returns <code>true</code> iff this stream receiver object was successfully
     * configured from a frame header, <code>false</code> otherwise.
     * @return
     */
    public boolean isConfigured() {
        return this.matrix != null;
    }

    /**
     * Checks whether or not the whole content message was received.
     * @return
     */
    public final boolean isComplete() {
        // Throws rather than answering, so callers must check isConfigured first.
        if (!isConfigured()) {
            throw new IllegalStateException("Stream receiver has not yet been properly configured");
        }

        if(this.header == null) {
            return false;
        }
        // Check to be sure that all body bytes were set:
        for (int i = 0; i < this.header.contentSize; i++) {
            if(this.receivedStatus[i]!= STATUS_OK) {
                return false;
            }
        }
        return true;
    }

    public final void setFrameStatus(int bodyStreamFrame, int status) {

        if(!isConfigured()) {
            throw new IllegalStateException("Stream receiver has not yet been properly configured");
        }

        // Only the three STATUS_* constants are accepted.
        if(status != STATUS_NO_DATA && STATUS_OK != status && STATUS_MISSING != status)
            throw new IllegalArgumentException("Illegal status: " + status);

        int bytesPerFrame = this.matrix.getBytesInFrame(bodyStreamFrame);
        int startOffset = this.matrix.getFrameStart(bodyStreamFrame);
        for(int i = 0; i < bytesPerFrame; i++) {
            // The frame's range is cut off at the end of the buffer, so a last frame that runs
            // past the content size writes only the bytes that exist.
            if((startOffset + i) >= receivedStatus.length) {
                break;
            }
            receivedStatus[startOffset + i] = status;
        }
    }

    public static final int STATUS_NO_DATA = 0;

    public static final int STATUS_OK = 1;

    public static final int STATUS_MISSING = 2;

    public final int statusOf(FrameHeader header) {
        // From header version 2 on, the flags are returned as they are. Older headers give 0 when
        // this receiver has no header of its own, otherwise 3 if its content name is empty and 1
        // if not.
        return header.version >= 2 ? header.flags
                : this.header != null ? (TextUtils.isEmpty(this.header.getContentName())
                    ? 3 : 1) : 0;
    }

    /**
     * Determine the status of the specified frame of this receiver: OK (if received), the first
     * other status found in the frame, or NO_DATA if no status buffer exists yet.
     * @param frame
     * @return
     */
    public int getFrameStatus(int frame) {
        if(!isConfigured()) {
            throw new IllegalStateException("Stream receiver has not yet been properly configured");
        }
        // Frame numbers are validated against the frame count of the currently stored matrix.
        if(frame < 0 || frame >= this.matrix.header.contentFrames) {
            throw new IllegalArgumentException("Frame " + frame + " is not within valid range 0-"
                    + (this.matrix.header.contentFrames - 1));
        }
        int bytesPerFrame = this.matrix.getBytesInFrame(frame);
        int frameStart = this.matrix.getFrameStart(frame);
        if(receivedStatus == null) {
            return STATUS_NO_DATA;
        }
        // Returns the first byte status that isn't OK, so a frame with some MISSING bytes reports
        // MISSING even if the rest arrived.
        for(int i = 0; i < bytesPerFrame; i++) {
            if((frameStart + i) >= receivedStatus.length) {
                break;
            }
            if(receivedStatus[frameStart + i] != STATUS_OK) {
                return receivedStatus[frameStart + i];
            }
        }
        return STATUS_OK;
    }

    public float getProgress() {
        if(!isConfigured()) {
            throw new IllegalStateException("Stream receiver has not yet been properly configured");
        }
        if(this.isComplete()) {
            return 1;
        } else {
            // Example: a 200-byte content with 50 OK bytes gives 50 * (1/200) = 0.25.
            float progress = 0;
            int totalSize = this.header != null ? this.header.contentSize : receivedStatus.length;
            for(int i = 0; i < totalSize; i++) {
                if(STATUS_OK == receivedStatus[i]) {
                    progress += 1f/totalSize;
                }
            }
            // Capped at 0.99 so that only a complete transfer ever reports 1. A total size of 0
            // skips the loop and reports 0.
            return Math.min(progress, 0.99f);
        }
    }

    public final boolean configure(PixelMatrix pixelMatrix) {

        // Only matrices with status 1 or 4 may configure the receiver; any other status leaves
        // everything unchanged.
        if (1 != pixelMatrix.status && 4 != pixelMatrix.status) {
            Log.w("c0", "Won't configure stream receiver according to frame header in "
                    + "pixel matrix that lacks valid checksum");
            return false;
        }
        FrameHeader newHeader = pixelMatrix.header;
        int contentTotalSize = pixelMatrix.getByteCount();

        // First configuration: allocate the buffers, keep this matrix, then notify the activity
        // and log analytics.
        if(!isConfigured()){
            // fresh start
            Log.i("c0", "Configuring stream receiver for ~" + contentTotalSize
                    + " bytes sent over " + newHeader.contentFrames + " frame"
                    + (newHeader.contentFrames > 1 ? "s" : "") + " (fingerprint '"
                    + Long.toHexString(newHeader.contentFingerprint) + "')");

            try {
                this.receivedBytes = new byte[contentTotalSize];
                this.receivedStatus = new int[contentTotalSize];
            } catch (OutOfMemoryError e) {
                // The listener must be a ReceiveActivity.TransferListener; the casts here and
                // below require it.
                Log.e("c0", "Out of memory allocating buffers for incoming content");
                ((ReceiveActivity.TransferListener) this.listener).onError(newHeader.flags, -1, 0,
                        "Out of memory allocating buffers for incoming content");
                // The matrix stays null, so the receiver remains unconfigured and the next valid
                // header tries again.
                return false;
            }
            this.header = null;
            this.matrix = pixelMatrix;

            int contentType = newHeader.flags;
            ReceiveActivity.TransferListener callback = (ReceiveActivity.TransferListener) this.listener;
            // Runs on the activity's handler rather than on the calling thread.
            callback.activity.handler.post(new ReceiveAdsInitRunnable(callback));
            Bundle bundle = new Bundle();
            bundle.putString("content_type", Utils.contentTypeName(contentType));
            bundle.putLong("content_size", contentTotalSize);
            bundle.putBoolean("network", callback.activity.isNetworkConnected());
            callback.activity.analytics.logEvent("receive_configured", bundle);
            return true;

        }
        // A different fingerprint means different content, so existing bytes and statuses are
        // discarded together.
        if (newHeader.contentFingerprint != this.matrix.header.contentFingerprint) {
            // new content is being sent
            Log.i("c0", "Reconfiguring due to mismatching transfer fingerprint in frame header (which is likely due to new content being sent)");

            try {
                this.receivedBytes = new byte[contentTotalSize];
                this.receivedStatus = new int[contentTotalSize];
            } catch (OutOfMemoryError e) {
                Log.e("c0", "Out of memory allocating buffers for incoming content");
                ((ReceiveActivity.TransferListener) this.listener).onError(newHeader.flags, -1, 0,
                        "Out of memory allocating buffers for incoming content");
                // The previously stored matrix and header are left in place.
                return false;
            }

            this.header = null;
            this.matrix = pixelMatrix;

            int contentType = newHeader.flags;
            ReceiveActivity.TransferListener callback = (ReceiveActivity.TransferListener) this.listener;
            // Duration is measured from the activity's transferStartTime before resetTransfer
            // runs.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            ReceiveActivity activity = callback.activity;
            long duration = elapsedRealtime - activity.transferStartTime;
            activity.resetTransfer();
            callback.activity.resetProgress();
            // The toast runnable is run through runOnUiThread.
            callback.activity.runOnUiThread(new ReceiveToastRunnable(callback));
            Bundle bundle = new Bundle();
            bundle.putString("content_type", Utils.contentTypeName(contentType));
            bundle.putLong("content_size", contentTotalSize);
            bundle.putLong("duration", duration);
            bundle.putBoolean("network", callback.activity.isNetworkConnected());
            callback.activity.analytics.logEvent("receive_reconfigured", bundle);
            return true;
        }
        // A changed frame count with the same fingerprint is only logged; received bytes and
        // statuses are kept.
        if (newHeader.contentFrames != this.matrix.header.contentFrames) {
            // new config arrives
            Log.i("c0", "Reconfiguring stream receiver for ~" + contentTotalSize
                    + " bytes sent over " + newHeader.contentFrames + " frame"
                    + (newHeader.contentFrames > 1 ? "s" : ""));
        }
        // Adopting the newest matrix makes later frame-to-offset lookups use its frame layout.
        this.matrix = pixelMatrix;
        return true;
    }
}
