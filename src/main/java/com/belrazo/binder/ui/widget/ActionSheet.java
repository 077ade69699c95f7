/*
 * show() builds a new BottomSheetDialog each time from three rows made by row(): the two file
 * choices and Cancel. Every row dismisses the dialog and then runs its action. The choice rows
 * read the listener when tapped, so setListener may come before or after show(). Cancel has no
 * action, so no listener method runs for it.
 */
package com.belrazo.binder.ui.widget;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet that asks which PDF of a completed signature file to take: the signed file
 * alone or the signed file with its certificate of completion (a file that has both).
 */
public class ActionSheet {

    /** The choice made; nothing is called when the sheet is cancelled. */
    public interface Listener {
        void onPlainFileSelected();

        void onSignedFileSelected();
    }

    /** The same choice under first/second option names. */
    public interface OnOptionSelectedListener extends Listener {
        void onFirstOption();

        void onSecondOption();

        /**
         * Implementers of OnOptionSelectedListener give only the two option methods; these
         * defaults route the first row to onFirstOption and the second to onSecondOption.
         */
        @Override
        default void onPlainFileSelected() {
            onFirstOption();
        }

        @Override
        default void onSignedFileSelected() {
            onSecondOption();
        }
    }

    private final Activity activity;
    private Listener listener;

    public ActionSheet(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        // A missing or finishing activity gets no sheet, and no listener call follows.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(row(dialog, R.string.Signed_File, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlainFileSelected();
                }
            }
        }));
        content.addView(row(dialog, R.string.Signed_File_with_Certificate, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSignedFileSelected();
                }
            }
        }));
        content.addView(row(dialog, R.string.Cancel, null));
        dialog.setContentView(content);
        dialog.show();
    }

    private TextView row(final BottomSheetDialog dialog, int textRes, final Runnable action) {
        TextView view = new TextView(activity);
        // 16 dp of padding on every side, in pixels; at density 2.0 that is 32 px.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setText(textRes);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss comes first for every row, including Cancel, whose action is null.
                dialog.dismiss();
                if (action != null) {
                    action.run();
                }
            }
        });
        return view;
    }
}
