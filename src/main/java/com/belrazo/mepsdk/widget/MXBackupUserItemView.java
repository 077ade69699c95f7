/*
 * Builds a horizontal row in code: a 40 dp avatar, a stretching column with the name over the
 * e-mail, then two borderless buttons that start hidden. setUser fills the texts and the avatar
 * and sets only the Remove button; the Add button follows setAddButtonOnClickListener alone. The
 * two buttons are therefore set independently, and both may show. bindUser is the same call under
 * another name.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.google.android.material.button.MaterialButton;

import app.model.User;
import theme.ThemeColors;

/**
 * One row for a backup user (the person who stands in while someone is out of office): avatar,
 * name and e-mail, with a Remove button when the row is editable, or an Add button once an add
 * listener is set.
 */
public class MXBackupUserItemView extends LinearLayout {

    private final MXAvatarImageView avatarView;
    private final TextView nameView;
    private final TextView emailView;
    private final MaterialButton removeButton;
    private final MaterialButton addButton;

    public MXBackupUserItemView(Context context) {
        this(context, null);
    }

    public MXBackupUserItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);

        avatarView = new MXAvatarImageView(context);
        addView(avatarView, new LayoutParams(dp(40), dp(40)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(dp(12), 0, dp(8), 0);
        nameView = new TextView(context);
        nameView.setTextColor(ThemeColors.getColor(context, R.attr.colorOnSurface, 0xFF212121));
        // A single line with an ellipsis at the end keeps a long name or address from pushing the
        // buttons off the row.
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        emailView = new TextView(context);
        emailView.setTextColor(ThemeColors.getColor(context, R.attr.colorOnSurfaceVariant, 0xFF616161));
        emailView.setSingleLine();
        emailView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(nameView);
        texts.addView(emailView);
        // Width 0 with weight 1: the text column takes whatever the avatar and the visible buttons
        // leave.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        removeButton = new MaterialButton(context, null, com.google.android.material.R.attr.borderlessButtonStyle);
        removeButton.setText(R.string.Remove);
        removeButton.setVisibility(GONE);
        addView(removeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addButton = new MaterialButton(context, null, com.google.android.material.R.attr.borderlessButtonStyle);
        addButton.setText(R.string.Add);
        addButton.setVisibility(GONE);
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the user; {@code editable} shows the Remove button. */
    public void setUser(User user, boolean editable) {
        // A null user clears both texts, hides the e-mail line and passes a null picture to the
        // avatar instead of failing.
        String name = user == null ? null : user.getDisplayName();
        String email = user == null ? null : user.getEmail();
        nameView.setText(name);
        emailView.setText(email);
        // Hidden when empty, so the name alone sits centred in the row.
        emailView.setVisibility(TextUtils.isEmpty(email) ? GONE : VISIBLE);
        avatarView.setAvatar(user == null ? null : user.getPicture(), name);
        // Only the Remove button's visibility is touched here; an Add button shown earlier stays
        // as it is.
        removeButton.setVisibility(editable ? VISIBLE : GONE);
    }

    public void bindUser(User user, boolean editable) {
        setUser(user, editable);
    }

    public void setRemoveButtonOnClickListener(OnClickListener listener) {
        removeButton.setOnClickListener(listener);
    }

    /** The Add button shows while it has a listener. */
    public void setAddButtonOnClickListener(OnClickListener listener) {
        addButton.setOnClickListener(listener);
        // Passing null both clears the click listener and hides the button.
        addButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates; e.g. at density 2.75, 40 dp is 110 px and 8 dp is
        // 22 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
