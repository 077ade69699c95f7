/*
 * Reports the long-pressed child's adapter position and item id as an AdapterContextMenuInfo.
 * Context menu handlers registered on this list can then tell which item was pressed.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

public class MXRecyclerView extends RecyclerView {
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public MXRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        if (originalView.getLayoutParams() instanceof LayoutParams) {
            int position = getChildAdapterPosition(originalView);
            long id = getChildItemId(originalView);
            // The info is stored before calling super because the menu is built during super's
            // call and reads it back through getContextMenuInfo. A child without RecyclerView
            // params leaves the previous info in place. Position and id come back as
            // RecyclerView's no-position or no-id values when the child has none.
            contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, id);
        }
        return super.showContextMenuForChild(originalView);
    }
}
