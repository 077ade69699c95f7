/*
 * Hosts the web note editor in a fragment stack and handles back presses. Orientation is locked
 * while the editor saves. The editor then finishes at once if it is clean, or only after the user
 * confirms discarding if it is still dirty. Every path, including cancelling the dialog, ends by
 * unlocking orientation.
 */
package com.belrazo.binder.ui.webnote;

import android.content.DialogInterface;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

public class WebNoteActivity extends MXStackActivity {
    private static final String TAG = "WebNoteActivity";

    private void onDiscardCancelled(DialogInterface dialogInterface, int i) {
        AndroidUtils.lockOrientation(false, this);
    }

    private void onDiscardConfirmed(WebNoteEditorFragment webNoteEditorFragment, DialogInterface dialogInterface, int i) {
        AndroidUtils.lockOrientation(false, this);
        webNoteEditorFragment.finishEditing();
    }

    protected boolean isFragmentStackEnabled() {
        return true;
    }

    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void handleBackPressed() {
        // Orientation stays locked from here until whichever path below unlocks it.
        AndroidUtils.lockOrientation(true, this);
        WebNoteEditorFragment webNoteEditorFragment = (WebNoteEditorFragment) findFragmentByTag("fragment_tag_primary");
        if (webNoteEditorFragment != null) {
            // saveAndWait runs before dirty is read, so the check sees the editor's state after
            // the save attempt.
            webNoteEditorFragment.saveAndWait();
            if (!webNoteEditorFragment.dirty) {
                webNoteEditorFragment.finishEditing();
            } else {
                Log.d(TAG, "The editor is dirty.");
                new AlertDialogBuilder(this).setMessage(R.string.discard_changes_confirm)
                        .setPositiveButton(R.string.Yes, (dialogInterface, i) -> onDiscardConfirmed(webNoteEditorFragment, dialogInterface, i))
                        .setNegativeButton(R.string.Cancel, (dialogInterface, i) -> onDiscardCancelled(dialogInterface, i))
                        .setOnCancelListener(dialogInterface -> AndroidUtils.lockOrientation(false, this)).show();
                // Returning here leaves orientation locked until a dialog button or cancellation
                // unlocks it.
                return;
            }
        }
        // Reached when no editor fragment is tagged "fragment_tag_primary", or after a clean
        // editor has finished.
        AndroidUtils.lockOrientation(false, this);
    }
}
