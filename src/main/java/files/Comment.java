package files;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import app.action.FlowItemViewHolder;
import app.image.FileListUtils;
import app.model.Activity2;
import app.model.File2;
import app.util2.CoreFileUtils;

/**
 * Header view holder of a file's detail page (layout_file_details): the File2 twin of
 * app.binder.page.PageItemViewHolder. It shows the file type icon, the name, a type label and the
 * creator with the creation time. Row and thumbnail taps go to an ItemClickListener.
 */
public class Comment extends FlowItemViewHolder<File2> implements View.OnClickListener {
    private ImageView thumbnail;
    private TextView titleView;
    private TextView infoView;
    private ViewGroup infoLayout;
    private ItemClickListener clickListener;
    /** Defaults to true; setBaseInfoVisible(false) before binding collapses the info layout. */
    private boolean baseInfoVisible = true;

    public Comment(Context context, View itemView, Listener listener) {
        super(context, itemView, listener);
        infoLayout = itemView.findViewById(R.id.layout_file_info);
        thumbnail = itemView.findViewById(R.id.iv_pic_src);
        if (thumbnail != null) {
            thumbnail.setVisibility(View.GONE);
            thumbnail.setOnClickListener(this);
        }
        titleView = itemView.findViewById(R.id.tv_title);
        infoView = itemView.findViewById(R.id.tv_file_info);
        View play = itemView.findViewById(R.id.iv_play_btn);
        if (play != null) play.setVisibility(View.GONE);
    }

    public void setBaseInfoVisible(boolean visible) {
        this.baseInfoVisible = visible;
    }

    /**
     * Sets the click listener; an ItemClickListener is also a FlowItemViewHolder.Listener, so this
     * overload is the most specific one and also becomes the base listener.
     */
    public void setListener(ItemClickListener listener) {
        super.setListener(listener);
        this.clickListener = listener;
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        if (baseInfoVisible) {
            if (infoLayout != null) infoLayout.setVisibility(View.VISIBLE);
            showThumbnail();
            showTitleAndInfo();
            if (baseObject != null) bindNameAndTime(baseObject.getCreator(), baseObject.getCreatedTime());
        } else if (infoLayout != null) {
            infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        if (clickListener != null) clickListener.onItemClicked(v, feedRow, baseObject);
    }

    private void showThumbnail() {
        if (thumbnail == null) return;
        thumbnail.setVisibility(View.VISIBLE);
        if (baseObject != null) {
            thumbnail.setImageResource(CoreFileUtils.getFileIconResourceForSize(baseObject, false));
        } else {
            thumbnail.setImageResource(R.drawable.file_type_default);
        }
        thumbnail.setTag(R.id.glide_image_view_tag, "");
    }

    private void showTitleAndInfo() {
        if (baseObject == null) return;
        String type = FileListUtils.getFileType(baseObject);
        String title = baseObject.getDisplayName();
        if (TextUtils.isEmpty(title)) title = baseObject.getName();
        if (TextUtils.isEmpty(title)) title = type;
        if (titleView != null) titleView.setText(title);
        if (infoView != null) {
            if (!TextUtils.isEmpty(type)) {
                infoView.setText(context.getString(R.string.x_file, type.toUpperCase()));
            } else {
                infoView.setText(context.getString(R.string.Unknown));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_pic_src) {
            if (clickListener != null) clickListener.onItemClicked(v, feedRow, baseObject);
        } else {
            super.onClick(v);
        }
    }

    /** Extends FlowItemViewHolder.Listener so setListener(this) is not ambiguous for hosts implementing both. */
    public interface ItemClickListener extends Listener {
        void onItemClicked(View v, Activity2 activity, File2 file);
    }
}
