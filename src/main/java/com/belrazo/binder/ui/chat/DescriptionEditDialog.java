package com.belrazo.binder.ui.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrazo.mepsdk.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Edits the description the chat header shows (the workspace description): a text field prefilled
 * with the current text; Save hands the new text to the listener.
 */
public class DescriptionEditDialog extends DialogFragment {
    private static final String ARG_TEXT = "text";

    /** Told the edited description when the user saves. */
    public interface OnDescriptionChangedListener {
        void onDescriptionChanged(String description);
    }

    private OnDescriptionChangedListener listener;

    public static DescriptionEditDialog newInstance(String text) {
        DescriptionEditDialog dialog = new DescriptionEditDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        dialog.setArguments(args);
        return dialog;
    }

    /** The listener is not kept across recreation: the owner sets it again (ChatFragment.onActivityCreated). */
    public void setListener(OnDescriptionChangedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final EditText input = new EditText(requireContext());
        input.setId(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        String text = getArguments() != null ? getArguments().getString(ARG_TEXT) : null;
        if (savedInstanceState == null && text != null) {
            input.setText(text);
            input.setSelection(text.length());
        }
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Edit)
                .setView(input)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Save, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDescriptionChanged(input.getText().toString().trim());
                    }
                })
                .create();
    }
}
