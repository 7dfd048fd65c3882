/*
 * Processes each camera image for the receiver. It decodes the image into a BitStream and updates
 * the counters and timers kept on ReceiveActivity. Verified frame bytes go into the activity's
 * FrameAssembler, and the transfer is finished or reset on the content checksum. It then renders
 * an overlay bitmap with the matrix outline, the best streak or the viewfinder corners. All state
 * lives on the shared activity, and view work is handed to the UI thread through the
 * MatrixBitmapUpdater, ReceiveSpeedTextUpdater, PreviewBitmapUpdater and SignalMeterUpdater
 * runnables. Each decoded stream becomes previousStream for the next decode, while lastValidStream
 * is replaced only after the progress bar has compared against it.
 */
package app.codec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;

import com.dranevo.transfer.R;
import com.dranevo.transfer.ReceiveActivity;

import java.util.Arrays;
import java.util.zip.CRC32;

//Handler for camera updates
public class FrameProcessor implements ImageReader.OnImageAvailableListener {
	/**
	 * Activity that owns every counter, timestamp, path, paint and view used below; this class
	 * keeps no state of its own.
	 */
	public final ReceiveActivity activity;

	public FrameProcessor(ReceiveActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onImageAvailable(ImageReader reader) {
		// Pop image off the queue - we always work on the most recent one, and ignore others
		Image image = null;
		try {
			// acquireLatestImage returns the newest image and discards older queued ones; when the
			// reader already has its maximum number of images acquired it throws
			// IllegalStateException, image stays null and the callback returns.
			image = reader.acquireLatestImage();
		} catch (IllegalStateException e) {
			Log.e(ReceiveActivity.TAG, "Too many images queued for processing: "+e.getMessage());
		}
		if (image == null) return;

		// At most 2 images are processed at the same time
		if (++activity.pendingImages > 2) {
			Log.w(ReceiveActivity.TAG, "Not processing image from camera as reader can't handle more simultaneous images (currently "+activity.pendingImages+" but max is "+2+")");
			image.close();
			activity.pendingImages--;
			return;
		}

		// When not receiving, the image is still closed and the counter released at the end of the
		// method.
		if (activity.isReceiving) {
			long decodeStartTimestamp = SystemClock.elapsedRealtime();
			// The previous stream is passed in, and every non-null result replaces it below,
			// including failed ones; a null result is counted as an empty read.
			BitStream bstream = BitStream.decode(image, activity.previousStream);
			activity.statsFrameCount++;
			activity.totalFrameCount++;
			activity.statsDecodeTime += SystemClock.elapsedRealtime() - decodeStartTimestamp;
			// Parsing status: 1 verified, 2 unparsable, 3 header checksum error, 4 body checksum error
			if (null != bstream && 1 == bstream.status) {
				// A frame number counts toward throughput only when it differs from the last
				// usable one, so the same frame decoded from several images counts once.
				if (null == activity.lastValidStream || bstream.header.contentFrame != activity.lastValidStream.header.contentFrame) {
					activity.speedFrameCount++;
				}
			}
			if (null != bstream) {
				int parsingStatus = bstream.status;
				FrameHeader header = bstream.header;
				activity.previousStream = bstream;
				activity.addSignalSample(SystemClock.elapsedRealtime(), parsingStatus);
				switch (parsingStatus) {
					case 1:
						activity.statsVerifiedCount++;
						activity.totalVerifiedCount++;
						activity.currentStreak++;
						break;
					case 2:
						activity.statsUnparsableCount++;
						activity.currentStreak = 0;
						break;
					case 3:
						activity.statsHeaderErrorCount++;
						activity.currentStreak = 0;
						break;
					case 4:
						activity.statsBodyErrorCount++;
						activity.currentStreak = 0;
						break;
				}
				// Only statuses 1 and 4 use the header for sequencing and assembly; statuses 2 and
				// 3 only update counters.
				if (1 == parsingStatus || 4 == parsingStatus) {
					if (0 == header.contentFrame) {
						activity.firstFrameHeader = header;
					}
					if (activity.startFrame < 0) {
						activity.startFrame = header.contentFrame;
					} else {
						// A new pass is counted when the numbering reaches or crosses startFrame:
						// with startFrame 5, going from 4 to 5 or jumping back from 9 to 6 counts,
						// while wrapping from 9 to 0 does not.
						if ((activity.lastValidStream.header.contentFrame < activity.startFrame && header.contentFrame >= activity.startFrame) ||
							(activity.lastValidStream.header.contentFrame > header.contentFrame && header.contentFrame >= activity.startFrame) || (activity.lastValidStream.header.contentFrame > header.contentFrame && activity.lastValidStream.header.contentFrame <= activity.startFrame)
						) { //Frame is starting a new sequence
							activity.sequenceCount++;
						}
					}
					//Remember the start time while no transmission is configured yet
					if (!activity.assembler.isConfigured()) {
						// This runs before configure below, so the stored time ends as the decode
						// start of the frame during which the assembler became configured.
						activity.sessionStartTime = decodeStartTimestamp;
					}
					// Frame status: 0 not done, 1 done, 2 error
					if (1 == parsingStatus)	{
						// configure must run first; the OK check then skips frame numbers already
						// stored, so duplicates are neither copied nor reported again.
						if (activity.assembler.configure(bstream) && activity.assembler.isConfigured() && FrameAssembler.STATUS_OK != activity.assembler.getFrameStatus(header.contentFrame)) {
							// assembler.header later supplies contentSize, contentChecksum and the
							// name at completion.
							if (header.isFirstFrame()) {
								activity.assembler.header = header;
							}
							if (bstream.status != 1) {
								throw new IllegalStateException("Pixel matrix has not been verified, so no bytes can be retrieved");
							}
							// Each byte spans getPixelStep cells after the header cells: with a
							// 40-cell header and 4 cells per byte, byte 3 starts at cell 52. The
							// copy into receivedBytes starts at this frame's offset and is clamped
							// to the space left in the buffer.
							int byteCount = bstream.getBytesPerFrame();
							byte[] bytes = new byte[byteCount];
							int cellsPerByte = bstream.getPixelStep();
							for (int i = 0; i < byteCount; i++) {
								bytes[i] = (byte) (bstream.readByte(i * cellsPerByte + bstream.header.getHeaderSize(), cellsPerByte, bstream.header.colors) & 0xff);
							}
							//Append these bytes
							System.arraycopy(bytes, 0, activity.assembler.receivedBytes, bstream.getFrameStart(bstream.header.contentFrame), Math.min(bytes.length, activity.assembler.receivedBytes.length - bstream.getFrameStart(bstream.header.contentFrame)));
							//Mark this frame as received
							activity.assembler.setFrameStatus(header.contentFrame, FrameAssembler.STATUS_OK);
							// Status and progress are read after marking, so the listener sees
							// this frame counted.
							int frameStatus = activity.assembler.statusOf(header);
							float progress = activity.assembler.getProgress();
							activity.assembler.listener.onProgress(frameStatus, progress, bstream);

							//Verify if all frames have been done
							if (activity.assembler.isComplete()) {
								// The CRC covers only the first contentSize bytes and is compared
								// as a 32-bit int with the header checksum; a match reports
								// progress 1.0 and hands the bytes to onComplete.
								CRC32 contentCrc = new CRC32();
								contentCrc.update(activity.assembler.receivedBytes, 0, activity.assembler.header.contentSize);
								if ((int) contentCrc.getValue() == activity.assembler.header.contentChecksum) {
									activity.assembler.listener.onProgress(frameStatus, 1.0f, bstream);
									activity.assembler.listener.onComplete(frameStatus, activity.assembler.header.getContentName(), activity.assembler.receivedBytes, activity.assembler.header.contentSize);
								} else {
									Log.e("c0", "Received all "+activity.assembler.header.contentFrames+" frames and "+activity.assembler.header.contentSize+" bytes of data, but content CRC check failed! (calculated="+Integer.toHexString((int)contentCrc.getValue())+", header="+Integer.toHexString(activity.assembler.header.contentChecksum)+") - discarding all progress!");
									activity.assembler.listener.onError(frameStatus, activity.assembler.header.contentSize, 1, "Received all "+activity.assembler.header.contentFrames+" frames and "+activity.assembler.header.contentSize+" bytes of data, but content CRC check failed!");
									// On mismatch the header is dropped and every frame reset to
									// no data, so the whole content must be received again.
									activity.assembler.header = null;
									Arrays.fill(activity.assembler.receivedStatus, FrameAssembler.STATUS_NO_DATA);
								}
							}
						}
					} else { //and body checksum error
						// A frame whose body failed can still configure the assembler from its
						// header, but its bytes are never copied.
						if (activity.assembler.configure(bstream) && activity.assembler.isConfigured()) {
							//A single frame without content completes the transfer right away
							if (1 == header.contentFrames && 0 == header.contentSize) {
								int frameStatus = activity.assembler.statusOf(header);
								activity.assembler.listener.onProgress(frameStatus, 1.0f, bstream);
								activity.assembler.listener.onComplete(frameStatus, header.getContentName(), activity.assembler.receivedBytes, 0);
							}
							// A frame already stored as OK is never downgraded to missing by a
							// later bad read of the same frame number.
							if (FrameAssembler.STATUS_OK != activity.assembler.getFrameStatus(header.contentFrame)) {
								if (header.isFirstFrame()) {
									activity.assembler.header = header;
								}
								//Mark this frame as errored
								activity.assembler.setFrameStatus(header.contentFrame, FrameAssembler.STATUS_MISSING);
								int frameStatus = activity.assembler.statusOf(header);
								float progress = activity.assembler.getProgress();
								activity.assembler.listener.onProgress(frameStatus, progress, bstream);
							}
						}
					}
				}

				if (1 == parsingStatus || 4 == parsingStatus) {
					//Draw a visual representation of the session status
					if (null == activity.lastValidStream || header.contentFrame != activity.lastValidStream.header.contentFrame) {
						Bitmap newBm = activity.progressBitmap;
						//Generate a 1px-high bitmap with one slot per frame and scale it to the view width

						if (activity.assembler.isConfigured() && (1 == parsingStatus || 4 == parsingStatus)) {
							int frames = header.contentFrames;
							// Slots are at least 2dp wide
							float slotWidth = Math.max((float) activity.progressView.getWidth() / frames, 2.0f * activity.displayMetrics.density);
							// widthRatio is 1 while each frame gets at least 2dp, otherwise less:
							// with a 1000px view, 1000 frames and density 2, slotWidth is 4,
							// widthRatio 0.25 and the bitmap 250px wide, so four frames share each
							// pixel.
							float widthRatio = ((float) (activity.progressView.getWidth() / (float) frames) / slotWidth);
							int bitmapWidth = Math.round(frames * widthRatio);
							// Reuse the previous bitmap while its width still fits
							if (newBm == null || newBm.getWidth() != bitmapWidth) {
								newBm = Bitmap.createBitmap(bitmapWidth, 1, Bitmap.Config.ARGB_8888);
							}
							Canvas c = new Canvas(newBm);

							// Passes run done, then pending, then missing, then active, so where
							// frames share a pixel the later category wins: one missing frame
							// among four shows that pixel as an error.
							boolean allDone = true;
							for (int f = 0; f < frames; f++) {
								if (FrameAssembler.STATUS_OK == activity.assembler.getFrameStatus(f)) {
									// This slot is definitely complete
									activity.progressPaint.setColor(activity.doneColor);
									c.drawPoint(f * widthRatio, 0, activity.progressPaint);
								} else {
									allDone = false;
								}
							}
							for (int f = 0; f < frames; f++) {
								if (activity.assembler.getFrameStatus(f) == FrameAssembler.STATUS_NO_DATA) {
									activity.progressPaint.setColor(activity.pendingColor);
									c.drawPoint(f * widthRatio, 0, activity.progressPaint);
								}
							}
							for (int f = 0; f < frames; f++) {
								if (FrameAssembler.STATUS_MISSING == activity.assembler.getFrameStatus(f)) {
									activity.progressPaint.setColor(activity.errorColor);
									c.drawPoint(f * widthRatio, 0, activity.progressPaint);
								}
							}
							// Draw the current frame last to force it over every other colour
							if (!allDone) {
								// Skipped once every frame is OK, so a finished bar shows only the
								// done colour.
								activity.progressPaint.setColor(activity.activeColor); //Mark the active frame within this same bitmap
								c.drawPoint(header.contentFrame * widthRatio, 0, activity.progressPaint);
							}
							Matrix matrix = new Matrix();
							// The 1px-high row is stretched to the view width, for example 250px
							// to 1000px with scale 4; passing false disables filtering so slot
							// edges stay sharp.
							matrix.setScale((float) activity.progressView.getWidth() / newBm.getWidth(), 1f);
							newBm = Bitmap.createBitmap(newBm, 0, 0, newBm.getWidth(), newBm.getHeight(), matrix, false);
						} else {
							// Without a configured assembler the progress bitmap is cleared.
							newBm = null;
						}

						activity.progressBitmap = newBm;
						activity.runOnUiThread(new MatrixBitmapUpdater(activity));
					}
					// Only frames with a usable header become lastValidStream, and each one
					// cancels the pending timeout.
					activity.lastValidStream = bstream;
					//A frame was parsed, cancel the pending timeout callback
					activity.handler.removeCallbacks(activity.timeoutRunnable);
				}
			} else {
				activity.statsEmptyCount++;
				activity.currentStreak = 0;
				// Empty reads are recorded as -1, which the signal meter counts in its sample
				// total but gives no weight.
				activity.addSignalSample(SystemClock.elapsedRealtime(), -1);
			}

			//Update the receive speed at most once per second
			if ((decodeStartTimestamp - activity.lastSpeedUpdate) >= 1000L && ((null != bstream && (1 == bstream.status || 4 == bstream.status)) || (null != activity.lastValidStream && (1 == activity.lastValidStream.status || 4 == activity.lastValidStream.status)))) {
				// Size data comes from this frame when usable, otherwise from lastValidStream; the
				// guard above ensures one of them is.
				BitStream streamWithSizeData = bstream;
				if (null == streamWithSizeData || (1 != streamWithSizeData.status && 4 != streamWithSizeData.status)) {
					streamWithSizeData = activity.lastValidStream;
				}
				// Speed is the last frame's byte count times the distinct frames seen since the
				// previous update, per second: 300 bytes and 12 frames over 1500 ms give 2400
				// bytes per second.
				activity.currentSpeed = (streamWithSizeData.getBytesInFrame(streamWithSizeData.header.contentFrames - 1) * activity.speedFrameCount / ((float) (decodeStartTimestamp - activity.lastSpeedUpdate) / 1000.0f));
				activity.peakSpeed = Math.max(activity.peakSpeed, activity.currentSpeed);
				activity.lastSpeedUpdate = decodeStartTimestamp;
				// Restarting the frame count opens the next measuring window.
				activity.speedFrameCount = 0;
				activity.runOnUiThread(new ReceiveSpeedTextUpdater(activity));
			}
			////Draw preview on screen
			Bitmap frameBitmap = Bitmap.createBitmap(activity.overlayView.getWidth(), activity.overlayView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas frameCanvas = new Canvas(frameBitmap);
			frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			int cvwidth = frameCanvas.getWidth();
			int cvheight = frameCanvas.getHeight();

			int pvwidth = image.getWidth();
			int pvheight = image.getHeight();

			// Ratio of the image's long side to the canvas's long side: a 1920x1080 image over a
			// 1080x2160 canvas gives 1920/2160, about 0.89.
			float img2canvasResize = Math.max(pvwidth, pvheight) / (float)Math.max(frameCanvas.getWidth(), frameCanvas.getHeight());
			// The outline is built only when all four detected corners have a non-negative x.
			if (null != bstream) {
				if (
					bstream.corners.topLeft[0] >= 0 && bstream.corners.topRight[0] >= 0 && bstream.corners.bottomRight[0] >= 0 && bstream.corners.bottomLeft[0] >= 0
				) {
					//Map matrix cell coordinates to image coordinates
					final int matW = bstream.width;
					final int matH = bstream.height;
					// The homography maps a cell-space rectangle inset 2.5 cells from the matrix
					// edges onto the detected corners: for a 30x20 matrix, w is 29 and the source
					// runs from (2.5, 2.5) to (26.5, 16.5).
					final float inset = 2.5f;
					final float w = matW - 1;
					final float h = matH - 1;
					final float insetW = w - inset;
					final float insetH = h - inset;
					Homography homography = Homography.computeTransform(
						inset, inset,
						insetW, inset,
						insetW, insetH,
						inset, insetH,

						bstream.corners.topLeft[0], bstream.corners.topLeft[1],
						bstream.corners.topRight[0], bstream.corners.topRight[1],
						bstream.corners.bottomRight[0], bstream.corners.bottomRight[1],
						bstream.corners.bottomLeft[0], bstream.corners.bottomLeft[1]
					);

					//Outline corners, with a margin around the matrix
					final boolean rotated = 0 != (bstream.rotation % 180);
					// Negative margins push the outline outward, so unrotated, a 30x20 matrix is
					// outlined from cell (-2, -2) to (31, 21); when rotation is not a multiple of
					// 180, x moves 0.5 cells inward and y 6 cells outward.
					final float xAxesMargin = (rotated ? 0.5f : -2.0f);
					final float yAxesMargin = (rotated ? -6.0f : -2.0f);

					final float [] pointsToDraw = new float[] {
						xAxesMargin,	yAxesMargin,
						(w - xAxesMargin), yAxesMargin,
						(w - xAxesMargin), (h - yAxesMargin),
						xAxesMargin,	(h - yAxesMargin)
					};

					homography.mapPoints(pointsToDraw);
					// Each mapped point is converted to canvas coordinates with the preview
					// rotation and size ratio; ac, bc, cc and dc keep the top-left, top-right,
					// bottom-right, bottom-left order.
					final float[] ac = {
						ReceiveActivity.toCanvasX(activity.previewRotation, pointsToDraw[0], pointsToDraw[1], pvwidth, pvheight, img2canvasResize),	ReceiveActivity.toCanvasY(activity.previewRotation, pointsToDraw[0], pointsToDraw[1], pvwidth, pvheight, img2canvasResize)
					};
					final float[] bc = {
						ReceiveActivity.toCanvasX(activity.previewRotation, pointsToDraw[2], pointsToDraw[3], pvwidth, pvheight, img2canvasResize),	ReceiveActivity.toCanvasY(activity.previewRotation, pointsToDraw[2], pointsToDraw[3], pvwidth, pvheight, img2canvasResize)
					};
					final float[] cc = {
						ReceiveActivity.toCanvasX(activity.previewRotation, pointsToDraw[4], pointsToDraw[5], pvwidth, pvheight, img2canvasResize),	ReceiveActivity.toCanvasY(activity.previewRotation, pointsToDraw[4], pointsToDraw[5], pvwidth, pvheight, img2canvasResize)
					};
					final float[] dc = {
						ReceiveActivity.toCanvasX(activity.previewRotation, pointsToDraw[6], pointsToDraw[7], pvwidth, pvheight, img2canvasResize),	ReceiveActivity.toCanvasY(activity.previewRotation, pointsToDraw[6], pointsToDraw[7], pvwidth, pvheight, img2canvasResize)
					};
					// The outline is replaced on each detection and is also read by
					// SignalMeterUpdater on the UI thread.
					activity.matrixOutline = new Path();
					activity.matrixOutline.moveTo(ac[0], ac[1]);
					activity.matrixOutline.lineTo(bc[0], bc[1]);
					activity.matrixOutline.lineTo(cc[0], cc[1]);
					activity.matrixOutline.lineTo(dc[0], dc[1]);
					activity.matrixOutline.close();

					//Streak outline: the sides, extended beyond the corners
					float aspectRatio = (float) ((rotated ? bstream.width : bstream.height)) / (rotated ? bstream.height : bstream.width);
					float outlineInsetRatio = 0.2f * (rotated ? aspectRatio : 1.0f);

					activity.streakOutline = new Path();
					activity.streakOutline.moveTo(ac[0] - (outlineInsetRatio * (bc[0] - ac[0])), ac[1] - (outlineInsetRatio * (bc[1] - ac[1])));
					activity.streakOutline.lineTo(bc[0] + (outlineInsetRatio * (bc[0] - ac[0])), bc[1] + (outlineInsetRatio * (bc[1] - ac[1])));
					activity.streakOutline.moveTo(bc[0] - (outlineInsetRatio / aspectRatio * (cc[0] - bc[0])), bc[1] - (outlineInsetRatio / aspectRatio * (cc[1] - bc[1])));
					activity.streakOutline.lineTo(cc[0] + (outlineInsetRatio / aspectRatio * (cc[0] - bc[0])), cc[1] + (outlineInsetRatio / aspectRatio * (cc[1] - bc[1])));
					activity.streakOutline.moveTo(cc[0] - (outlineInsetRatio * (dc[0] - cc[0])), cc[1] - (outlineInsetRatio * (dc[1] - cc[1])));
					activity.streakOutline.lineTo(dc[0] + (outlineInsetRatio * (dc[0] - cc[0])), dc[1] + (outlineInsetRatio * (dc[1] - cc[1])));
					activity.streakOutline.moveTo(dc[0] - (outlineInsetRatio / aspectRatio * (ac[0] - dc[0])), dc[1] - (outlineInsetRatio / aspectRatio * (ac[1] - dc[1])));
					activity.streakOutline.lineTo(ac[0] + (outlineInsetRatio / aspectRatio * (ac[0] - dc[0])), ac[1] + (outlineInsetRatio / aspectRatio * (ac[1] - dc[1])));
					// The outline shows for 600 ms after the last detection; while a streak
					// outline is kept, its 12 s window is renewed too.
					activity.outlineVisibleUntil = SystemClock.elapsedRealtime() + 600L;
					//If there's a streak in progress:
					if (activity.bestStreakOutline != null) {
						activity.streakVisibleUntil = SystemClock.elapsedRealtime() + 1000L * 12; //Keep for 12s after last edit to streak
					}
					// A verified frame protects the verified colour until the outline would
					// expire, so a single bad read right after it does not switch to the error
					// colour.
					if (1 == bstream.status)	{
						activity.outlinePaint.setColor(activity.getResources().getColor(R.color.matrix_outline_verified));
						activity.verifiedColorUntil = activity.outlineVisibleUntil; //Keep showing good color at least 600ms more
					} else {
						//Only color it red once the good color has expired
						if (activity.verifiedColorUntil < SystemClock.elapsedRealtime()) {
							activity.outlinePaint.setColor(activity.getResources().getColor(R.color.matrix_outline_error));
						}
					}
				}
			}


			//Update streak length if it's the highest this session
			//Keep streak displayed for 12 sec after the last increase
			if (activity.currentStreak > activity.bestStreak) {
				Log.d(ReceiveActivity.TAG, "Updated best streak: "+activity.bestStreak+" -> "+ activity.currentStreak +" verified frames");
				activity.bestStreak    = activity.currentStreak;
				activity.bestStreakOutline = activity.streakOutline;
				activity.streakVisibleUntil      = SystemClock.elapsedRealtime() + 1000L * 12;
			}
			// A streak is drawn only from two verified frames on; once its window lapses, the
			// outline and bestStreak are cleared so a new run can replace it.
			if (activity.streakVisibleUntil > SystemClock.elapsedRealtime()) {
				if (activity.bestStreakOutline != null && activity.bestStreak >= 2) {
					frameCanvas.drawPath(activity.bestStreakOutline, activity.streakPaint);
				}
			} else {
				if (activity.bestStreakOutline != null) {
					activity.bestStreakOutline = null;  // If there was a streak, kill it immediately
					activity.bestStreak     = 0;
				}
			}
			//Outline matrix on the camera feed so user can aim for it
			if (activity.outlineVisibleUntil > SystemClock.elapsedRealtime()) {
				if (null != activity.matrixOutline) {
					frameCanvas.drawPath(activity.matrixOutline, activity.outlinePaint);
				}
			} else {
				//Perimeter displayed for too long, kill it
				activity.matrixOutline = null;
			}

			//Without any outline, draw the viewfinder corners
			if (null == activity.matrixOutline && (null == activity.bestStreakOutline || activity.bestStreak < 2)) {
				// The box is a third of the canvas wide, with its height scaled by the display
				// aspect: on a 1080x2160 display and canvas, half-width 180 and half-height 360
				// give a 360x720 box.
				float previewAspectRatio = (float)activity.displayMetrics.widthPixels / activity.displayMetrics.heightPixels;
				float bottomSize = (cvwidth * 0.33333334f);
				float width      = bottomSize / 2;
				float height     = width / previewAspectRatio;
				// The centre moves up by (container height minus bottom panel height) / 2, using
				// the progress panel once configured and the hint panel before.
				float verticalOffset = (activity.previewContainer.getHeight() - (activity.assembler.isConfigured() ? activity.progressPanelHeight : activity.hintPanelHeight)) / 2.0f;
				float centerX    = cvwidth * activity.viewfinderCenter.x;
				float centerY   = cvheight * activity.viewfinderCenter.y;

				float x1 = (centerX - width), y1 = (centerY - verticalOffset - height);
				float x2 = (centerX + width), y2 = (centerY - verticalOffset + height);

				// Each corner is an L of two 16dp arms; the shared path is reset first so earlier
				// corners do not accumulate.
				float borderSize = (16 * activity.displayMetrics.density);
				activity.viewfinderPath.reset();
				//Top left corner
				activity.viewfinderPath.moveTo(x1, y1 + borderSize);
				activity.viewfinderPath.rLineTo(0,-borderSize);
				activity.viewfinderPath.rLineTo(borderSize, 0);

				//Top right corner
				activity.viewfinderPath.moveTo(x2 - borderSize, y1);
				activity.viewfinderPath.rLineTo(borderSize, 0);
				activity.viewfinderPath.rLineTo(0, borderSize);

				//Bottom right corner
				activity.viewfinderPath.moveTo(x2, y2 - borderSize);
				activity.viewfinderPath.rLineTo(0, borderSize);
				activity.viewfinderPath.rLineTo(-borderSize, 0);

				//Bottom left corner
				activity.viewfinderPath.moveTo(x1 + borderSize, y2);
				activity.viewfinderPath.rLineTo(-borderSize, 0);
				activity.viewfinderPath.rLineTo(0, -borderSize);

				frameCanvas.drawPath(activity.viewfinderPath, activity.viewfinderPaint);
			}

			// The finished overlay goes to the UI thread, and the next image gets a new bitmap.
			activity.runOnUiThread(new PreviewBitmapUpdater(activity, frameBitmap));

			//Log session stats every 5 seconds
			long statsElapsed = SystemClock.elapsedRealtime() - activity.statsStartTime;
			// Stats log every 5 s with one decimal: 150 frames in 5000 ms give
			// round(150*10000/5000)/10 = 30.0 fps, and 120 verified of 150 give 80.0%.
			if (statsElapsed > 5000) {
				Log.d(ReceiveActivity.TAG, "Processed "+ activity.statsFrameCount +" frames at "+ Math.round(activity.statsFrameCount * 10000.0f / statsElapsed) / 10.0f +" fps, spending "+ (activity.statsDecodeTime / activity.statsFrameCount) +" ms decoding each frame with "+ Math.round(activity.statsVerifiedCount * 1000.0f / activity.statsFrameCount) / 10.0f +"% success rate ("+ (activity.statsFrameCount - activity.statsVerifiedCount) +" dismissed: "+ activity.statsEmptyCount +" nothing, "+ activity.statsUnparsableCount +" unparsable, "+ activity.statsHeaderErrorCount +" header checksum, "+ activity.statsBodyErrorCount +" body checksum)");
				activity.resetStats();
			}

			activity.runOnUiThread(new SignalMeterUpdater(activity));

		}
		// Releases the camera buffer and the slot taken at the top; a rejected image has already
		// done both.
		image.close();
		activity.pendingImages--;
	}

}
