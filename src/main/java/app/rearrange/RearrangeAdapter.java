/*
 * Adapts a draggable list of BinderPage items to a grid and sizes each cell by device type. It
 * keeps one SelectionTracker that every PageViewHolder it creates shares. The fragment drives it:
 * it switches selection mode, reads the selected count, clears selection after a drop and deletes
 * selected pages. Deletion edits the DragAdapter's backing list mData in place and then refreshes
 * the whole grid.
 */
package app.rearrange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import app.files.SelectionTracker;

import app.model.BinderPage;

import java.util.ArrayList;
import java.util.List;

class RearrangeAdapter extends com.wonshinhyo.dragrecyclerview.DragAdapter<BinderPage> {

    /**
     * Created once and handed to every holder, so holder taps and this adapter's bulk operations
     * see the same selection.
     */
    private SelectionTracker selection = new SelectionTracker();
    private final RearrangeListener listener;

    public RearrangeAdapter(Context context,
                            RearrangeListener listener,
                            List<BinderPage> pages) {
        super(context, pages);
        this.listener = listener;
    }

    /**
     * The first LayoutParams argument is the width, so MATCH_PARENT fills the column and the dp
     * value becomes the height. A cell is 240dp tall on tablets and 200dp otherwise. Example: a
     * phone at density 2.0 gets 400px.
     */
    private void applyItemLayout(Context ctx, View view) {
        float dstWidth;
        boolean isTablet = AndroidUtils.isTablet(ctx);
        if (isTablet) {
            dstWidth = 240/*dp*/* UIDeviceHelper.getScreenDensity(ctx);
        } else {
            dstWidth = 200/*dp*/* UIDeviceHelper.getScreenDensity(ctx);
        }
        int dstHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        GridLayoutManager.LayoutParams lp =
                new GridLayoutManager.LayoutParams(dstHeight, (int) dstWidth);
        view.setLayoutParams(lp);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The DragAdapter base binds first, then the holder gets its page and its position.
        super.onBindViewHolder(holder, position);

        PageViewHolder itemViewHolder = (PageViewHolder) holder;
        List<BinderPage> pages = super.mData;
        if (pages != null) {
            itemViewHolder.bind(pages.get(position), position);
        }
    }

    /**
     * Deselects each position the tracker reports. It does not notify the view, so callers refresh
     * it themselves, as the drop handler does.
     */
    public void clearSelection() {
        if (selection != null) {
            List<Integer> items = selection.getSelectedPositions();
            if (items != null) {
                for (int position : items) {
                    selection.setSelected(position, getItemId(position), false);
                }
            }
        }
    }

    public int getSelectedCount() {
        if (selection != null) {
            List<Integer> items = selection.getSelectedPositions();
            if (items != null) {
                return items.size();
            }
        }
        return 0;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mx_item_rearrange_pages, parent, false);
        applyItemLayout(parent.getContext(), view);
        return new PageViewHolder(view, selection, listener, null);
    }


    /**
     * Clears each selected position and collects its page before anything is removed, so positions
     * stay valid while they are read. removeAll then drops pages by equality, which also drops any
     * other entry equal to a selected page. A null tracker or list still triggers a refresh.
     */
    public void removeSelectedItems() {
        List<Integer> items;
        if (selection == null || super.mData == null) {
            notifyDataSetChanged();
            return;
        }

        items = selection.getSelectedPositions();
        if (items != null) {
            List<BinderPage> trash = new ArrayList<>();
            for (int position : items) {
                selection.setSelected(position, getItemId(position), false);
                trash.add(super.mData.get(position));
            }
            super.mData.removeAll(trash);
        }
        notifyDataSetChanged();
    }

    /**
     * Acts only when the mode actually changes. Leaving selection mode clears the selection first
     * so no marks remain, and the full refresh redraws every border.
     */
    public void setSelectionMode(boolean b) {
        if (selection != null) {
            boolean isInSelectionMode = selection.isSelectionEnabled();
            if (isInSelectionMode != b) {
                if (!b)
                    selection.clearSelection();
                selection.setSelectionEnabled(b);
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * Implemented by the fragment. onItemSelected fires for taps in selection mode and
     * onItemClicked fires otherwise.
     */
    public interface RearrangeListener {
        void onItemSelected(View view, int position, long id, boolean isSelected);
        void onItemClicked(View view, int position, long id);
    }
}
