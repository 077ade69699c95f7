/*
 * Binds a BinderPage to one row and routes its clicks. bind picks the visuals by view type, shows
 * the selection checkbox only while selection is enabled, and labels the row with its 1-based
 * position. A click goes to the SelectionTracker first. When the tracker takes the toggle, the
 * checkbox and listener get the activated state; otherwise the listener receives a plain page
 * click.
 */
package app.files;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrazo.mepsdk.R;

import app.image.ImageLoader;
import app.model.BinderPage;

public class PageViewHolder extends SelectableViewHolder implements View.OnClickListener {

    private final PageGroupListener listener;

    private final TextView pageInfo;
    private final CheckBox selectedCheck;
    private final ImageView thumbnail;
    private final ImageView mediaPlayIcon;
    private final ImageView mediaIcon;

    private BinderPage page;

    /**
     * Every child view is optional, so each is null-checked here and in bind; the play icon and
     * upload spinner start hidden.
     */
    public PageViewHolder(@NonNull View itemView, @NonNull SelectionTracker selection,
                          PageGroupListener listener) {
        super(itemView, selection);
        this.listener = listener;
        itemView.setOnClickListener(this);
        pageInfo = itemView.findViewById(R.id.tv_page_info);
        selectedCheck = itemView.findViewById(R.id.iv_page_selected);
        thumbnail = itemView.findViewById(R.id.iv_thumbnail);
        mediaPlayIcon = itemView.findViewById(R.id.iv_media_play);
        // no media play icon
        if (mediaPlayIcon != null) {
            mediaPlayIcon.setVisibility(View.GONE);
        }
        mediaIcon = itemView.findViewById(R.id.media_icon);
        ProgressBar pb = itemView.findViewById(R.id.pb_uploading);
        if (pb != null) pb.setVisibility(View.GONE);
    }

    /**
     * The play icon is tagged with the bound page, and the generic media icon is hidden so only
     * the play button shows.
     */
    private void showPlayButton() {
        loadThumbnail();
        if (mediaPlayIcon != null) {
            mediaPlayIcon.setTag(page);
            mediaPlayIcon.setImageResource(R.drawable.play_button);
            mediaPlayIcon.setVisibility(View.VISIBLE);
        }
        if (mediaIcon != null) mediaIcon.setVisibility(View.GONE);
    }

    private void loadThumbnail() {
        if (page == null) return;
        if (thumbnail != null) {
            ImageLoader.loadPageThumbnail(page, thumbnail);
        }
    }

    public void bind(BinderPage page) {
        this.page = page;
        // Type 1 gets a play button over the thumbnail, types 2 to 4 get only the thumbnail, and
        // any other type gets neither.
        switch (getItemViewType()) {
            case 1:
                showPlayButton();
                break;
            case 2:
            case 3:
            case 4:
                loadThumbnail();
                break;
        }

        if (selectedCheck != null) {
            // show selected checkbox based on selection mode
            selectedCheck.setVisibility(selection.isSelectionEnabled() ? View.VISIBLE : View.GONE);
            // selection state of this item
            selectedCheck.setChecked(selection.isSelected(getPosition(), 0L));
        }
        if (pageInfo != null) {
            // Adapter position 0 shows as "1" and position 4 as "5".
            pageInfo.setText(String.valueOf(getPosition() + 1));
        }
    }

    @Override
    public void onClick(View v) {
        // When the tracker handles the click as a selection toggle, the checkbox and the callback
        // mirror the item view's activated state.
        if (selection.toggleHolder(this)) {
            if (selectedCheck != null) {
                selectedCheck.setChecked(isActivated());
            }
            if (listener != null) {
                listener.onPageCheck(page, isActivated());
            }
        }
        else {
            if (listener != null) {
                listener.onPageClick(page);
            }
        }
    }
}
