/*
 * Builds alpha animations for views. createFadeIn and createFadeOut make single fades with a given
 * duration and start offset. createFadeInOutSequence pairs them so the fade-out starts after the
 * fade-in plus a hold. animateVisibility shows a view, runs that pair with 500 ms fades, and sets
 * the view to GONE when it ends.
 */
package ui.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

public class FadeUtils {
    public static Animation createFadeIn(long millis, long offset) {
        final Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(millis);
        fadeIn.setStartOffset(offset);
        return fadeIn;
    }

    public static void animateVisibility(View view, long millis) {
        if (view == null) {
            return;
        }

        // Set visible before the animation starts, so the fade-in is drawn from its first frame.
        view.setVisibility(View.VISIBLE);

        AnimationSet animation = new AnimationSet(true);
        Animation[] fadeInOut = createFadeInOutSequence(500, millis);
        animation.addAnimation(fadeInOut[0]);
        animation.addAnimation(fadeInOut[1]);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // GONE removes the view from layout as well as hiding it.
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }

    public static Animation[] createFadeInOutSequence(long fade, long hold) {
        // The fade-out offset counts from the set's start. Example: fade 500 and hold 2000 give a
        // fade-in over 0–500 ms and a fade-out over 2500–3000 ms.
        return new Animation[]{createFadeIn(fade, 0), createFadeOut(fade, hold + fade)};
    }

    public static Animation createFadeOut(long millis, long offset) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(offset);
        fadeOut.setDuration(millis);
        return fadeOut;
    }
}
