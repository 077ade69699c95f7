/*
 * Shows one page as a grid cell, with its thumbnail, its 1-based page number and a border that
 * marks selection. Taps become either selection toggles or plain clicks. The adapter passes one
 * shared SelectionTracker into every holder. bind reads selection by position, and onClick lets
 * the tracker's tapSelection decide which branch runs. Taps are ignored until bind has set a page.
 */
package app.rearrange;

import app.core2.ApplicationDelegate;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import app.files.SelectionTracker;

import app.model.BinderPage;

import app.image.ImageLoader;

public class PageViewHolder extends app.files.SelectableViewHolder implements View.OnClickListener {

    /**
     * Same tracker instance the adapter holds, so the adapter's bulk selection changes and this
     * holder's taps act on the same state.
     */
    private final SelectionTracker selection;

    private BinderPage page;

    private RearrangeAdapter.RearrangeListener listener;

    public final ImageView thumbnailView;
    private View thumbnailContainer;
    private final TextView pageNumberView;
    private final RelativeLayout fileLayout;
    private static ColorFilter dimFilter =
            new LightingColorFilter(0xFF000000, Color.parseColor("#A01F2126"));

    /**
     * Chooses how to fill the thumbnail by page type. Type 0 and most other types load through
     * ImageLoader. A type-60 page without a thumbnail instead gets a fixed link icon. Both paths
     * set FIT_CENTER and the same preview background on the container when it exists.
     */
    private void bindThumbnail(ImageView thumbnailView, boolean isRemote) {
        if (page.getPageType() == 0) {
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.loadPageThumbnail(page, thumbnailView);
            if (thumbnailContainer != null) {
                thumbnailContainer.setBackgroundColor(ApplicationDelegate.getColor2(R.color.file_preview_bg_color));
            }
        } else {
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // URL pages without a thumbnail show a generic link icon
            if (page.getPageType() == 60 && !page.hasThumbnail()) {
                // The image is set directly here rather than through ImageLoader, so the Glide tag
                // on the view is cleared first.
                thumbnailView.setTag(R.id.glide_image_view_tag, null);
                thumbnailView.setImageResource(R.drawable.file_type_url_large);
            } else {
                ImageLoader.loadPageThumbnail(page, thumbnailView);
            }
            if (thumbnailContainer != null) {
                thumbnailContainer.setBackgroundColor(ApplicationDelegate.getColor2(R.color.file_preview_bg_color));
            }
        }
    }

    /**
     * Delegates with removable false, and that constructor in turn delegates with dragable true.
     */
    public PageViewHolder(View itemView, SelectionTracker tracker,
                          RearrangeAdapter.RearrangeListener listener,
                          View.OnCreateContextMenuListener onCreateContextMenuListener) {
        this(itemView, tracker, false, listener);
    }

    public PageViewHolder(View itemView, SelectionTracker selection,
                          boolean removable,
                          RearrangeAdapter.RearrangeListener listener) {
        this(itemView, selection, removable, true, listener);
    }

    /**
     * Looks up the child views once. Any lookup may return null for a layout without that id,
     * which is why bind and onClick null-check them.
     */
    public PageViewHolder(View view, SelectionTracker selection,
                          boolean removable, boolean dragable, RearrangeAdapter.RearrangeListener listener) {
        super(view, selection);
        this.selection = selection;

        this.listener = listener;
        view.setOnClickListener(this);
        pageNumberView = view.findViewById(R.id.file_page_nums);
        thumbnailView = view.findViewById(R.id.iv_thumbnail);
        thumbnailContainer = view.findViewById(R.id.layout_thumbnail);
        fileLayout = view.findViewById(R.id.file_layout);
    }

    /**
     * Runs on every bind because holders are recycled, and it replaces the page that onClick
     * checks. Example: pos 4 shows "5" and gets the selected border if the tracker reports
     * position 4 as selected.
     */
    public void bind(BinderPage page2, int pos) {
        this.page = page2;

        // Reads selection state from the tracker, using item id 0. Page
        // numbers shown to the user are 1-based.
        boolean selected = selection.isSelected(pos, 0L);
        if (fileLayout != null) {
            fileLayout.setBackgroundResource(selected ?
                    R.drawable.file_item_border_selected : R.drawable.item_border);
        }

        if (thumbnailView != null) {
            this.bindThumbnail(thumbnailView, false);
        }

        if (pageNumberView != null) {
            pageNumberView.setText(String.valueOf(pos + 1));
        }
    }

    @Override
    public void onClick(View view) {
        if (page == null) {
            return;
        }
        // A true result takes the selection branch, where the border is redrawn from isActivated()
        // and the new state is reported. A false result reports a plain click.
        boolean checkMode = selection.tapSelection(this);
        if (checkMode) {
            if (fileLayout != null) {
                fileLayout.setBackgroundResource(isActivated() ?
                        R.drawable.file_item_border_selected : R.drawable.item_border);
            }
            if (listener != null) {
                listener.onItemSelected(itemView, super.getLayoutPosition(),
                        super.getItemId(), isActivated());
            }
        } else if (listener != null) {
            listener.onItemClicked(itemView, super.getLayoutPosition(), super.getItemId());
        }
    }
}
