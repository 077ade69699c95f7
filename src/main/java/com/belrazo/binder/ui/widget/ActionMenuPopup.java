/*
 * Copies the given items when built, then makes a new ListPopupWindow on each show() over that
 * copy, 240 dp wide and modal. The adapter fills each two-line row itself, and the click listener
 * closes the popup before handing the tapped item to the callback.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A popup list of menu items under an anchor view: each row shows the item's title, and its
 * subtitle below when there is one. A tap hands the item on and closes the popup.
 */
public class ActionMenuPopup {
    private final Context context;
    private final View anchor;
    private final List<MenuItem2> items;
    private final Function1<MenuItem2, Unit> onItemClick;

    public ActionMenuPopup(Context context, View anchor, List<MenuItem2> items, Function1<MenuItem2, Unit> onItemClick) {
        this.context = context;
        this.anchor = anchor;
        // The list is copied, so later changes to the caller's list do not reach the popup; a null
        // list becomes empty, and show() then does nothing.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<MenuItem2>();
        this.onItemClick = onItemClick;
    }

    public void show() {
        if (items.isEmpty() || anchor == null) {
            return;
        }
        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAnchorView(anchor);
        popup.setModal(true);
        // 240 dp in pixels; at density 2.0 the popup is 480 px wide.
        popup.setContentWidth(Math.round(240 * context.getResources().getDisplayMetrics().density));
        popup.setAdapter(new ArrayAdapter<MenuItem2>(context, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused as the list scrolls, and a reused row keeps its old subtitle
                // text and visibility, so both are set on every bind.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                MenuItem2 item = getItem(position);
                TextView title = row.findViewById(android.R.id.text1);
                TextView subtitle = row.findViewById(android.R.id.text2);
                title.setText(item.getTitle());
                boolean hasSubtitle = !TextUtils.isEmpty(item.getSubtitle());
                subtitle.setText(hasSubtitle ? item.getSubtitle() : "");
                subtitle.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
                return row;
            }
        });
        // ArrayAdapter keeps the list it is given, so position indexes the same copied list the
        // rows were built from; the popup is dismissed before the callback runs.
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            if (onItemClick != null) {
                onItemClick.invoke(items.get(position));
            }
        });
        popup.show();
    }
}
