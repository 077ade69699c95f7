/*
 * RecyclerView that builds an AdapterContextMenuInfo for the child a context menu is requested
 * from, so menu handlers receive that view, its position and its item id.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

public class ContextMenuRecyclerView extends RecyclerView {
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        Object tag = originalView.getTag(R.id.tag_key_1);
        // Only children tagged "item_view" under tag_key_1 open a menu, and their tag_key_2 must
        // hold an Integer position. For any other child the stored info is cleared and the request
        // is reported as not handled.
        if (tag instanceof String && TextUtils.equals("item_view", (String) tag)) {
            final int position = (int) originalView.getTag(R.id.tag_key_2);
            final long id = getChildItemId(originalView);
            contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, id);
            return super.showContextMenuForChild(originalView);
        } else {
            contextMenuInfo = null;
            return false;
        }
    }
}
