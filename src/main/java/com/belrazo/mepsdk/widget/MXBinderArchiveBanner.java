/*
 * Shows a fixed message with an Archive button. Each tap builds a new dialog from the flag and
 * listeners set at that moment. The owner flag adds a message and a third, neutral choice; without
 * it the dialog has only Archive and Cancel. Nothing about the answer is stored: the chosen
 * DialogInterface listener is called and the dialog closes.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * The chat's banner that offers to archive the workspace. Its Archive button asks how: only for
 * me, or (when the owner may) for all internal users; the answer goes to the listeners given
 * to {@link #setActionListeners}.
 */
public class MXBinderArchiveBanner extends LinearLayout {

    private final TextView messageView;
    /**
     * False unless setArchiveForAllMembers is called, so by default only the two-button dialog
     * appears.
     */
    private boolean archiveForAllMembers;
    private DialogInterface.OnClickListener noListener;
    private DialogInterface.OnClickListener yesListener;
    private DialogInterface.OnClickListener allListener;

    public MXBinderArchiveBanner(Context context) {
        this(context, null);
    }

    public MXBinderArchiveBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding / 2, padding / 2);
        setBackgroundColor(ThemeColors.getColor(context, R.attr.colorSurfaceVariant, 0xFFE8EAF6));

        messageView = new TextView(context);
        messageView.setText(R.string.archive_banner_message);
        messageView.setTextColor(ThemeColors.getColor(context, R.attr.colorOnSurfaceVariant, 0xFF37474F));
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        MaterialButton archiveButton = new MaterialButton(context, null, com.google.android.material.R.attr.borderlessButtonStyle);
        archiveButton.setText(R.string.Archive);
        addView(archiveButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The fields are read on click, so listeners set after construction still take effect.
        archiveButton.setOnClickListener(v -> askArchiveRange());
    }

    /** Whether "archive for all internal users" is offered. */
    public void setArchiveForAllMembers(boolean archiveForAllMembers) {
        this.archiveForAllMembers = archiveForAllMembers;
    }

    /** The answers: not now, archive for me, archive for all internal users. */
    public void setActionListeners(DialogInterface.OnClickListener no, DialogInterface.OnClickListener yes,
                                   DialogInterface.OnClickListener all) {
        this.noListener = no;
        this.yesListener = yes;
        // Any of these may be null; the dialog still shows that button, which then only closes the
        // dialog.
        this.allListener = all;
    }

    private void askArchiveRange() {
        // Positive maps to yes (archive for me) and negative to no; the title reuses the Archive
        // label.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.Archive)
                .setPositiveButton(R.string.Archive, yesListener)
                .setNegativeButton(R.string.Cancel, noListener);
        // Without the flag the dialog has no message, only the title and two buttons, and
        // allListener is never called.
        if (archiveForAllMembers) {
            builder.setMessage(R.string.As_the_workspace_owner_please_select_the_archive_range)
                    .setNeutralButton(R.string.archive_for_all_internal_users, allListener);
        }
        builder.show();
    }
}
