/*
 * Creates Material snackbars anchored bottom-center with 8 dp side and bottom margins, the bottom
 * margin optionally raised by a pixel offset such as the soft keyboard height. The make methods
 * return a styled snackbar for the caller to show, while the show methods also display it. Layout
 * is adjusted through the snackbar view's layout params: coordinator params are edited in place,
 * and any other kind is replaced by new FrameLayout params. One variant puts an indeterminate
 * spinner on the action button.
 */
package app.image;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.R;

public class SnackbarUtils {
    /**
     * Converts with the application context's display density, not the context passed to make; at
     * density 2.75, 8 dp gives Math.round(22.0) = 22 px.
     */
    private static int dpToPx(float dp) {
        Context context = ApplicationDelegate.getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round((dp * displayMetrics.density));
    }

    public static Snackbar make(Context context, View view, String text, int duration, boolean withProgress) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // With progress the snackbar keeps its default position, because styleSnackbar positions
        // only when withProgress is false, which this branch never passes.
        if (withProgress) {
            styleSnackbar(context, snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, withProgress);
        } else {
            positionSnackbar(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        return snackbar;
    }

    private static Snackbar styleSnackbar(Context context, Snackbar snackbar, int gravity, boolean withProgress) {
        if (!withProgress) {
            positionSnackbar(snackbar, gravity);
            return snackbar;
        }

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        Button action = layout.findViewById(R.id.snackbar_action);

        // The spinner is added only when the action view is a MaterialButton, since setIcon and
        // icon gravity exist on that class; otherwise the snackbar is returned unstyled.
        if (action instanceof MaterialButton) {
            // Create the progress indicator drawable
            IndeterminateDrawable<CircularProgressIndicatorSpec> drawable = IndeterminateDrawable.createCircularDrawable(
                    context,
                    new CircularProgressIndicatorSpec(context, null, 0, R.style.Widget_Material3_CircularProgressIndicator_ExtraSmall));

            MaterialButton button = ((MaterialButton) action);
            button.setIcon(drawable);
            button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
            // Forces the button visible, so the spinner shows whether or not an action was set.
            action.setVisibility(View.VISIBLE);
        }
        return snackbar;
    }

    public static Snackbar makeFromResource(View view, int resourceId, int duration) {
        String message = view.getContext().getResources().getString(resourceId);
        return makeWithText(view, message, duration);
    }

    public static Snackbar makeWithText(View view, String message, int duration) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        return positionSnackbar(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private static Snackbar positionSnackbar(Snackbar snackbar, int gravity) {
        View snackbarView = snackbar.getView();
        ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
        // Coordinator params are changed in place, so their behavior and other fields remain; for
        // any other parent kind only width and height carry over into the new FrameLayout params.
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) params;
            coordinatorParams.gravity = gravity;
            coordinatorParams.bottomMargin = dpToPx(8);
            coordinatorParams.leftMargin = dpToPx(8);
            coordinatorParams.rightMargin = dpToPx(8);
            snackbarView.setLayoutParams(coordinatorParams);
        } else {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    params.width,
                    params.height
            );
            frameParams.gravity = gravity;
            frameParams.bottomMargin = dpToPx(8);
            frameParams.leftMargin = dpToPx(8);
            frameParams.rightMargin = dpToPx(8);
            snackbarView.setLayoutParams(frameParams);
        }
        return snackbar;
    }

    private static Snackbar positionSnackbarWithOffset(Snackbar snackbar, int gravity, int offset) {
        View snackbarView = snackbar.getView();
        ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) params;
            coordinatorParams.gravity = gravity;
            // The offset is in pixels and is added after the dp conversion: at density 2 with an
            // 800 px keyboard, the bottom margin is 16 + 800 = 816 px.
            coordinatorParams.bottomMargin = dpToPx(8) + offset;
            coordinatorParams.leftMargin = dpToPx(8);
            coordinatorParams.rightMargin = dpToPx(8);
            snackbarView.setLayoutParams(coordinatorParams);
        } else {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    params.width,
                    params.height
            );
            frameParams.gravity = gravity;
            frameParams.bottomMargin = dpToPx(8) + offset;
            frameParams.leftMargin = dpToPx(8);
            frameParams.rightMargin = dpToPx(8);
            snackbarView.setLayoutParams(frameParams);
        }
        return snackbar;
    }

    public static Snackbar show(View view, int resourceId, int duration) {
        return showFromResource(view, resourceId, duration);
    }

    public static Snackbar showFromResource(View view, int resourceId, int duration) {
        String message = view.getContext().getResources().getString(resourceId);
        return showText(view, message, duration);
    }

    /**
     * Raises the snackbar by keyboardHeight pixels so it sits above an open keyboard, then shows
     * it.
     */
    public static Snackbar showWithOffset(View view, int resourceId, int duration, int keyboardHeight) {
        String message = view.getContext().getResources().getString(resourceId);
        Snackbar snackbar = Snackbar.make(view, message, duration);
        positionSnackbarWithOffset(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, keyboardHeight);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showWithCustomView(View view, int duration, int keyboardHeight, View customLayout) {
        // Created with empty text, so only customLayout, appended as the last child of the
        // snackbar layout, carries the content.
        Snackbar snackbar = Snackbar.make(view, "", duration);
        positionSnackbarWithOffset(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, keyboardHeight);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // customLayout must not already have a parent, or addView throws IllegalStateException.
        snackbarLayout.addView(customLayout);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showText(View view, String message, int duration) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        return positionAndShow(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private static Snackbar positionAndShow(Snackbar snackbar, int gravity) {
        positionSnackbar(snackbar, gravity);
        snackbar.show();
        return snackbar;
    }
}
