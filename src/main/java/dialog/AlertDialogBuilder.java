/*
 * Extends the Material alert builder. Each inherited setter is overridden to return this type, so
 * a chain can mix inherited and added calls without casts. On top of those come forwarding aliases
 * and button shortcuts. A positive-button colour is kept in a field and applied by create through
 * a show listener. The nested Builder is a separate subclass of the CommonDialog builder.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.ui.common.CommonDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's alert dialog builder: Material's, with its setters returning this type, the short
 * forms the screens use (title/message by id or text, buttons with no listener, a coloured positive
 * button) and showDialog()/display() to create and show the dialog at once. {@link Builder} builds
 * the fragment-kept CommonDialog instead.
 */
public class AlertDialogBuilder extends MaterialAlertDialogBuilder {

    /**
     * Zero means no colour: create hooks the show listener only when this value is non-zero. The
     * value stays set for every later create on the same builder.
     */
    private int positiveColor;

    public AlertDialogBuilder(@NonNull Context context) {
        super(context);
    }

    /**
     * The theme id is handed to the Material builder, which applies it on top of the context's
     * theme.
     */
    public AlertDialogBuilder(@NonNull Context context, int overrideThemeResId) {
        super(context, overrideThemeResId);
    }

    /**
     * Each override calls the parent setter for its effect and returns this typed as
     * AlertDialogBuilder. Without these overrides, a chain would drop to the parent's type and
     * lose the methods added below.
     */
    @NonNull
    @Override
    public AlertDialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setCustomTitle(View customTitleView) {
        // A custom title view takes the place of the title text and icon.
        super.setCustomTitle(customTitleView);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setIcon(int iconId) {
        super.setIcon(iconId);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setIcon(Drawable icon) {
        super.setIcon(icon);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    /**
     * False stops the back key and outside taps from cancelling the dialog, so those no longer
     * reach the cancel listener.
     */
    @NonNull
    @Override
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    /**
     * Called on every dismissal, whether by a button, by cancelling or by code.
     */
    @NonNull
    @Override
    public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        return this;
    }

    /**
     * itemsId is an array resource; the listener gets the tapped index, and tapping an item closes
     * the dialog.
     */
    @NonNull
    @Override
    public AlertDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
        super.setItems(itemsId, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        super.setItems(items, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }

    /**
     * checkedItem -1 starts the list with nothing selected.
     */
    @NonNull
    @Override
    public AlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(itemsId, checkedItem, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    /**
     * labelColumn names the cursor column whose text each row shows.
     */
    @NonNull
    @Override
    public AlertDialogBuilder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(cursor, checkedItem, labelColumn, listener);
        return this;
    }

    /**
     * checkedItems gives each item's starting state in order and may be null, which leaves every
     * item unchecked.
     */
    @NonNull
    @Override
    public AlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        super.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }

    /**
     * The layout is inflated when the dialog is created, not at this call.
     */
    @NonNull
    @Override
    public AlertDialogBuilder setView(int layoutResId) {
        super.setView(layoutResId);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    /**
     * This and the other title, message and cancelable aliases down to setCancelableFlag only
     * forward to the overridden setters, so they behave the same and keep the chain's type.
     */
    public AlertDialogBuilder title(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder title(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder withTitle(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder withTitle(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder setTitleRes(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder setTitleResource(int titleId) {
        return setTitle(titleId);
    }

    /**
     * Message aliases, by resource id or by text.
     */
    public AlertDialogBuilder message(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder message(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder withMessage(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder withMessage(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder setMessageRes(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder setMessageResource(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder setMessageText(CharSequence message) {
        return setMessage(message);
    }

    /**
     * Cancelable aliases.
     */
    public AlertDialogBuilder cancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder setCancelableFlag(boolean cancelable) {
        return setCancelable(cancelable);
    }

    /**
     * A button that only closes the dialog.
     */
    public AlertDialogBuilder setPositiveButton(int textId) {
        return setPositiveButton(textId, null);
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text) {
        return setPositiveButton(text, null);
    }

    public AlertDialogBuilder setNegativeButton(int textId) {
        return setNegativeButton(textId, null);
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text) {
        return setNegativeButton(text, null);
    }

    /**
     * The same as setPositiveButton with text and listener; setNegativeButtonText mirrors it for
     * the negative button.
     */
    public AlertDialogBuilder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public AlertDialogBuilder setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        return setNegativeButton(text, listener);
    }

    /**
     * A positive button drawn in the given colour (e.g. red for a destructive action).
     */
    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener, int textColor) {
        // The colour stays in the field until create. Calling a two-argument setPositiveButton
        // later changes the text and listener but keeps the stored colour.
        positiveColor = textColor;
        return setPositiveButton(textId, listener);
    }

    /**
     * Alias of the three-argument setPositiveButton.
     */
    public AlertDialogBuilder setPositiveButtonWithColor(int textId, DialogInterface.OnClickListener listener, int textColor) {
        return setPositiveButton(textId, listener, textColor);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        // The colour is applied when the dialog is shown, because the positive button is looked up
        // only then.
        AlertDialog dialog = super.create();
        if (positiveColor != 0) {
            // Copied into a local so the listener uses the colour as it was at create time.
            final int color = positiveColor;
            // A caller that later sets its own OnShowListener on this dialog replaces this one,
            // and the colour is then not applied.
            dialog.setOnShowListener(d -> {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Null when no positive button was set.
                if (button != null) {
                    button.setTextColor(color);
                }
            });
        }
        return dialog;
    }

    /**
     * Alias of create.
     */
    public AlertDialog build() {
        return create();
    }

    /**
     * Creates and shows the dialog.
     */
    public AlertDialog showDialog() {
        // Show runs straight after create, so the colour listener is already attached when the
        // show event fires.
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }

    /**
     * Alias of showDialog.
     */
    public AlertDialog display() {
        return showDialog();
    }

    /**
     * Builds the fragment-kept {@link CommonDialog}, shown through the host's showDialog*.
     */
    public static class Builder extends CommonDialog.AlertDialogBuilder {
        /**
         * Passes the context on unchanged.
         */
        public Builder(Context context) {
            super(context);
        }
    }
}
