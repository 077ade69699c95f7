/*
 * Keeps a contact list and a row of chips in lockstep: contact i is always the chip at child i,
 * because every add, removal and clear touches both at the same position. Contacts are matched by
 * identity or by an equal getItem, so a fresh ContactInfo for the same item counts as the one
 * already shown. Each change goes through onChanged, which shows the strip only while it is
 * non-empty, scrolls to the newest chip and notifies the listener. release empties the strip
 * without notifying anyone.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import app.feed.model.ContactInfo;
import app.invite.ContactListContract;

/**
 * The strip of added members above a contact picker: one chip per selected contact. addContact adds
 * a selected contact and takes an unselected one away; closing a chip takes the contact out of the
 * picker's selection too (ContactListContract.onContactRemoved). The listener hears every change.
 */
public class MXAddMemberLayout extends HorizontalScrollView {

    /** The strip's contacts changed. */
    public interface OnContactsListener {
        void onContactsChanged();
    }

    private final LinearLayout chips;
    private final List<ContactInfo> contacts = new ArrayList<>();
    private OnContactsListener listener;
    private ContactListContract controller;

    public MXAddMemberLayout(Context context) {
        this(context, null);
    }

    public MXAddMemberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(context);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        // 8 dp rounded to pixels, e.g. 24 px at density 3.
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        chips.setPadding(pad, 0, pad, 0);
        addView(chips, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Starts hidden because the list is empty; only onChanged shows it later.
        setVisibility(GONE);
    }

    public void setOnContactsListener(OnContactsListener listener) {
        this.listener = listener;
    }

    public void setContactListController(ContactListContract controller) {
        this.controller = controller;
    }

    /** The contacts in the strip, in the order they were added. */
    public List<ContactInfo> getContacts() {
        // Returns a copy, so a caller can't change the list without the chips following.
        return new ArrayList<>(contacts);
    }

    /**
     * A selected contact gets a chip (once); an unselected one loses its chip.
     */
    public void addContact(ContactInfo contact) {
        if (contact == null) {
            return;
        }
        int index = indexOf(contact);
        if (contact.isSelected()) {
            // Already shown (same object or same item): no duplicate chip and no change event.
            if (index >= 0) {
                return;
            }
            contacts.add(contact);
            chips.addView(createChip(contact));
        } else {
            if (index < 0) {
                return;
            }
            contacts.remove(index);
            chips.removeViewAt(index);
        }
        onChanged();
    }

    /** Drops the chips and the listeners (the screen is going away). */
    public void release() {
        contacts.clear();
        chips.removeAllViews();
        listener = null;
        controller = null;
    }

    private Chip createChip(final ContactInfo contact) {
        Chip chip = new Chip(getContext());
        String name = contact.getDisplayName();
        chip.setText(TextUtils.isEmpty(name) ? contact.getEmail() : name);
        chip.setCloseIconVisible(true);
        chip.setOnCloseIconClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up on each click rather than captured, because removing an
                // earlier chip shifts this one left.
                int index = indexOf(contact);
                if (index < 0) {
                    return;
                }
                contacts.remove(index);
                chips.removeViewAt(index);
                // This path starts from the chip, so it clears the contact's own selection and
                // tells the picker here; addContact with an unselected contact updates neither.
                contact.setSelected(false);
                if (controller != null) {
                    controller.onContactRemoved(contact);
                }
                onChanged();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = Math.round(4 * getResources().getDisplayMetrics().density);
        chip.setLayoutParams(lp);
        return chip;
    }

    private int indexOf(ContactInfo contact) {
        for (int i = 0; i < contacts.size(); i++) {
            ContactInfo c = contacts.get(i);
            // The stored contact's item is the receiver, so a stored contact whose item is null
            // matches only by identity.
            if (c == contact || (c.getItem() != null && c.getItem().equals(contact.getItem()))) {
                return i;
            }
        }
        return -1;
    }

    private void onChanged() {
        setVisibility(contacts.isEmpty() ? GONE : VISIBLE);
        if (!contacts.isEmpty()) {
            // Posted so the scroll runs after the new chip has been laid out and counts toward the
            // content width.
            post(new Runnable() {
                @Override
                public void run() {
                    fullScroll(FOCUS_RIGHT);
                }
            });
        }
        if (listener != null) {
            listener.onContactsChanged();
        }
    }
}
