/*
 * Single-choice list adapter for invitation channels that also collects a client address the
 * channel still lacks. setItems replaces the rows, and a row tap goes through choose, which
 * records the selection, rebinds every row and notifies the OnChannelClickListener. bind shows the
 * e-mail field on the selected row when the client has no e-mail and the row is one of the three
 * external types, and the phone field only for TYPE_WHATSAPP when no number is known. Typing
 * writes into the item and calls the OnChannelActionListener with a validity flag, while
 * updateItem redraws one row after the host sets its error.
 */
package com.belrazo.mepsdk.social;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The channels a client can be invited through (SelectChannelFragment): the app itself, LINE,
 * WeChat, WhatsApp. One row is chosen at a time; a chosen channel that still needs the client's
 * e-mail address or phone number shows a field for it, and each edit reports whether the
 * address is usable.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {

    /** The in-app channel. */
    public static final int TYPE_APP = 0;
    /**
     * Compared only for equality, in needsEmail and needsPhone.
     */
    public static final int TYPE_WECHAT = 10;
    public static final int TYPE_LINE = 20;
    public static final int TYPE_WHATSAPP = 30;

    /** A row of the list: one channel. */
    public static class ChannelItem {
        /** Drawable of the channel, -1 for the app's own icon. */
        public final int iconRes;
        /** Name of the channel, -1 for the app's name. */
        public final int titleRes;
        /** TYPE_APP, TYPE_WECHAT, TYPE_LINE or TYPE_WHATSAPP. */
        public final int type;
        /** Whether the client can be reached through it (else the row is greyed out). */
        public final boolean enabled;
        /**
         * Written by the holder's text watchers as the user types and applied to the inputs when a
         * holder is rebound; after a phone edit, phone holds either an E.164 string of a valid
         * number or null.
         */
        private String email;
        private String phone;
        /**
         * Set by the host; bind shows the message only when error is true and the message is not
         * empty, and any edit in a field clears error again.
         */
        private boolean error;
        private String errorMessage;

        public ChannelItem(int iconRes, int titleRes, int type, boolean enabled, String email, String phone) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.type = type;
            this.enabled = enabled;
            this.email = email;
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        /**
         * Null or empty text fails before the matcher runs; otherwise the text must match the
         * platform's e-mail pattern.
         */
        public boolean isEmailValid() {
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        /**
         * Only checks presence: the phone watcher stores null for anything it cannot parse or that
         * is not a valid number, so after an edit a non-empty phone passed that check.
         */
        public boolean isPhoneValid() {
            return !TextUtils.isEmpty(phone);
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /** A row was chosen. */
    public interface OnChannelClickListener {
        void onChannelClick(ChannelItem item);
    }

    /** The address typed into a chosen row changed; valid tells whether it can be used. */
    public interface OnChannelActionListener {
        void onPhoneChanged(ChannelItem item, PhoneNumber number, boolean valid);

        void onEmailChanged(ChannelItem item, String email, boolean valid);
    }

    private final FragmentManager fragmentManager;
    /**
     * These decide which fields appear: with hasEmail true no e-mail field is shown, and with
     * hasMobileNumber true no phone field is shown.
     */
    private final boolean hasEmail;
    private final boolean hasMobileNumber;
    private final List<ChannelItem> items = new ArrayList<>();
    private OnChannelClickListener channelListener;
    private OnChannelActionListener actionListener;
    /**
     * Compared by reference in bind and not cleared by setItems, so a selection survives new items
     * only if the same ChannelItem instance is passed again.
     */
    private ChannelItem selected;
    /**
     * While true, choose ignores taps and bind disables both inputs.
     */
    private boolean locked;

    /**
     * @param hasEmail        the client has an e-mail address (no field is asked for it)
     * @param hasMobileNumber the client has a phone number (no field is asked for it)
     */
    public ChannelAdapter(FragmentManager fragmentManager, boolean hasEmail, boolean hasMobileNumber) {
        this.fragmentManager = fragmentManager;
        this.hasEmail = hasEmail;
        this.hasMobileNumber = hasMobileNumber;
    }

    public void setChannelListener(OnChannelClickListener listener) {
        this.channelListener = listener;
    }

    public void setActionListener(OnChannelActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Copies the references into the adapter's own list, so later adds or removes on the caller's
     * list do not reach it; null leaves the list empty.
     */
    public void setItems(List<ChannelItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** True while the invitation is being sent: the rows and fields take no input. */
    public void setEditable(boolean locked) {
        // Passing true blocks input and passing false restores it; every row is rebound so the
        // change shows at once.
        this.locked = locked;
        notifyDataSetChanged();
    }

    /** Shows the item's new state (its error). */
    public void updateItem(ChannelItem item) {
        // ChannelItem does not override equals, so indexOf finds only the exact instance; an
        // unknown item is ignored.
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_channel, parent, false);
        return new ChannelHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
        holder.bind(items.get(position));
    }

    private boolean needsEmail(ChannelItem item) {
        // Example: hasEmail false and TYPE_LINE gives true; TYPE_APP never asks for an e-mail.
        return !hasEmail && (item.type == TYPE_WECHAT || item.type == TYPE_LINE || item.type == TYPE_WHATSAPP);
    }

    private boolean needsPhone(ChannelItem item) {
        // Only TYPE_WHATSAPP asks for a phone; when the client has neither address, both fields
        // show on that row.
        return !hasMobileNumber && item.type == TYPE_WHATSAPP;
    }

    private void choose(ChannelItem item) {
        // Taps on disabled rows or while locked are dropped: the selection stays and the listener
        // is not called.
        if (locked || !item.enabled) {
            return;
        }
        selected = item;
        // The whole list is rebound because the previous selection's position is not tracked; this
        // unchecks the old row and hides its fields.
        notifyDataSetChanged();
        if (channelListener != null) {
            channelListener.onChannelClick(item);
        }
    }

    /**
     * Inner class, so it can read selected, locked and the listeners and call choose.
     */
    final class ChannelHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final RadioButton choice;
        private final EditText emailInput;
        private final EditText phoneInput;
        private final TextView errorText;
        /**
         * The click and text listeners are set once in the constructor and read this field, so
         * they act on whatever item the row shows now.
         */
        private ChannelItem item;

        ChannelHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_channel_icon);
            name = view.findViewById(R.id.tv_channel_name);
            choice = view.findViewById(R.id.rb_channel);
            emailInput = view.findViewById(R.id.et_channel_email);
            phoneInput = view.findViewById(R.id.et_channel_phone);
            errorText = view.findViewById(R.id.tv_channel_error);
            view.findViewById(R.id.layout_channel_row).setOnClickListener(v -> {
                if (item != null) {
                    choose(item);
                }
            });
            emailInput.addTextChangedListener(new AfterTextChanged() {
                @Override
                public void afterTextChanged(Editable s) {
                    // The focus check skips changes made by setText in bind, so rebinding does not
                    // rewrite the item or fire the listener; only typing in a focused field
                    // counts.
                    if (item == null || !emailInput.isFocused()) {
                        return;
                    }
                    // Trimmed text is stored even when it is not a valid address.
                    item.email = s.toString().trim();
                    // Any edit clears the earlier error flag; the error text stays until the row
                    // is next bound.
                    item.error = false;
                    if (actionListener != null) {
                        actionListener.onEmailChanged(item, item.email, item.isEmailValid());
                    }
                }
            });
            phoneInput.addTextChangedListener(new AfterTextChanged() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (item == null || !phoneInput.isFocused()) {
                        return;
                    }
                    String text = s.toString().trim();
                    PhoneNumber number = null;
                    boolean valid = false;
                    try {
                        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                        // A number typed without a leading + is read in the device locale's
                        // region; a number with + and a country code needs no region.
                        number = util.parse(text, Locale.getDefault().getCountry());
                        valid = util.isValidNumber(number);
                    } catch (NumberParseException e) {
                        // not a phone number (yet)
                    }
                    // Only a valid number is stored, in E.164 form (+, country code and digits, no
                    // spaces); partial or invalid input sets phone to null, and the listener still
                    // gets the parsed number whenever parsing succeeded.
                    item.phone = valid ? PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
                    item.error = false;
                    if (actionListener != null) {
                        actionListener.onPhoneChanged(item, number, valid);
                    }
                }
            });
        }

        void bind(ChannelItem item) {
            // Reference comparison: setText runs only when the holder shows a different item, so
            // rebinding the same row after notifyDataSetChanged keeps the text being typed and its
            // cursor.
            boolean rebound = this.item != item;
            this.item = item;
            if (rebound) {
                emailInput.setText(item.email);
                phoneInput.setText(item.phone);
            }
            Context context = itemView.getContext();
            boolean isSelected = item == selected;
            name.setText(item.titleRes == -1 ? context.getString(R.string.app_name) : context.getString(item.titleRes));
            // For the app row, the first letter of app_name, upper-cased in the root locale, is
            // passed as initials together with the enabled flag; other rows pass null initials.
            String initials = item.iconRes == -1 ? context.getString(R.string.app_name).substring(0, 1).toUpperCase(Locale.ROOT) : null;
            // Glide is given the application context, so the load follows the application's
            // lifecycle rather than the hosting screen's.
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(item.iconRes == -1 ? R.drawable.belrazo_logo_white : item.iconRes)
                    .transform(new CircleAvatarTransformation(item.enabled, initials, context))
                    .into(icon);
            choice.setChecked(isSelected);
            // Disabled channels stay visible at 40% opacity, and choose rejects their taps.
            itemView.setAlpha(item.enabled ? 1f : 0.4f);
            // Fields show only on the selected row, so at most one row asks for input at a time.
            emailInput.setVisibility(isSelected && needsEmail(item) ? View.VISIBLE : View.GONE);
            phoneInput.setVisibility(isSelected && needsPhone(item) ? View.VISIBLE : View.GONE);
            emailInput.setEnabled(!locked);
            phoneInput.setEnabled(!locked);
            // Example: error true with a null or empty message hides the error text.
            if (item.error && !TextUtils.isEmpty(item.errorMessage)) {
                errorText.setText(item.errorMessage);
                errorText.setVisibility(View.VISIBLE);
            } else {
                errorText.setVisibility(View.GONE);
            }
        }
    }

    private abstract static class AfterTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
