/*
 * Sets the bottom sheet's collapsed and expanded offsets from the layout, header, intro and
 * texture view heights, then moves the receive screen into its shown state, animated or at once.
 * When animated and the sheet is already expanded, the placeholder cross-fades into the
 * illustration and the float loop starts. Otherwise progress is hidden, the sheet slides up unless
 * dismissed, and the intro image pops in if the intro has not been dismissed. The slide runnables
 * read the offsets set here at their own run time.
 */
package app.codec;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dranevo.transfer.R;
import com.dranevo.transfer.ReceiveActivity;

public class ReceiveLayoutRunnable implements Runnable {

    public final ReceiveActivity activity;

    public final boolean animate;

    @Override
    public void run() {
        // Offsets are recomputed only once the texture view exists and its surface is available;
        // otherwise the earlier values stay.
        if (this.activity.textureView != null && this.activity.textureView.isAvailable()) {
            ViewGroup viewGroup = this.activity.findViewById(R.id.receive_layout);
            // The collapsed offset leaves only the header in view, capped at the texture height.
            // For example, a 1800 px layout with a 200 px header and a 1200 px texture view gives
            // 1600, capped to 1200.
            this.activity.collapsedOffset = viewGroup.getHeight() - this.activity.sheetHeader.getHeight();
            if (this.activity.collapsedOffset > this.activity.textureView.getHeight()) {
                this.activity.collapsedOffset = this.activity.textureView.getHeight();
            }
            // Expanded also shows the intro. If that still lies below the texture height, both
            // offsets become that height, so there is no travel and the handle is hidden.
            this.activity.expandedOffset = (viewGroup.getHeight() - this.activity.sheetHeader.getHeight()) - this.activity.sheetIntro.getHeight();
            if (this.activity.expandedOffset > this.activity.textureView.getHeight()) {
                this.activity.expandedOffset = this.activity.textureView.getHeight();
                this.activity.collapsedOffset = this.activity.textureView.getHeight();
                this.activity.sheetHandle.setVisibility(View.INVISIBLE);
            } else {
                this.activity.sheetHandle.setVisibility(View.VISIBLE);
                this.activity.sheetHandle.setTag(new Object());
            }
            View introImage = this.activity.findViewById(R.id.bottom_sheet_intro_image);
            ViewGroup.LayoutParams layoutParams = introImage.getLayoutParams();
            // The intro image fills the space from the expanded offset to the layout bottom, so a
            // 1800 px layout with a 1200 px expanded offset gives it 600 px.
            layoutParams.height = viewGroup.getHeight() - this.activity.expandedOffset;
            introImage.setLayoutParams(layoutParams);
        }
        if (this.animate) {
            if (this.activity.sheetExpanded) {
                // The illustration fades in only in the placeholder fade's end action, so the two
                // fades never overlap and the float loop starts after the swap.
                this.activity.placeholderView.animate().setInterpolator(new AccelerateInterpolator()).setDuration(this.activity.getResources().getInteger(android.R.integer.config_mediumAnimTime)).alpha(0.0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ReceiveLayoutRunnable.this.activity.placeholderView.setVisibility(View.INVISIBLE);
                        ReceiveLayoutRunnable.this.activity.illustrationLayout.setAlpha(0.0f);
                        ReceiveLayoutRunnable.this.activity.illustrationLayout.setVisibility(View.VISIBLE);
                        ReceiveLayoutRunnable.this.activity.illustrationLayout.animate().setInterpolator(new DecelerateInterpolator()).setDuration(ReceiveLayoutRunnable.this.activity.getResources().getInteger(android.R.integer.config_mediumAnimTime)).alpha(1.0f).start();
                        // End actions already run on the UI thread, so runOnUiThread runs the
                        // animator at once rather than queueing it.
                        ReceiveLayoutRunnable.this.activity.runOnUiThread(new ReceiveFloatAnimator(ReceiveLayoutRunnable.this.activity));
                    }
                }).start();
            } else {
                ReceiveActivity.showProgress(this.activity, false);
                if (!this.activity.sheetDismissed) {
                    // The flag is set before the slide is posted, so a later animated call takes
                    // the cross-fade branch instead of sliding again.
                    this.activity.sheetExpanded = true;
                    this.activity.runOnUiThread(new ReceiveSlideRunnable(this.activity, true));
                }
                if (!this.activity.preferences.isIntroDismissed()) {
                    final View introImage = this.activity.findViewById(R.id.bottom_sheet_intro_image);
                    ViewTreeObserver viewTreeObserver = introImage.getViewTreeObserver();
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first, so the pop-in runs once, on
                                // the first layout pass, when the image has the real size needed
                                // for its offset and pivot.
                                introImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                introImage.setAlpha(0.0f);
                                introImage.setTranslationY(introImage.getHeight());
                                introImage.setPivotX(introImage.getWidth() / 2);
                                introImage.setPivotY(introImage.getHeight());
                                introImage.setScaleX(0.0f);
                                introImage.setScaleY(0.0f);
                                introImage.animate().alpha(1.0f).translationY(0.0f).scaleX(1.0f).scaleY(1.0f).setInterpolator(new DecelerateInterpolator()).setDuration(ReceiveLayoutRunnable.this.activity.getResources().getInteger(android.R.integer.config_longAnimTime)).setStartDelay(ReceiveLayoutRunnable.this.activity.getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
                                // This is called when the pop-in starts, not when it finishes.
                                ReceiveActivity.onIntroShown(ReceiveLayoutRunnable.this.activity);
                            }
                        });
                    }
                }
            }
        } else {
            // The non-animated path sets the end state directly.
            this.activity.illustrationLayout.setAlpha(1.0f);
            this.activity.illustrationLayout.setVisibility(View.VISIBLE);
            this.activity.illustrationOverlay.setAlpha(1.0f);
            this.activity.placeholderView.setAlpha(0.0f);
            this.activity.placeholderView.setVisibility(View.INVISIBLE);
            this.activity.sheetHeader.setVisibility(View.VISIBLE);
            this.activity.sheetStatus.setVisibility(View.INVISIBLE);
            // The intro is shifted up by the status height, taking the slot of the status view
            // hidden on the line before.
            this.activity.sheetIntro.setTranslationY(-this.activity.sheetStatus.getHeight());
            this.activity.sheetIntro.setVisibility(View.VISIBLE);
            this.activity.sheetDetails.setVisibility(View.INVISIBLE);
        }
    }

    public ReceiveLayoutRunnable(ReceiveActivity receiveActivity, boolean animate) {
        this.activity = receiveActivity;
        this.animate = animate;
    }
}
