/*
 * Lets a RecyclerView show a floating context menu that knows which adapter item was long-pressed.
 * showContextMenuForChild records the item's position and id, and getContextMenuInfo hands that
 * record to the menu framework so item-selection handlers can read it back from the menu item.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {
    private ItemContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildAdapterPosition(originalView);
        // getChildAdapterPosition returns a negative value when the view has no adapter position,
        // so no menu is shown and false is returned.
        if (longPressPosition >= 0) {
            final long longPressId = getAdapter().getItemId(longPressPosition);
            contextMenuInfo = new ItemContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    public static class ItemContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public ItemContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }

        public final int position;
        public final long id;
    }
}
