/*
 * Resets both illustration images and the overlay to their rest pose, then starts two
 * self-repeating idle float loops and a one-shot overlay fade. Each loop picks a random rotation,
 * tilt, scale and offset, animates toward them, and re-posts itself until the activity's animating
 * flag is cleared. The left image pivots on its bottom-left corner and drifts freely. The right
 * image pivots on its bottom-right corner and swings left and right. Everything is posted through
 * the bottom sheet, so it runs on the UI thread.
 */
package app.codec;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dranevo.transfer.ReceiveActivity;

public class ReceiveFloatAnimator implements Runnable {

    public final ReceiveActivity activity;

    @Override
    public void run() {
        // Clearing the transforms first means both loops start from the identity pose, whatever an
        // earlier run left behind.
        this.activity.leftImage.setRotation(0.0f);
        this.activity.leftImage.setRotationX(0.0f);
        this.activity.leftImage.setRotationY(0.0f);
        this.activity.leftImage.setScaleX(1.0f);
        this.activity.leftImage.setScaleY(1.0f);
        this.activity.leftImage.setTranslationX(0.0f);
        this.activity.rightImage.setRotation(0.0f);
        this.activity.rightImage.setRotationX(0.0f);
        this.activity.rightImage.setRotationY(0.0f);
        this.activity.rightImage.setScaleX(1.0f);
        this.activity.rightImage.setScaleY(1.0f);
        this.activity.rightImage.setTranslationX(0.0f);
        this.activity.illustrationOverlay.setAlpha(1.0f);
        this.activity.bottomSheet.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ReceiveFloatAnimator.this.activity.animating) {
                    // Duration is uniform in [2000, 4000) ms, rotation in [0, 4) degrees, each
                    // tilt in [-1, 1) and scale in [0.98, 1.0). Offsets reach at most 1/64 of the
                    // width and 1/48 of the height, so a 640 px wide image drifts up to 10 px
                    // right.
                    int duration = (int) ((Math.random() * 2000.0d) + 2000.0d);
                    float rotation = (float) Math.random() * 4.0f;
                    float rotationX = (float) Math.random() * 2.0f - 1.0f;
                    float rotationY = (float) Math.random() * 2.0f - 1.0f;
                    float scale = (float) Math.random() * 0.02f + 0.98f;
                    float translationX = (float) Math.random() * ReceiveFloatAnimator.this.activity.leftImage.getWidth() / 64.0f;
                    float translationY = (float) Math.random() * ReceiveFloatAnimator.this.activity.leftImage.getHeight() / 48.0f;
                    ReceiveFloatAnimator.this.activity.leftImage.setPivotX(0.0f);
                    ReceiveFloatAnimator.this.activity.leftImage.setPivotY(ReceiveFloatAnimator.this.activity.leftImage.getHeight());
                    // withEndAction gets this inner runnable, not the outer one, so each finished
                    // step picks a new random target. The loop stops only when animating is false
                    // at that check.
                    ReceiveFloatAnimator.this.activity.leftImage.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(duration).rotation(rotation).rotationX(rotationX).rotationY(rotationY).scaleX(scale).scaleY(scale).translationX(translationX).translationY(translationY).withEndAction(this).start();
                }
            }
        }, 2500);
        this.activity.bottomSheet.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ReceiveFloatAnimator.this.activity.animating) {
                    float translationX;
                    // The side alternates. At or right of rest, the next target lies left by 1%
                    // plus up to 10% of the width; otherwise it lies right by 1% plus up to about
                    // 8.3%. For a width of 400 and random 0.5 this gives -(20) - 4 = -24.
                    if (ReceiveFloatAnimator.this.activity.rightImage.getTranslationX() >= 0.0f) {
                        translationX = (-((float) Math.random() * ReceiveFloatAnimator.this.activity.rightImage.getWidth() / 10.0f)) - (ReceiveFloatAnimator.this.activity.rightImage.getWidth() / 100.0f);
                    } else {
                        translationX = ((float) Math.random() * ReceiveFloatAnimator.this.activity.rightImage.getWidth() / 12.0f) + (ReceiveFloatAnimator.this.activity.rightImage.getWidth() / 100.0f);
                    }
                    float translationY = (float) Math.random() * ReceiveFloatAnimator.this.activity.rightImage.getHeight();
                    translationY /= 24.0f;
                    // Duration grows with distance: 30 ms per pixel of horizontal travel plus up
                    // to 1500 ms at random, so -24 px gives 720 ms plus the random part.
                    int duration = (int) ((Math.random() * 1500.0d) + Math.abs(30.0f * translationX));
                    float scaleOffset = (float) Math.random() * 0.1f;
                    // Scale follows the offset: (400 - 24) / 400 = 0.94, minus 0.1, plus up to
                    // 0.1, gives a value in [0.84, 0.94). A move left shrinks the image and a move
                    // right enlarges it.
                    float scale = ((ReceiveFloatAnimator.this.activity.rightImage.getWidth() + translationX) / ReceiveFloatAnimator.this.activity.rightImage.getWidth()) - 0.1f;
                    scale += scaleOffset;
                    float rotation = (float) Math.random() * -4.0f;
                    float rotationX = (float) Math.random() * 2.0f - 1.0f;
                    float rotationY = (float) Math.random() * 2.0f - 1.0f;
                    ReceiveFloatAnimator.this.activity.rightImage.setPivotX(ReceiveFloatAnimator.this.activity.rightImage.getWidth());
                    ReceiveFloatAnimator.this.activity.rightImage.setPivotY(ReceiveFloatAnimator.this.activity.rightImage.getHeight());
                    ReceiveFloatAnimator.this.activity.rightImage.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(duration).rotation(rotation).rotationX(rotationX).rotationY(rotationY).scaleX(scale).scaleY(scale).translationX(translationX).translationY(translationY).withEndAction(this).start();
                }
            }
        }, 2500);
        // This fade runs once, 3000 ms after run, after both loops have started; it is skipped if
        // animating is already false.
        this.activity.bottomSheet.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ReceiveFloatAnimator.this.activity.animating) {
                    ReceiveFloatAnimator.this.activity.illustrationOverlay.animate().setInterpolator(new DecelerateInterpolator()).setDuration(ReceiveFloatAnimator.this.activity.getResources().getInteger(android.R.integer.config_longAnimTime)).alpha(0.0f).start();
                }
            }
        }, 3000);
    }

    public ReceiveFloatAnimator(ReceiveActivity receiveActivity) {
        this.activity = receiveActivity;
    }
}
