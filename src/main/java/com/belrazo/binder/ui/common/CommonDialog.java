/*
 * Builds a Material alert dialog from values kept in the fragment's arguments, so title, message,
 * button texts, colour and cancelable survive re-creation. Listeners and the view provider are
 * plain fields set by the builder and are gone when the system re-creates the fragment. Every
 * event goes through resolveListener, which prefers a builder listener and falls back to the
 * parent fragment, then the activity; after re-creation only that fallback is left. The report and
 * resolve methods are protected hooks that AlertDialogFragment overrides to speak its own
 * interfaces.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Alert dialog kept in a DialogFragment, so it survives re-creation and is shown through the host's
 * dialog queue (MxActivity/MxFragment showDialog*). Its buttons and events are reported to a
 * {@link DialogListener}: the one given to the builder, or else the parent fragment or activity when
 * it is one. A button given a listener reports onDialogDismissed (positive) or onDialogHide
 * (negative) to it; a button without one only closes the dialog. A {@link DialogViewProvider} may
 * supply the content view. What the builder's setArguments put in stays readable through
 * {@link #getArguments()}.
 */
public class CommonDialog extends DialogFragment {

    /**
     * Extras merged by the builder's setArguments share this bundle, so an extra under one of
     * these keys would replace the dialog's own value.
     */
    private static final String ARG_TITLE = "@common_dialog_title@";
    private static final String ARG_MESSAGE = "@common_dialog_message@";
    private static final String ARG_POSITIVE = "@common_dialog_positive@";
    private static final String ARG_NEGATIVE = "@common_dialog_negative@";
    private static final String ARG_POSITIVE_COLOR = "@common_dialog_positive_color@";
    /**
     * Only whether a listener was given is stored, as a boolean; the listener object itself lives
     * in a field.
     */
    private static final String ARG_POSITIVE_LISTENER = "@common_dialog_positive_listener@";
    private static final String ARG_NEGATIVE_LISTENER = "@common_dialog_negative_listener@";
    private static final String ARG_VIEW_PROVIDER = "@common_dialog_view_provider@";
    private static final String ARG_CANCELABLE = "@common_dialog_cancelable@";

    /**
     * Told when the dialog shows, and when a button that was given this listener is clicked.
     */
    public interface DialogListener {
        void onDialogShow(CommonDialog dialog);

        /**
         * Sent for a negative click whose button was given a listener.
         */
        void onDialogHide(CommonDialog dialog);

        /**
         * Sent for a positive click whose button was given a listener, and for dismiss(true),
         * before onDialogResult.
         */
        void onDialogDismissed(CommonDialog dialog);

        /**
         * The positive action was taken (after onDialogDismissed).
         */
        default void onDialogResult(CommonDialog dialog) {
        }
    }

    /**
     * Supplies the view shown inside the dialog (null for none).
     */
    public interface DialogViewProvider {
        View getDialogView(CommonDialog dialog);
    }

    /**
     * Set by build and not saved; null after re-creation, when resolveListener falls back to the
     * host.
     */
    private DialogListener positiveListener;
    private DialogListener negativeListener;
    private DialogListener dialogListener;
    private DialogViewProvider viewProvider;
    /**
     * The view the provider returned, held until onDestroyView.
     */
    private View contentView;
    /**
     * Remembered so a state set before the dialog shows is applied once its buttons exist.
     */
    private boolean positiveEnabled = true;

    public View getContentView() {
        return contentView;
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        positiveEnabled = enabled;
        Dialog dialog = getDialog();
        // Before onCreateDialog there is no dialog, and before the AlertDialog shows it has no
        // button, so only the field changes and the show listener applies it.
        if (dialog instanceof AlertDialog) {
            Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Closes the dialog; with {@code notify} the listener hears it as the positive action.
     */
    public void dismiss(boolean notify) {
        // The state-loss variant does not throw after onSaveInstanceState; the listener is told
        // after the dismissal is requested.
        dismissAllowingStateLoss();
        if (notify) {
            reportPositive();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Without arguments every lookup below finds nothing: no title, message, buttons or view,
        // and the dialog stays cancelable.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        CharSequence positive = args.getCharSequence(ARG_POSITIVE);
        if (!TextUtils.isEmpty(positive)) {
            // The AlertDialog closes itself after the click; the flag read from the arguments only
            // decides whether a listener hears it, so after re-creation the host is asked in place
            // of the lost listener.
            builder.setPositiveButton(positive, (d, which) -> {
                if (args.getBoolean(ARG_POSITIVE_LISTENER)) {
                    reportPositive();
                }
            });
        }
        CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, (d, which) -> {
                if (args.getBoolean(ARG_NEGATIVE_LISTENER)) {
                    reportNegative();
                }
            });
        }
        // The flag survives re-creation while viewProvider does not, so then requestDialogView
        // asks the listener chain, ending at the parent fragment or activity.
        if (args.getBoolean(ARG_VIEW_PROVIDER)) {
            contentView = requestDialogView();
            if (contentView != null) {
                // A view that still has a parent, such as one a provider caches and hands back
                // after re-creation, would throw when the dialog adds it, so it is detached first.
                ViewParent parent = contentView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(contentView);
                }
                builder.setView(contentView);
            }
        }
        // Defaults to true; false blocks both the back key and touches outside.
        boolean cancelable = args.getBoolean(ARG_CANCELABLE, true);
        setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        // 0 means no colour was set, and the theme's colour stays.
        final int positiveColor = args.getInt(ARG_POSITIVE_COLOR, 0);
        // Colour and enabled state are applied here because the buttons exist only once the dialog
        // shows; the listener then hears onDialogShow.
        dialog.setOnShowListener(d -> {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                if (positiveColor != 0) {
                    button.setTextColor(positiveColor);
                }
                button.setEnabled(positiveEnabled);
            }
            reportShow();
        });
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the old view is not held past its dialog; getContentView returns
        // null from here on.
        contentView = null;
    }

    /**
     * The listener a button or event goes to: the one set on the builder, else the host.
     */
    protected Object resolveListener(Object explicit) {
        // Order: the listener passed in, the builder's dialogListener, the parent fragment
        // (present only when shown from a child fragment manager), then the activity, null once
        // detached. Example: a dialog shown from a fragment's child manager with no listeners
        // resolves to that fragment.
        if (explicit != null) {
            return explicit;
        }
        if (dialogListener != null) {
            return dialogListener;
        }
        Fragment parent = getParentFragment();
        if (parent != null) {
            return parent;
        }
        return getActivity();
    }

    protected Object resolveViewProvider() {
        // A builder view provider first, otherwise whatever resolveListener finds; the result is
        // checked by type in requestDialogView.
        return viewProvider != null ? viewProvider : resolveListener(null);
    }

    protected Object resolveShowListener() {
        // Show events go to dialogListener, else the positive listener, else the negative one,
        // else the host; with only a negative listener set, onDialogShow reaches it.
        return resolveListener(dialogListener != null ? dialogListener
                : positiveListener != null ? positiveListener : negativeListener);
    }

    protected Object resolvePositiveListener() {
        // With no positive listener, as in dismiss(true) on a dialog whose button had none, the
        // dialogListener or else the host hears it.
        return resolveListener(positiveListener);
    }

    protected Object resolveNegativeListener() {
        // The negative listener, else dialogListener, else the host.
        return resolveListener(negativeListener);
    }

    protected View requestDialogView() {
        Object provider = resolveViewProvider();
        if (provider instanceof DialogViewProvider) {
            return ((DialogViewProvider) provider).getDialogView(this);
        }
        // A provider that is not a DialogViewProvider yields no view.
        return null;
    }

    protected void reportShow() {
        Object listener = resolveShowListener();
        if (listener instanceof DialogListener) {
            ((DialogListener) listener).onDialogShow(this);
        }
    }

    protected void reportPositive() {
        Object listener = resolvePositiveListener();
        // A resolved object that is not a DialogListener, such as a host activity not implementing
        // it, hears nothing.
        if (listener instanceof DialogListener) {
            ((DialogListener) listener).onDialogDismissed(this);
            ((DialogListener) listener).onDialogResult(this);
        }
    }

    protected void reportNegative() {
        Object listener = resolveNegativeListener();
        if (listener instanceof DialogListener) {
            ((DialogListener) listener).onDialogHide(this);
        }
    }

    /**
     * Builds a CommonDialog; button texts are given as text or string ids, a button listener is the
     * DialogListener (usually the host fragment or activity) that hears the click.
     */
    public static class AlertDialogBuilder {
        protected final Context context;
        /**
         * Collects texts and flags; build copies it, so changing the builder afterwards leaves
         * dialogs already built alone.
         */
        private final Bundle args = new Bundle();
        private DialogListener positiveListener;
        private DialogListener negativeListener;
        private DialogListener dialogListener;
        private DialogViewProvider viewProvider;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            args.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public AlertDialogBuilder setTitle(int titleRes) {
            // String ids are resolved with the builder's context at call time, and the resolved
            // text is what gets stored.
            return setTitle(context.getText(titleRes));
        }

        /**
         * The setters here that only call another setter are alternative names for it.
         */
        public AlertDialogBuilder setTitleRes(int titleRes) {
            return setTitle(titleRes);
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public AlertDialogBuilder setMessage(int messageRes) {
            return setMessage(context.getText(messageRes));
        }

        public AlertDialogBuilder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        public AlertDialogBuilder setDescription(int messageRes) {
            return setMessage(messageRes);
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogListener listener) {
            args.putCharSequence(ARG_POSITIVE, text);
            // Only presence is stored; a null listener gives a button that just closes the dialog.
            args.putBoolean(ARG_POSITIVE_LISTENER, listener != null);
            positiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textRes, DialogListener listener) {
            return setPositiveButton(context.getText(textRes), listener);
        }

        public AlertDialogBuilder setPositiveButton(int textRes) {
            return setPositiveButton(context.getText(textRes), null);
        }

        public AlertDialogBuilder setPositiveButton(int textRes, DialogListener listener, int textColor) {
            // The colour is stored before the text and listener; a later call without a colour
            // leaves it in place.
            args.putInt(ARG_POSITIVE_COLOR, textColor);
            return setPositiveButton(textRes, listener);
        }

        public AlertDialogBuilder setPositiveButtonWithColor(int textRes, DialogListener listener, int textColor) {
            return setPositiveButton(textRes, listener, textColor);
        }

        public AlertDialogBuilder setPositiveButtonText(CharSequence text, DialogListener listener) {
            return setPositiveButton(text, listener);
        }

        public AlertDialogBuilder setPositiveButtonRes(int textRes, DialogListener listener) {
            return setPositiveButton(textRes, listener);
        }

        public AlertDialogBuilder setConfirmButton(int textRes, DialogListener listener) {
            return setPositiveButton(textRes, listener);
        }

        public AlertDialogBuilder setPositiveButtonForFragment(int textRes, DialogListener fragment) {
            return setPositiveButton(textRes, fragment);
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogListener listener) {
            args.putCharSequence(ARG_NEGATIVE, text);
            // As for the positive button, a null listener gives a button that only closes the
            // dialog.
            args.putBoolean(ARG_NEGATIVE_LISTENER, listener != null);
            negativeListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textRes, DialogListener listener) {
            return setNegativeButton(context.getText(textRes), listener);
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text) {
            return setNegativeButton(text, null);
        }

        public AlertDialogBuilder setNegativeButton(int textRes) {
            return setNegativeButton(context.getText(textRes), null);
        }

        public AlertDialogBuilder setNegativeButtonText(CharSequence text, DialogListener listener) {
            return setNegativeButton(text, listener);
        }

        public AlertDialogBuilder setNegativeButtonRes(int textRes, DialogListener listener) {
            return setNegativeButton(textRes, listener);
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            // Without this call the dialog stays cancelable.
            args.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        /**
         * Extra values kept in the dialog's arguments, for the listener to read back.
         */
        public AlertDialogBuilder setArguments(Bundle extras) {
            if (extras != null) {
                // Merged into the same bundle as the dialog's own values; the later write wins on
                // a shared key, and a null bundle changes nothing.
                args.putAll(extras);
            }
            return this;
        }

        public AlertDialogBuilder setExtras(Bundle extras) {
            return setArguments(extras);
        }

        public AlertDialogBuilder setData(Bundle extras) {
            return setArguments(extras);
        }

        public AlertDialogBuilder setDialogListener(DialogListener listener) {
            // Hears show events and stands in for either button listener that is missing.
            dialogListener = listener;
            return this;
        }

        public AlertDialogBuilder setListener(DialogListener listener) {
            return setDialogListener(listener);
        }

        public AlertDialogBuilder setDialogCallback(DialogListener listener) {
            return setDialogListener(listener);
        }

        public AlertDialogBuilder setShowListener(DialogListener listener) {
            return setDialogListener(listener);
        }

        public AlertDialogBuilder setViewProvider(DialogViewProvider provider) {
            // The flag is set even for a null provider, which makes the dialog ask its listener
            // chain for a view.
            args.putBoolean(ARG_VIEW_PROVIDER, true);
            viewProvider = provider;
            return this;
        }

        /**
         * Subclasses override this so the inherited build returns their own type.
         */
        protected CommonDialog newDialog() {
            return new CommonDialog();
        }

        public CommonDialog build() {
            CommonDialog dialog = newDialog();
            // The dialog gets its own copy of the arguments; listeners and provider are handed
            // over as plain fields, so they last only as long as this fragment instance.
            dialog.setArguments(new Bundle(args));
            dialog.positiveListener = positiveListener;
            dialog.negativeListener = negativeListener;
            dialog.dialogListener = dialogListener;
            dialog.viewProvider = viewProvider;
            return dialog;
        }

        public CommonDialog create() {
            // Same as build.
            return build();
        }
    }

    /**
     * The same builder under its other name.
     */
    public static class Builder extends AlertDialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
