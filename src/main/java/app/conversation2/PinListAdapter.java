package app.conversation2;

import app.common.LinkifyHelper;

import app.core2.ApplicationDelegate;

import app.image.DateFormatUtils;
import app.image.FileListUtils;
import app.image.ImageLoader;
import app.image.PageHelper;
import app.image.UrlPreviewUtil;
import app.image.UserNames;

import app.binder.MyProfileInteractorImpl;

import app.feed.filerequest.FeedItemFactory;
import app.feed.filerequest.IconType;
import app.feed.filerequest.TransactionTypeProvider;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.File2;
import app.model.FeedReference;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.User;

import app.util.StringUtils;

import app.util2.CoreFileUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.google.android.material.color.MaterialColors;
import com.bumptech.glide.request.RequestOptions;
import io.noties.markwon.Markwon;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class PinListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list; callers' collections are copied in with addAll, so later changes to
     * those collections don't reach it.
     */
    private List<FeedReference> items = new ArrayList<>();
    private ItemActionListener listener;
    /**
     * Set by handleLongPress together with selectedItem.
     */
    private int selectedPosition;
    /**
     * The last reference long-pressed without the press being consumed; the fragment reads it when
     * a context menu entry is chosen.
     */
    private FeedReference selectedItem;

    /**
     * Holds the delayed link-preview rebinds. Each is posted with its view holder as the token, so
     * it can be cancelled for one holder or for all of them at once.
     */
    private Handler handler = new Handler();

    public interface ItemActionListener {
        void onItemAction(FeedReference ref);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public FeedReference getSelectedItem() {
        return selectedItem;
    }

    /**
     * Newest first; Collections.sort is stable, so references with equal times keep their relative
     * order.
     */
    private Comparator<FeedReference> comparator = (o1, o2) -> {
        return compareByTimeDescending(o1, o2);
    };

    /**
     * Replaces the whole list. Clearing the handler stops preview retries that point at holders
     * about to be rebound with other items.
     */
    public void setItems(List<FeedReference> items) {
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, comparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Adds without checking for duplicates, so a reference already present appears twice. The
     * merged list is then re-sorted.
     */
    public void appendItems(Collection<FeedReference> items){
        this.items.addAll(items);
        Collections.sort(this.items, comparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Redraws the current list as it stands, without changing or re-sorting it; removal itself
     * happens in removeItems.
     */
    public void onItemsRemoved(Collection<FeedReference> items){
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * removeAll matches entries using FeedReference.equals.
     */
    public void removeItems(Collection<FeedReference> items){
        this.items.removeAll(items);
        Collections.sort(this.items, comparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is for comments and type 2 for every other base type; onCreateViewHolder picks
        // the layout by these same numbers.
        FeedReference ref = this.items.get(position);
        if ("comment".equals(ref.getBaseObjectType())) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedReference ref = this.items.get(position);
        String baseType = ref.getBaseObjectType();
        // The casts rely on getItemViewType: a comment always gets a CommentViewHolder and any
        // other type a FileViewHolder. A base type not listed here leaves the row showing whatever
        // a recycled holder displayed last.
        if ("comment".equals(baseType)) {
            bindComment((CommentViewHolder) holder, ref);
        } else if ("file".equals(baseType)) {
            bindFile((FileViewHolder) holder, ref);
        } else if ("signature".equals(baseType)) {
            bindSignature((FileViewHolder) holder, ref);
        } else if ("todo".equals(baseType)) {
            bindTodo((FileViewHolder) holder, ref);
        } else if ("transaction".equals(baseType)) {
            bindTransaction((FileViewHolder) holder, ref);
        }
        // The listeners are reset on each bind, so a recycled row always acts on the reference it
        // currently shows.
        holder.itemView.setOnLongClickListener((v) -> onItemLongClick(ref , holder , v));
        holder.itemView.setOnClickListener((v) -> onItemClick(ref , v));
    }

    private boolean onItemLongClick(FeedReference ref , RecyclerView.ViewHolder holder , View v){
        // The position is read at press time, so it reflects moves since binding; it is
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        return handleLongPress(ref, holder.getAdapterPosition());
    }

    private void onItemClick(FeedReference ref , View v){
        if (listener != null) {
            listener.onItemAction(ref);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pin_item_message_layout, parent, false);
            return new CommentViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pin_item_file_todo_layout, parent, false);
            return new FileViewHolder(view);
        }
    }

    /**
     * Author, time and text come from a Feed built from the base object id and the binder id.
     * Markdown is used when the rich text format is 30, the board's isFolderTypeAlt is true or the
     * actor is a support user. When markdown applies and the user is a customer user, a fixed
     * assistant icon replaces the avatar.
     */
    private void bindComment(CommentViewHolder holder, FeedReference ref) {
        Feed feed = new Feed();
        feed.setId(ref.getBaseObject());
        feed.setObjectId(ref.getObjectId());
        User user = feed.getActor();
        holder.titleView.setText(UserNames.getPlainContactName(user));
        holder.timeView.setText(DateFormatUtils.formatTodayOrDate(feed.getCreatedTime()));

        Board board = feed.getBoard();
        boolean mdFormat = feed.getRichTextFormat() == 30
                || board.isFolderTypeAlt()
                || feed.getActor().isSupportUser();
        if (mdFormat && user.isCustomerUser()) {
            CoverLoader.showResourceIcons(holder.cover, new int[] { R.drawable.ic_ai_assistant });
        } else {
            CoverLoader.showUserAvatarFor(holder.cover, user, false);
        }

        if (mdFormat) {
            // A new Markwon instance is created on every bind.
            Markwon.create(holder.contentView.getContext()).setMarkdown(holder.contentView, feed.getText());
        } else {
            holder.contentView.setText(feed.getText());
        }
        // Runs after the text is set in either branch, so links become clickable either way.
        LinkifyHelper.linkifyView(holder.contentView);
        // The text view gets the same click and long-press handling as the row itself.
        holder.contentView.setOnClickListener((v) -> onContentClick(ref , v));
        holder.contentView.setOnLongClickListener((v) -> onContentLongClick(ref , holder , v));

        bindUrlPreview(holder, feed, ref);
    }

    private boolean onContentLongClick(FeedReference ref , CommentViewHolder holder , View v){
        return handleLongPress(ref, holder.getAdapterPosition());
    }

    private void onContentClick(FeedReference ref , View v){
        if (listener != null) {
            listener.onItemAction(ref);
        }
    }

    /**
     * The arguments are swapped so larger times come first. E.g. o1 at 200 and o2 at 100 give
     * Long.compare(100, 200) = -1, which puts 200 before 100.
     */
    private static int compareByTimeDescending(FeedReference o1, FeedReference o2) {
        return Long.compare(o2.getCreatedTime(), o1.getCreatedTime());
    }

    /**
     * Picks one of three cover paths. If the first page has no thumbnail path and download status
     * 0, a drawable built from the page is shown. If it has no thumbnail path and needs a
     * download, the download starts and the cover loads when it completes. Otherwise the thumbnail
     * is loaded now.
     */
    private void bindFile(FileViewHolder holder, FeedReference ref) {
        File2 page = new File2();
        page.setId(ref.getBaseObject());
        page.setObjectId(ref.getObjectId());
        BoardUserGroup userGroup = page.getCreator();
        holder.titleView.setText(page.getName());
        holder.contentView.setText(UserNames.getGroupDisplayName(userGroup) + " • " + DateFormatUtils.formatTodayOrDate(page.getCreatedTime()));
        if (page.getFirstPage() != null && StringUtils.isNullOrEmpty(page.getFirstPage().getThumbnailPath()) && page.getFirstPage().getDownloadStatus() == 0) {
            RequestOptions options = new RequestOptions();
            Drawable drawable = PageHelper.createPageDrawable(page.getFirstPage());
            options.placeholder(drawable).error(drawable).transform(new RoundedCornersTransform(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_4)));
            Glide.with(holder.icon).load(drawable).apply(options).skipMemoryCache(false).into(holder.icon);
        } else {
            if (page.getFirstPage() != null && page.getFirstPage().needsDownload() && StringUtils.isNullOrEmpty(page.getFirstPage().getThumbnailPath())) {
                page.getFirstPage().download(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onProgress(String fileUri, long progress, long total) {

                    }

                    @Override
                    public void onError10(String fileUri, int errorCode, String message) {

                    }

                    @Override
                    public void onComplete2(String s, String s1) {
                        // The holder may have been recycled for another row during the download.
                        // The position bounds check and the identity (==) check load the cover
                        // only if the row still shows this reference.
                        int pos = holder.getAdapterPosition();
                        if (pos >= 0 && pos < items.size() && items.get(pos) == ref) {
                            loadCoverImage(holder.icon, page);
                        }
                    }
                });
            } else {
                loadCoverImage(holder.icon, page);
            }

        }
    }

    /**
     * Loads the first page's thumbnail path, using the icon for the file's extension as both
     * placeholder and error image. The image is center-cropped with 4dp-dimension rounded corners.
     */
    private void loadCoverImage(ImageView icon, File2 page) {
        RequestOptions options = new RequestOptions();
        options.placeholder(FileListUtils.getFileIconDrawable(CoreFileUtils.getFileExtension(page))).error(FileListUtils.getFileIconDrawable(CoreFileUtils.getFileExtension(page))).transform(new RoundedCornersTransform(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_4)));
        Glide.with(icon).load(page.getFirstPage() != null ? page.getFirstPage().getThumbnailPath() : "").apply(options).skipMemoryCache(false).into(icon);
    }

    private void bindSignature(FileViewHolder holder, FeedReference ref) {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setId(ref.getBaseObject());
        signatureFile.setObjectId(ref.getObjectId());
        BoardUserGroup userGroup = signatureFile.getCreator();
        holder.titleView.setText(signatureFile.getName());
        holder.contentView.setText(UserNames.getGroupDisplayName(userGroup) + " • " + DateFormatUtils.formatTodayOrDate(signatureFile.getCreatedTime()));
        holder.icon.setImageResource(R.drawable.ic_action_type_esign);
    }

    private void bindTodo(FileViewHolder holder, FeedReference ref) {
        Task2 todo = new Task2();
        todo.setId(ref.getBaseObject());
        todo.setObjectId(ref.getObjectId());
        BoardUserGroup userGroup = todo.getUserGroup();
        holder.titleView.setText(todo.getTitle());
        holder.contentView.setText(UserNames.getGroupDisplayName(userGroup) + " • " + DateFormatUtils.formatTodayOrDate(todo.getCreatedTime()));
        holder.icon.setImageResource(R.drawable.ic_action_type_to_do);
    }

    private void bindTransaction(FileViewHolder holder, FeedReference ref) {
        Transaction transaction = new Transaction();
        transaction.setId(ref.getBaseObject());
        transaction.setObjectId(ref.getObjectId());
        BoardUserGroup userGroup = transaction.getCreator();
        holder.titleView.setText(transaction.getTitle());
        holder.contentView.setText(UserNames.getGroupDisplayName(userGroup) + " • " + DateFormatUtils.formatTodayOrDate(transaction.getCreatedTime()));
        // Codes 10, 20, 30, 50, 75 and 77 map to fixed icons, and 78 loads its icon through
        // FeedItemFactory. Any other code looks up its provider and passes the value it gives for
        // the sub type as the resource id.
        int transactionType = transaction.getType();
        if (transactionType == 10) {
            holder.icon.setImageResource(R.drawable.ic_action_type_approval);
        } else if (transactionType == 20) {
            holder.icon.setImageResource(R.drawable.ic_action_type_ackownledgement);
        } else if (transactionType == 30) {
            holder.icon.setImageResource(R.drawable.ic_action_type_file_request);
        } else if (transactionType == 50) {
            holder.icon.setImageResource(R.drawable.ic_action_type_form_request);
        } else if (transactionType == 75) {
            holder.icon.setImageResource(R.drawable.ic_action_type_docusign);
        } else if (transactionType == 77) {
            holder.icon.setImageResource(R.drawable.ic_action_type_launch_web_app);
        } else if (transactionType == 78) {
            FeedItemFactory.loadIcon(holder.icon.getContext(), transaction, holder.icon, IconType.ACTION_ICON);
        } else {
            holder.icon.setImageResource(TransactionTypeProvider.INSTANCE.forCode(transactionType).getTypeIcons(transaction.getSubType()).getBadgeCount());
        }
    }

    /**
     * Holds the message row views and the link preview views. These are an outer link layout, a
     * loading layout with progress, invalid icon and host text, and a normal layout with title,
     * subtitle, image and a no-image placeholder.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView cover;
        private TextView titleView, contentView, timeView;

        public ConstraintLayout linkLayout;
        public ConstraintLayout loadingLayout;
        public ConstraintLayout normalLayout;
        private AppCompatTextView loadingText;
        private ProgressBar loadingProgress;

        private AppCompatTextView normalTitle;
        private AppCompatTextView normalSubtitle;
        private ImageView normalImage;
        private ImageView noImage;
        private ImageView invalidIcon;

        public CommentViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_item_pin);
            titleView = itemView.findViewById(R.id.tv_pin_item_title);
            timeView = itemView.findViewById(R.id.tv_pin_item_time);
            contentView = itemView.findViewById(R.id.tv_pin_item_content);

            linkLayout = itemView.findViewById(R.id.row_talk_url_layout);
            loadingLayout = itemView.findViewById(R.id.url_load_status_layout);
            normalLayout = itemView.findViewById(R.id.url_normal_status_layout);
            loadingText = itemView.findViewById(R.id.url_load_status_text);

            normalTitle = itemView.findViewById(R.id.url_normal_status_title);
            normalSubtitle = itemView.findViewById(R.id.url_normal_status_subtitle);
            normalImage = itemView.findViewById(R.id.url_normal_status_image);
            noImage = itemView.findViewById(R.id.url_normal_status_no_image);
            invalidIcon = itemView.findViewById(R.id.url_load_invalid_icon);
            loadingProgress = itemView.findViewById(R.id.url_load_status_progress);
        }
    }

    private class FileViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView titleView, contentView;

        public FileViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_item_pin);
            titleView = itemView.findViewById(R.id.tv_pin_item_title);
            contentView = itemView.findViewById(R.id.tv_pin_item_content);
        }
    }

    /**
     * Removing this holder's pending callbacks first means rebinding the holder for another feed
     * cancels any retry scheduled for the previous one.
     */
    private void bindUrlPreview(CommentViewHolder holder, Feed feed, FeedReference ref) {
        handler.removeCallbacksAndMessages(holder);
        // 4 hides the preview, 1 shows the loading state, 2 the invalid state, anything else the full preview
        int statusType = UrlPreviewUtil.getPreviewStatus(feed);
        if (statusType == 4) {
            holder.linkLayout.setVisibility(View.GONE);
            return;
        }

        UrlPreviewUtil.LinkPreview preview = UrlPreviewUtil.parsePreview(feed);
        // With no parsed preview the layout is hidden.
        if (preview == null) {
            holder.linkLayout.setVisibility(View.GONE);
            return;
        }

        // The link listeners are set only once a preview exists, so hidden layouts keep whatever
        // listeners they had.
        holder.linkLayout.setVisibility(View.VISIBLE);
        holder.linkLayout.setOnClickListener(v -> openUrl(preview, v));
        holder.linkLayout.setOnLongClickListener(v-> onLinkLongClick(ref, holder, v));

        if (statusType == 1) {
            holder.loadingLayout.setVisibility(View.VISIBLE);
            holder.normalLayout.setVisibility(View.GONE);
            holder.loadingProgress.setVisibility(View.VISIBLE);
            holder.invalidIcon.setVisibility(View.GONE);
            holder.loadingText.setText(UrlPreviewUtil.getHost2(preview.getUrl()));
            // The loading text colour is read from the theme attribute through the normalImage
            // view's context.
            int textColor = MaterialColors.getColor(holder.normalImage, R.attr.colorOnSurfaceVariant);
            holder.loadingText.setTextColor(textColor);
            // Rebinds after 10,000 ms (1000 * 10) to check whether loading has finished; it
            // repeats while the status stays 1 and stops when the list changes or the holder is rebound.
            handler.postAtTime(() -> retryUrlPreview(holder, feed , ref), holder, SystemClock.uptimeMillis() + 1000 * 10);
        } else if (statusType == 2) {
            holder.loadingLayout.setVisibility(View.VISIBLE);
            holder.normalLayout.setVisibility(View.GONE);
            holder.loadingProgress.setVisibility(View.GONE);
            holder.invalidIcon.setVisibility(View.VISIBLE);
            holder.loadingText.setText(UrlPreviewUtil.getHost2(preview.getUrl()));
            // The invalid state uses fixed black text, which applyDarkTheme below may replace with
            // white.
            int textColor = ApplicationDelegate.getColor2(R.color.color_black);
            holder.loadingText.setTextColor(textColor);
        } else {
            showNormalUrlStatus(holder, preview);
        }

        // Runs after each of the three shown states has set its colours, so the dark-theme colours
        // take precedence.
        applyDarkTheme(holder);
    }

    /**
     * Rebinds the same holder with the Feed captured when the retry was posted; the preview status
     * is read again from that Feed.
     */
    private void retryUrlPreview(CommentViewHolder holder, Feed feed , FeedReference ref) {
        bindUrlPreview(holder, feed , ref);
    }

    /**
     * Acts only under a dark theme on API 29 (Q) and above. It casts the link layout's background
     * to GradientDrawable and changes its colour in place.
     */
    private static void applyDarkTheme(CommentViewHolder holder) {
        boolean darkTheme = com.belrazo.binder.ui.util.AndroidUtils.isDarkTheme(ApplicationDelegate.getContext());
        if (darkTheme) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                GradientDrawable linkLayout = (GradientDrawable) holder.linkLayout.getBackground();
                linkLayout.setColor(ApplicationDelegate.getColor2(R.color.url_preview_dark_bg));
                holder.linkLayout.setBackground(linkLayout);
                holder.linkLayout.setBackground(linkLayout);
                holder.normalTitle.setTextColor(Color.WHITE);
                holder.normalSubtitle.setTextColor(Color.WHITE);
                holder.loadingText.setTextColor(Color.WHITE);
                holder.noImage.setColorFilter(ApplicationDelegate.getColor2(R.color.url_preview_icon_invalid));
                holder.invalidIcon.setColorFilter(ApplicationDelegate.getColor2(R.color.url_preview_icon_invalid));
            }
        }
    }

    /**
     * A string that URL cannot parse is logged and nothing opens. The application context is used,
     * not the clicked view's.
     */
    private static void openUrl(UrlPreviewUtil.LinkPreview preview, View v) {
        try {
            URL url = new URL(preview.getUrl());
            Context ctx = ApplicationDelegate.getContext();
            UIDeviceHelper.openWebUrl(ctx, url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an image URL the no-image placeholder is shown instead of the image view.
     */
    private static void showNormalUrlStatus(CommentViewHolder holder, UrlPreviewUtil.LinkPreview preview) {
        holder.loadingLayout.setVisibility(View.GONE);
        holder.normalLayout.setVisibility(View.VISIBLE);
        if (holder.normalTitle != null) {
            holder.normalTitle.setText(preview.getTitle());
        }
        if (holder.normalSubtitle != null) {
            holder.normalSubtitle.setText(preview.getSubtitle());
        }
        if (TextUtils.isEmpty(preview.getImage())) {
            holder.normalImage.setVisibility(View.GONE);
            holder.noImage.setVisibility(View.VISIBLE);
        } else {
            holder.normalImage.setVisibility(View.VISIBLE);
            holder.noImage.setVisibility(View.GONE);
            if (holder.normalImage != null) {
                int radius = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_2);
                ImageLoader.loadImageWithError(preview.getImage(), holder.normalImage, radius);
            }
        }
    }

    /**
     * Glide transformation that center-crops to the target size and then rounds the corners by
     * radius pixels. equals and hashCode compare only the radius, and the disk cache key is the ID
     * bytes plus the radius. Two instances with the same radius therefore share cached results.
     */
    class RoundedCornersTransform extends BitmapTransformation {
        private int radius;
        private final byte[] ID_BYTES = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Key.CHARSET);

        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }

        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(this.ID_BYTES);
            // The radius is written as four big-endian bytes, e.g. 8 becomes 00 00 00 08.
            messageDigest.update(ByteBuffer.allocate(4).putInt(this.radius).array());
        }

        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, bitmap, this.radius);
        }

        public boolean equals(Object o) {
            return o instanceof RoundedCornersTransform && this.radius == ((RoundedCornersTransform) o).radius;
        }

        public int hashCode() {
            return Util.hashCode(-569625254, Util.hashCode(this.radius));
        }
    }

    private boolean onLinkLongClick(FeedReference ref, CommentViewHolder holder, View v) {
        return handleLongPress(ref, holder.getAdapterPosition());
    }

    // Returning true consumes the long press, so no context menu is shown for the item
    private boolean handleLongPress(FeedReference ref, int position) {
        // The Board comes from the reference's binder id. When its pin editor type is non-zero and
        // the user's permissions allow pinning, the press is consumed without any selection.
        // Otherwise the reference and its position are stored for the fragment's context menu.
        Board board = new Board(ref.getObjectId());
        if (board.getPinEditorType() != 0 && MyProfileInteractorImpl.getInstance().getPermissions().canPin()) {
            return true;
        } else {
            setSelectedPosition(position);
            selectedItem = ref;
            return false;
        }
    }
}
