/*
 * Binds a binder page into one row of a list. It shows a file-type icon as the thumbnail, the page
 * title with its file type, and the creator and creation time, or hides the info area when the
 * holder is marked not visible. Clicks on the thumbnail and on the row go to an optional
 * PageClickListener with the feed row and the page. The play button shows a GIF page image from
 * the page and image view stored as tags on that button.
 */
package app.binder.page;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.action.FlowItemViewHolder;

import app.model.File2;
import app.model.Activity2;
import app.model.BinderPage;

import app.image.FileListUtils;
import app.image.PageHelper;

import app.util2.CoreFileUtils;

public class PageItemViewHolder extends FlowItemViewHolder<BinderPage> implements View.OnClickListener {
    private final static String TAG = PageItemViewHolder.class.getSimpleName();
    private ImageView thumbnail;
    private TextView titleView;
    private TextView infoView;
    private ViewGroup infoLayout;
    private ImageView playButton;
    private RelativeLayout picContainer;
    private PageClickListener clickListener;
    /**
     * Read in bind, so setVisible must be called before bind for the row to change.
     */
    private boolean visible = true;

    public PageItemViewHolder(Context context, View itemView, Listener l) {
        this(context, itemView, l, false);
    }

    public PageItemViewHolder(Context context, View itemView, Listener l, boolean isViewSliderItem) {
        super(context, itemView, l, isViewSliderItem);
        infoLayout = (ViewGroup) itemView.findViewById(R.id.layout_file_info);
        thumbnail = (ImageView) itemView.findViewById(R.id.iv_pic_src);
        // The thumbnail stays hidden until showThumbnail runs during a visible bind.
        thumbnail.setVisibility(View.GONE);
        thumbnail.setOnClickListener(this);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        playButton = (ImageView) itemView.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        picContainer = (RelativeLayout) itemView.findViewById(R.id.l_pic_container);
        infoView = (TextView) itemView.findViewById(R.id.tv_file_info);
    }

    public void setClickListener(PageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        if (visible) {
            if (infoLayout != null) infoLayout.setVisibility(View.VISIBLE);
            showThumbnail();
            showTitleAndInfo();
            showCreatorAndTime();
        } else {
            if (infoLayout != null) infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The row click is dropped when no click listener has been set.
     */
    @Override
    public void onItemClick(View v, int position) {
        if (clickListener != null) clickListener.onPageClick(v, feedRow, baseObject);
    }

    private void showThumbnail() {
        BinderPage page = baseObject;
        thumbnail.setVisibility(View.VISIBLE);
        // The play button is always hidden here and is never shown again in this class.
        if (playButton != null) playButton.setVisibility(View.GONE);

        File2 file = page.getFile();
        if (file != null) {
            // The icon follows the file's type; a page without a file gets the default file-type
            // icon.
            thumbnail.setImageResource(CoreFileUtils.getFileIconResourceForSize(file, false));
        } else {
            thumbnail.setImageResource(R.drawable.file_type_default);
        }
        // Overwrites whatever tag is stored under glide_image_view_tag and clears the container
        // background for this row.
        thumbnail.setTag(R.id.glide_image_view_tag, "");
        if (picContainer != null) picContainer.setBackgroundDrawable(null);
    }

    /**
     * for file show title and type information.
     */
    private void showTitleAndInfo() {
        if (baseObject != null) {
            String type = null;
            File2 file = baseObject.getFile();
            if (file != null) {
                // The type comes from the file when present, otherwise from the page's type label.
                type = FileListUtils.getFileType(file);
            } else {
                type = PageHelper.getTypeLabel(baseObject);
            }
            String title = PageHelper.getPageTitle(baseObject);
            if (TextUtils.isEmpty(title)) {
                // An empty title falls back to the type, so a page with no title still shows
                // something.
                title = type;
            }
            titleView.setText(title);

            if (!TextUtils.isEmpty(type)) {
                // The type is upper-cased in the default locale, so type "pdf" is formatted into
                // x_file as "PDF".
                infoView.setText(context.getString(R.string.x_file, type.toUpperCase()));
            } else {
                infoView.setText(context.getString(R.string.Unknown));
            }
        } else {
            Log.w(TAG, "setPageTitleAndInfo: no base object!");
        }
    }

    /**
     * for file show author and created date.
     */
    private void showCreatorAndTime() {
        if (baseObject != null) {
            long time = baseObject.getCreatedTime();
            bindNameAndTime(baseObject.getCreator(), time);
        } else {
            Log.w(TAG, "setPageCreatorAndTime: no base object!");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_play_btn) {
            BinderPage page = (BinderPage) v.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) v.getTag(R.id.tag_key_2);
            // Only GIF pages are shown; the button then hides itself so it cannot be pressed
            // again.
            if (page != null && page.isGifImage()) {
                PageHelper.showPageImage(page, imageView);
                v.setVisibility(View.GONE);
            }
        } else if (id == R.id.iv_pic_src) {
            if (clickListener != null) {
                clickListener.onPageClick(v, feedRow, baseObject);
            }
        } else {
            // Any other view's click goes to the base holder.
            super.onClick(v);
        }
    }

    public interface PageClickListener {
        void onPageClick(View view, Activity2 activity, BinderPage page);
    }
}
