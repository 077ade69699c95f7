/*
 * Shows at most one progress HUD at a time, kept in static fields together with the Context that
 * opened it. Every show method, through the many aliases, ends in showDialog, which dismisses any
 * current HUD before building a new one. The fields are cleared by dismiss, by dismissIfOwner when
 * the caller owns the HUD, and by the dialog's own dismiss listener when it closes another way,
 * such as a cancel. title fills the main text line and msg an optional second line.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.branding.BrandingManager;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class ProgressHudManager
{
    private static final String tag;
    /**
     * Owner of currentDialog, compared by identity in dismissIfOwner.
     */
    private static Context currentContext = null;
    private static ProgressHudDialog currentDialog = null;

    public static void showDialog(Context ctx, CharSequence title, CharSequence msg, boolean cancelable, final DialogInterface.OnCancelListener listener)
    {
         if (ctx == null)
            return;

        // Dismissing first keeps a single HUD, and it clears both fields when the old HUD was
        // showing.
        dismiss();
        if ((ctx instanceof Activity)) {
            Activity activity = (Activity)ctx;
            // Over a finishing Activity no HUD is created and the owner is dropped.
            if (activity.isFinishing()) {
                currentContext = null;
                Log.w(tag, "{} destroyed", activity);
                return;
            }
        }

        // Records the owner so a later dismissIfOwner from the same Context closes this HUD.
        if (ctx != currentContext)
        {
            currentContext = ctx;
        }

        currentDialog = ProgressHudDialog.createDialog(ctx, title, false, cancelable, listener);
        // createDialog has already set this same text, so the result does not change.
        currentDialog.setMessage(title);
        // The second line is filled only for non-empty msg, because setSubMessage makes the line
        // visible even for empty text.
        if (!TextUtils.isEmpty(msg))
            currentDialog.setSubMessage(msg);

        currentDialog.show();
    }

    public static void dismissIfOwner(Context context) {
        // Another Context leaves the HUD alone. On a match both fields are cleared even when the
        // HUD was not showing, which dismiss alone does not do.
        if (currentContext == context)
        {
            dismiss();
            currentContext = null;
            currentDialog = null;
        }
    }

    public static boolean dismiss()
    {
        try
        {
            // True only when a showing HUD was dismissed; a HUD that exists but is not showing
            // stays in the fields.
            if ((currentDialog != null) && (currentDialog.isShowing())) {
                currentDialog.dismiss();
                currentDialog = null;
                currentContext = null;
                return true;
            }
        } catch (Throwable throwable) {
            // Any Throwable from dismissing is logged and reported as false, and the fields are
            // not cleared here.
            Log.e(tag, "dismiss() {}", throwable);
        }

        return false;
    }

    /**
     * dismiss() under the names the screens use, for callers that do not need its result.
     */
    public static void dismiss2() {
        dismiss();
    }

    public static void dismissSpinner() {
        dismiss();
    }

    public static void hide() {
        dismiss();
    }

    public static void hideProgress() {
        dismiss();
    }

    /**
     * Closes only a HUD owned by this Context.
     */
    public static void close(Context context) {
        dismissIfOwner(context);
    }

    /**
     * show, showProgress, ensureFloatView and showSpinner all open a cancelable HUD with no text
     * and no cancel listener.
     */
    public static void show(Context context) {
        showSpinner(context);
    }

    public static void show(Context context, CharSequence message) {
        showMessage(context, message);
    }

    public static void showProgress(Context context) {
        showSpinner(context);
    }

    public static void ensureFloatView(Context context) {
        showSpinner(context);
    }

    public static boolean isShowing() {
        return (currentDialog != null) && (currentDialog.isShowing());
    }

    public static void showSpinner(Context context)
    {
        showMessage(context, null);
    }

    public static void showMessage(Context context, CharSequence message)
    {
        // Cancelable and without a listener; message becomes the main line, and null or empty text
        // shows the spinner alone.
        showDialogCancelable(context, message, true, null);
    }

    public static void showDialogCancelable(Context context, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener listener)
    {
        showDialog(context, message, null, cancelable, listener);
    }

    /**
     * Passes no text, so only the spinner shows, and cancelable decides whether the back key can
     * cancel it.
     */
    public static void showSpinnerCancelable(Context context, boolean cancelable)
    {
        showDialogCancelable(context, null, cancelable, null);
    }

    public static void showSpinnerWithListener(Context context, boolean cancelable, DialogInterface.OnCancelListener listener)
    {
        showDialogCancelable(context, null, cancelable, listener);
    }

    static
    {
        tag = "p";
    }

    /**
     * The HUD dialog registers itself as its own dismiss, show and cancel listener, and only
     * onDismiss does any work.
     */
    protected static class ProgressHudDialog extends Dialog
            implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, DialogInterface.OnCancelListener
    {
        private boolean indeterminate;

        public ProgressHudDialog(Context context, int themeResId)
        {
            super(context, themeResId);
            initListeners();
        }

        private static ProgressHudDialog createDialog(Context ctx, CharSequence title, boolean canceledOnTouchOutside, boolean cancelable, DialogInterface.OnCancelListener listener)
        {
            return createDialogWithTextSize(ctx, title, canceledOnTouchOutside, cancelable, listener, true, 0.0F);
        }

        private static ProgressHudDialog createDialogWithTextSize(Context ctx, CharSequence title, boolean canceledOnTouchOutside, boolean cancelable, DialogInterface.OnCancelListener listener, boolean indeterminate, float textSize)
        {
            return createDialogWithSize(ctx, title, canceledOnTouchOutside, cancelable, listener, indeterminate, textSize, 0, 0);
        }

        private static ProgressHudDialog createDialogWithSize(Context context, CharSequence title, boolean canceledOnTouchOutside, boolean cancelable, DialogInterface.OnCancelListener listener, boolean indeterminate, float textSize, int width, int height)
        {
            // The branding theme is layered onto the caller's Context first, and
            // R.style.ProgressHUD is then applied on top as the dialog theme.
            Context themedContext = new ContextThemeWrapper(context, BrandingManager.getInstance().getThemeRes(context));
            ProgressHudDialog hud = new ProgressHudDialog(themedContext, R.style.ProgressHUD);

            hud.setIndeterminate(indeterminate);
            hud.setTitle("");
            // Must run before findViewById and setMessage, which find no views until the content
            // view is set.
            hud.setContentView(R.layout.progress_hud);
            TextView spinnerMsgView = hud.findViewById(R.id.message);
            // In scaled pixels; a size of 0 or less keeps the layout's own size.
            if (textSize > 0.0F)
                spinnerMsgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            hud.setMessage(title);
            hud.setCancelable(cancelable);
            // A Dialog holds one cancel listener, so this replaces the one from initListeners, and
            // null leaves none. The dismiss listener is untouched, so onDismiss still runs after a
            // cancel.
            hud.setOnCancelListener(listener);

            WindowManager.LayoutParams lp = hud.getWindow().getAttributes();
            lp.gravity = 17;
            lp = hud.getWindow().getAttributes();
            // A width or height of 0 or less keeps the window's current value, and every shown
            // caller passes 0.
            if (width > 0)
                lp.width = width;

            if (height > 0)
                lp.height = height;

            // The changed attributes take effect only once they are set back on the window.
            hud.getWindow().setAttributes(lp);
            return hud;
        }

        private void initListeners()
        {
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);
            // Defaults to showing the spinner image; createDialog passes true again.
            setIndeterminate(true);
        }

        public boolean getIndeterminate() {
            return indeterminate;
        }

        public void setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
        }

        public void setMessage(CharSequence message)
        {
            TextView spinnerMsgView = findViewById(R.id.message);
            if (spinnerMsgView == null)
                return;

            findViewById(R.id.spinnerImageView).getVisibility();

            // Empty text hides the message view, so the HUD shows the spinner alone.
            if (!TextUtils.isEmpty(message))
            {
                spinnerMsgView.setVisibility(View.VISIBLE);
                spinnerMsgView.setText(message);
            } else {
                spinnerMsgView.setVisibility(View.GONE);
            }
        }

        public void setSubMessage(CharSequence message)
        {
            // Always makes the second line visible, even for empty text, so callers check for text
            // first, as showDialog does.
            TextView spinnerMsgView = findViewById(R.id.submessage);
            spinnerMsgView.setText(message);
            spinnerMsgView.setVisibility(View.VISIBLE);
        }

        public void onDismiss(DialogInterface dialog)
        {
            // Clears the shared fields only while this is still the current HUD, so an older HUD
            // that closes late does not wipe out a newer one.
            if (currentDialog == this)
            {
                currentDialog = null;
                currentContext = null;
            }
        }

        public void onShow(DialogInterface dialog)
        {
        }

        public void onCancel(DialogInterface dialog)
        {
        }

        public void onWindowFocusChanged(boolean hasFocus)
        {
            super.onWindowFocusChanged(hasFocus);
            View spinnerImageView = findViewById(R.id.spinnerImageView);
            boolean indeterminate = getIndeterminate();
            // The spinner image follows indeterminate each time window focus changes, and false
            // hides it.
            if (!indeterminate)
            {
                spinnerImageView.setVisibility(View.GONE);
                return;
            }
            spinnerImageView.setVisibility(View.VISIBLE);
        }
    }
}
