// Stand-in for the app's fork of the ActionSheet library (com.baoyz.actionsheet; the fork that
// takes QuickAction items has no artifact): a sheet at the bottom of the screen with one button
// per item and a cancel button. A tap on an item hands its action id to the listener.
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.londatiga.android.ActionItem;

import java.util.ArrayList;
import java.util.List;

public class ActionSheet extends DialogFragment {

    private static final String ARG_IDS = "action_ids";
    private static final String ARG_TITLES = "action_titles";
    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_ontouchoutside";

    private ActionSheetListener mListener;
    private boolean mDismissedByItem;

    public interface ActionSheetListener {
        /** The item with this action id was tapped. */
        void onOtherButtonClick(ActionSheet actionSheet, int actionId);

        /** The sheet went away: cancelled by the user (cancel button, back, outside) or after an item. */
        void onDismiss(ActionSheet actionSheet, boolean isCancel);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Context context = requireContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(8 * density);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(Color.WHITE);

        int[] ids = args.getIntArray(ARG_IDS);
        int[] titles = args.getIntArray(ARG_TITLES);
        for (int i = 0; ids != null && i < ids.length; i++) {
            final int actionId = ids[i];
            Button item = new Button(context);
            item.setText(titles[i]);
            item.setOnClickListener(v -> {
                mDismissedByItem = true;
                dismiss();
                if (mListener != null) {
                    mListener.onOtherButtonClick(this, actionId);
                }
            });
            panel.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Button cancel = new Button(context);
        cancel.setText(args.getString(ARG_CANCEL_TITLE, context.getString(android.R.string.cancel)));
        cancel.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        panel.addView(cancel, lp);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(this, !mDismissedByItem);
        }
    }

    public static class Builder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private String mCancelButtonTitle;
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;
        private List<ActionItem> mItems = new ArrayList<>();
        private String mTag = "actionSheet";

        Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setItems(List<ActionItem> items) {
            mItems = items;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public ActionSheet show() {
            int[] ids = new int[mItems.size()];
            int[] titles = new int[mItems.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mItems.get(i).getActionId();
                titles[i] = mItems.get(i).getTitle();
            }
            Bundle args = new Bundle();
            args.putIntArray(ARG_IDS, ids);
            args.putIntArray(ARG_TITLES, titles);
            args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle != null ? mCancelButtonTitle
                    : mContext.getString(android.R.string.cancel));
            args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
            ActionSheet sheet = new ActionSheet();
            sheet.setArguments(args);
            sheet.mListener = mListener;
            sheet.show(mFragmentManager, mTag);
            return sheet;
        }
    }
}
