/*
 * Provides small view animations: a cross-fade between two views and a vertical slide used to show
 * or hide a view. crossFade builds and starts an AnimatorSet. hideView and animateVisibility drive
 * the view's own ViewPropertyAnimator, whose listener persists from one animation to the next.
 */
package app.image;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public class ViewAnimUtil {
    public static Animator crossFade(View fromView, View toView, long startDelay, AnimatorListener listener) {
        Interpolator interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 0.1f);

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(fromView, "alpha", 1f, 0f);
        animator1.setDuration(300);
        animator1.setInterpolator(interpolator);
        animator1.setStartDelay(0);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(toView, "alpha", 0f, 1f);
        animator2.setDuration(300);
        animator2.setInterpolator(interpolator);
        // The incoming view starts 150 ms after the outgoing one, so the two fades overlap for 150
        // ms. The whole cross-fade takes 450 ms after startDelay.
        animator2.setStartDelay(150);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(startDelay);
        // The listener receives the set's events, so onAnimationEnd fires once, after both fades
        // finish.
        animatorSet.addListener(listener);
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
        return animatorSet;
    }

    public static void hideView(View view, int yTranslation, int endVisibility) {
        // The listener sets GONE when the slide ends, but it runs only on the animated path.
        // animateVisibility hides the view at once when yTranslation is 0, and it clears the
        // listener for any endVisibility other than GONE.
        animateVisibility(view, yTranslation, endVisibility, new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public static void animateVisibility(View view, int yTranslation, int endVisibility, AnimatorListener l) {
        if (view == null) {
            return;
        }
        // With no offset, the view is hidden immediately and the listener is never called.
        // Otherwise the view slides to yTranslation over 400 ms, and l sets the end state.
        if (endVisibility == View.GONE) {
            if (yTranslation == 0) {
                view.setVisibility(View.GONE);
            } else {
                // animate() returns the same animator for the view, so the listener set on the
                // next line applies to this slide, which starts on the next frame.
                view.animate().translationY(yTranslation).setDuration(400);
                view.animate().setListener(l);
            }
        } else {
            view.animate().translationY(yTranslation).setDuration(400);
            // Clearing the listener stops one left over from an earlier hide from setting GONE
            // when this slide ends. The view becomes visible at once while it slides to the
            // absolute offset yTranslation.
            view.animate().setListener(null);
            view.setVisibility(View.VISIBLE);
        }
    }
}
