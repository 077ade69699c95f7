/*
 * Adapts CommonDialog to listeners written against this class: each overridden hook first looks
 * for this class's interfaces on the resolved listener and falls back to CommonDialog's handling
 * when none match. Listener lookup is CommonDialog's own, so builder-set listeners come first and
 * the parent fragment or activity is used otherwise. Only the view, show and positive hooks are
 * redirected; a negative click still reaches a CommonDialog.DialogListener only.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.View;

/**
 * The CommonDialog under the name the BaseFragment screens use: the same dialog, with listener
 * interfaces typed to AlertDialogFragment. A listener that implements these hears the events in
 * this form; one that only implements CommonDialog's hears them as CommonDialog events.
 */
public class AlertDialogFragment extends CommonDialog {

    public static final int DIALOG_TYPE_ALERT = 0;
    public static final int DIALOG_TYPE_CONFIRM = 1;
    public static final int DIALOG_TYPE_LIST = 2;
    public static final int DIALOG_TYPE_CUSTOMIZE_VIEW = 3;

    public interface DialogListener {
        void onDialogShow(AlertDialogFragment dialog);

        void onDialogDismissed(AlertDialogFragment dialog);

        View getDialogView(AlertDialogFragment dialog);
    }

    public interface ViewProvider {
        View getDialogView(AlertDialogFragment dialog);
    }

    /**
     * Hears the positive button apart from the dismissal that follows it.
     */
    public interface ButtonClickListener {
        void onPositiveButtonClick(AlertDialogFragment dialog);

        void onDialogShow(AlertDialogFragment dialog);

        void onDialogDismissed(AlertDialogFragment dialog);
    }

    @Override
    protected View requestDialogView() {
        // A ViewProvider wins over a DialogListener when one object implements both; an object
        // matching neither goes to CommonDialog's own DialogViewProvider check.
        Object provider = resolveViewProvider();
        if (provider instanceof ViewProvider) {
            return ((ViewProvider) provider).getDialogView(this);
        }
        if (provider instanceof DialogListener) {
            return ((DialogListener) provider).getDialogView(this);
        }
        return super.requestDialogView();
    }

    @Override
    protected void reportShow() {
        Object listener = resolveShowListener();
        // DialogListener is tried before ButtonClickListener, so an object implementing both hears
        // onDialogShow once, through DialogListener.
        if (listener instanceof DialogListener) {
            ((DialogListener) listener).onDialogShow(this);
        } else if (listener instanceof ButtonClickListener) {
            ((ButtonClickListener) listener).onDialogShow(this);
        } else {
            super.reportShow();
        }
    }

    @Override
    protected void reportPositive() {
        Object listener = resolvePositiveListener();
        // A ButtonClickListener hears the click and then the dismissal; a DialogListener of this
        // class hears only the dismissal and gets no onDialogResult, which exists only on
        // CommonDialog's interface.
        if (listener instanceof ButtonClickListener) {
            ((ButtonClickListener) listener).onPositiveButtonClick(this);
            ((ButtonClickListener) listener).onDialogDismissed(this);
        } else if (listener instanceof DialogListener) {
            ((DialogListener) listener).onDialogDismissed(this);
        } else {
            super.reportPositive();
        }
    }

    /**
     * Builds an AlertDialogFragment.
     */
    public static class AlertDialogBuilder extends CommonDialog.AlertDialogBuilder {
        public AlertDialogBuilder(Context context) {
            super(context);
        }

        @Override
        protected CommonDialog newDialog() {
            // Makes the inherited build create this class, which is why build can cast its result.
            return new AlertDialogFragment();
        }

        @Override
        public AlertDialogFragment build() {
            return (AlertDialogFragment) super.build();
        }

        @Override
        public AlertDialogFragment create() {
            // Same as build.
            return build();
        }
    }

    public static class Builder extends AlertDialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
