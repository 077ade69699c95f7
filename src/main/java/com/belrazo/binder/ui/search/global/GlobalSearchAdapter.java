/*
 * Shows global search results in a RecyclerView, where position 0 is a filter header row and each
 * later position shows items[position - 1]. getItemViewType maps each SearchItem's type string to
 * view types 1 to 6, onCreateViewHolder inflates one layout per view type, and onBindViewHolder
 * hands each row to a per-type bind method that fills the ResultViewHolder's views and highlights
 * the keyword. A click on a result runs onItemClick, which loads the item's binder asynchronously
 * (or fetches the meet for sessions) and passes the result to callbacks held by the
 * GlobalSearchController taken from KeyedCache. File titles are shortened to a width measured once
 * from the first laid-out title view and kept in the shared field maxTextWidth.
 */
package com.belrazo.binder.ui.search.global;


import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.KeywordHighlighter;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverLoader;

import app.core2.ApplicationDelegate;
import app.binder.ResultCallback2;
import app.binder.SearchService.SearchItem;
import app.chat.Chat;
import app.chat.GlobalSearchController;
import app.chat.Todo;
import app.collab.MepCoreManager;
import app.common.MeetUiUtil;
import app.core.InteractorFactory;
import app.core.KeyedCache;
import app.feed.filerequest.FeedItemFactory;
import app.feed.filerequest.IconType;
import app.util2.CoreFileUtils;
import app.image.ActionQueue;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.FileListUtils;
import app.image.PageHelper;
import app.image.UniqueAction;
import app.image.UserNames;
import app.item.Message2;
import app.model.BoardUserGroup;
import app.model.Board;
import app.model.EntityBase;
import app.model.Feed;
import app.model.File2;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.BinderPage;
import app.util.NativeLogger;
import app.util.StringUtils;
import app.workspace.BaseWorkspaceActivity;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import com.google.android.material.color.MaterialColors;
import com.bumptech.glide.request.RequestOptions;
import io.noties.markwon.Markwon;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag passed to NativeLogger when loading a binder or fetching a meet fails.
     */
    static final String TAG = "i";

    private Activity activity;
    private ChatOpenListener chatOpenListener;
    private String keyword;
    /**
     * Result rows only; adapter position p shows items.get(p - 1) because position 0 is the
     * header. setItems replaces this list and appendItems adds to it in place.
     */
    private List<SearchItem> items = new ArrayList<>();
    /**
     * Set only by setItems to the size of the list passed in; appendItems leaves it unchanged, so
     * the header count reflects the last setItems call.
     */
    private int resultCount = 0;

    /**
     * Header state: whether a filter is applied, how many, and the key tagged onto the filter
     * label for the click listener.
     */
    private boolean filterActive;
    private int filterCount;
    private String filterKey;
    private View.OnClickListener itemClickListener;
    private KeywordHighlighter highlighter;
    /**
     * Shared title width in pixels for file name truncation; 0 means not yet measured, and while
     * it is 0 names are shown untruncated.
     */
    private int maxTextWidth;
    /**
     * May be null if KeyedCache holds no controller, so every open method checks it before using
     * its callbacks.
     */
    private GlobalSearchController globalSearchController;

    /**
     * Picks highlight colors once: the dark pair with white text only when running on Android Q or
     * later and the activity uses a dark theme; in every other case the light pair with black
     * text.
     */
    public GlobalSearchAdapter(Activity activity) {
        this.activity = activity;
        globalSearchController = (GlobalSearchController) KeyedCache.getInstance().get(null, "GlobalSearchController");
        highlighter = new KeywordHighlighter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(activity)) {
            highlighter.setBackgroundColor(activity.getResources().getColor(R.color.highlight_dark)).setForegroundColor(Color.WHITE);
        } else {
            highlighter.setBackgroundColor(activity.getResources().getColor(R.color.highlight_light)).setForegroundColor(Color.BLACK);
        }
    }

    public void setChatOpenListener(ChatOpenListener chatOpenListener) {
        this.chatOpenListener = chatOpenListener;
    }

    /**
     * Rebinds only the header row (range starting at 0 with length 1), so the result rows are not
     * rebound when the filter count changes.
     */
    public void setFilterState(boolean filterActive, int filterCount) {
        this.filterActive = filterActive;
        this.filterCount = filterCount;
        notifyItemRangeChanged(0, 1);
    }

    /**
     * Does not notify; the key is applied to the filter label's tag the next time the header is
     * bound.
     */
    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    /**
     * Keeps the caller's list itself, not a copy; appendItems later adds to this same list, so it
     * must be mutable.
     */
    public void setItems(List<SearchItem> items) {
        this.items = items;
        resultCount = items.size();
        notifyDataSetChanged();
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setFilterClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra row for the filter header, so an empty result list still shows the header.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        int dataIndex = position - 1;
        SearchItem searchItem = items.get(dataIndex);
        String type = searchItem.getType();
        if (isCommentType(type)) {
            return 1;
        } else if ("file".equals(type) || "signature".equals(type) || "folder".equals(type)) {
            return 2;
        } else if ("todo".equals(type)) {
            return 3;
        } else if ("session".equals(type)) {
            return 4;
        } else if ("transaction".equals(type)) {
            return 5;
        } else if ("user_board".equals(type)) {
            return 6;
        }
        // Unknown types fall back to the message layout of view type 1.
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class, fixed by the view type in onCreateViewHolder, decides between the
        // header and a result row.
        if (holder instanceof FilterViewHolder) {
            bindFilterItem((FilterViewHolder) holder);
        } else if (holder instanceof ResultViewHolder) {
            // Same one-row offset as in getItemViewType.
            int dataIndex = position - 1;
            SearchItem searchItem = items.get(dataIndex);
            String type = searchItem.getType();
            if (isCommentType(type)) {
                bindCommentItem((ResultViewHolder) holder, searchItem);
            } else if ("file".equals(type) || "signature".equals(type)) {
                bindFileLikeItem((ResultViewHolder) holder, searchItem);
            } else if ("todo".equals(type)) {
                bindTodoItem((ResultViewHolder) holder, searchItem);
            } else if ("session".equals(type)) {
                bindSessionItem((ResultViewHolder) holder, searchItem);
            } else if ("transaction".equals(type)) {
                bindTransactionItem((ResultViewHolder) holder, searchItem);
            } else if ("user_board".equals(type)) {
                bindUserBoardItem((ResultViewHolder) holder, searchItem);
            }

            // The click listener is set for every result row, whichever bind branch ran above.
            bindItemClick(holder, type, searchItem);
        }
    }

    private void bindFilterItem(FilterViewHolder holder) {
        // Active filter: label, count and end icon take colorPrimary, and the layout gets a tinted
        // background; the inactive branch resets all of these so a reused header row shows no
        // leftover state.
        if (filterActive) {
            holder.filterName.setTextColor(MaterialColors.getColor(holder.filterName, R.attr.colorPrimary));
            // show count if exists
            holder.filterCount.setTextColor(MaterialColors.getColor(holder.filterName, R.attr.colorPrimary));
            holder.filterCount.setVisibility(View.VISIBLE);
            holder.filterCount.setText(filterCount + "");
            // getCompoundDrawables returns left, top, right and bottom, so index 2 is the end icon
            // beside the label.
            Drawable[] drawable = holder.filterName.getCompoundDrawables();

            Drawable d = ApplicationDelegate.getDrawable2(R.drawable.search_filter_active_bg);
            // LightingColorFilter multiplies each channel by the first color and then adds the
            // second; multiplying by black zeroes RGB, so every drawn pixel becomes the primary
            // color while its alpha is kept.
            ColorFilter colorFilter = new LightingColorFilter(Color.BLACK, MaterialColors.getColor(holder.filterName, R.attr.colorPrimary));
            d.setColorFilter(colorFilter);
            holder.filterLayout.setBackground(d);

            if (drawable != null && drawable[2] != null) {
                Drawable dr = drawable[2];
                int dimenSize = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_12);
                // setCompoundDrawables uses the drawable's own bounds, so they must be set to the
                // 12dp size first, or the icon is not drawn at the right size.
                dr.setBounds(0, 0, dimenSize, dimenSize);
                dr.setColorFilter(new LightingColorFilter(Color.BLACK, MaterialColors.getColor(holder.filterLayout, R.attr.colorPrimary)));
                holder.filterName.setCompoundDrawables(null, null, dr, null);
            }
        } else {
            // Despite its name this holds a resolved color value, used both for the icon tint and
            // the label text.
            int colorId = MaterialColors.getColor(holder.filterName, R.attr.colorOnSurfaceVariant);
            ColorFilter colorFilter = new LightingColorFilter(Color.BLACK, colorId);
            holder.filterName.setTextColor(MaterialColors.getColor(holder.filterName, R.attr.colorOnSurfaceVariant));
            Drawable dr = ApplicationDelegate.getDrawable2(R.drawable.ic_filter);
            dr.setColorFilter(colorFilter);
            int dimenSize = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_12);
            dr.setBounds(0, 0, dimenSize, dimenSize);
            holder.filterName.setCompoundDrawables(null, null, dr, null);
            holder.filterCount.setVisibility(View.GONE);
            holder.filterLayout.setBackground(null);
        }

        // The filter key rides on the view's tag so the shared click listener can read which
        // filter was tapped.
        holder.filterName.setTag(filterKey);
        holder.filterName.setOnClickListener(itemClickListener);

        // The result count view is optional in the header layout.
        if (holder.resultCount != null) {
            // Exactly one result uses the singular string; anything else uses the plural, capped
            // for display: 0 shows "0", 7 shows "7" and 35 shows "20+".
            if (resultCount == 1) {
                holder.resultCount.setText(String.format(ApplicationDelegate.getString2(R.string.x_Result), resultCount + ""));
            } else {
                String resultString = resultCount > 20 ? "20+" : resultCount + "";
                holder.resultCount.setText(String.format(ApplicationDelegate.getString2(R.string.x_Results), resultString));
            }
        }
    }

    /**
     * Fills a message-style row from the Feed entity: workspace name, avatar, time, author name
     * and highlighted text; each view is optional in the inflated layout.
     */
    private void bindCommentItem(ResultViewHolder holder, SearchItem searchItem) {
        Feed feed = (Feed) searchItem.toEntity();
        feed.getBoard();
        // A feed counts as AI content when its workspace is the AI assistant's, its actor is a support user,
        // or its rich text format is 30; such text is turned into Spanned before highlighting.
        boolean isAIFeed = feed.getBoard().isAiAssistantBoard() || feed.getActor().isSupportUser() || feed.getRichTextFormat() == 30;

        if (holder.binderName != null) {
            holder.binderName.setText(BinderUtil.getChannelDisplayName(searchItem.getInnerBoard()));
        }
        if (holder.archivedIndicator != null) {
            holder.archivedIndicator.setVisibility(BinderUtil.isMeetInvitedByMe(searchItem) ? View.VISIBLE : View.GONE);
        }
        if (holder.avatar != null) {
            // The AI assistant icon replaces the avatar only for AI content whose actor is a
            // customer user; every other actor gets their own avatar.
            if (isAIFeed && feed.getActor().isCustomerUser()) {
                CoverLoader.showResourceIcons(holder.avatar, new int[]{R.drawable.ic_ai_assistant});
            } else {
                CoverLoader.showUserAvatarFor(holder.avatar, feed.getActor(), false);
            }
        }

        if (holder.time != null) {
            holder.time.setText(DateFormatUtils.formatTimeOrDate(feed.getUpdatedTime()));
        }
        if (holder.userName != null) {
            holder.userName.setText(UserNames.getFallbackNameInBinder(feed.getActor(), searchItem.getInnerBoard()));
        }
        if (holder.content != null) {
            if (isAIFeed) {
                // Markwon parses the text as markdown into a Spanned; toString keeps only the
                // rendered plain text, so markdown syntax is not shown or matched by the
                // highlighter.
                Spanned aiContent = Markwon.create(holder.content.getContext()).toMarkdown(feed.getText());
                highlighter.highlight(aiContent.toString(), keyword).applyTo(holder.content);
            } else {
                highlighter.highlight(feed.getText(), keyword).applyTo(holder.content);
            }
        }
    }

    /**
     * Handles view type 2 rows: sets the archived indicator, then dispatches on the type string to
     * the file or signature binder.
     */
    private void bindFileLikeItem(ResultViewHolder holder, SearchItem searchItem) {
        if (holder.archivedIndicator != null) {
            holder.archivedIndicator.setVisibility(BinderUtil.isMeetInvitedByMe(searchItem) ? View.VISIBLE : View.GONE);
        }
        if ("file".equals(searchItem.getType())) {
            bindFileItem(holder, searchItem);
        } else if ("signature".equals(searchItem.getType())) {
            bindSignatureItem(holder, searchItem);
        }
    }

    /**
     * Fills a file row: workspace name, truncated and highlighted file name, creator with date, a
     * 58dp thumbnail, and hides the workflow icon.
     */
    private void bindFileItem(ResultViewHolder holder, SearchItem searchItem) {
        File2 file = (File2) searchItem.toEntity();
        if (holder.binderName != null) {
            holder.binderName.setText(BinderUtil.getChannelDisplayName(searchItem.getInnerBoard()));
        }
        if (holder.title != null) {
            // While maxTextWidth is still 0, a one-shot layout listener is added that removes
            // itself after its first layout pass.
            if (maxTextWidth == 0) {
                // The first title view to finish layout reports its width; updateMaxTextWidth then
                // rebinds everything so names are truncated to that width.
                holder.title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        holder.title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        updateMaxTextWidth(holder);
                    }
                });
            }
            // Runs right away, so before the width is known the full name is shown and later
            // replaced on the rebind.
            setSnippetText(holder.title, file);
        }
        if (holder.time != null) {
            String name = UserNames.getFallbackNameInBinder(file.getCreator(), searchItem.getInnerBoard());
            holder.time.setText(name + " • " + DateFormatUtils.formatDateOrYear(file.getCreatedTime()));
        }
        if (holder.fileIcon != null) {
            // The icon is resized on each bind because signature rows share this layout and set it
            // to 44dp; a reused view would otherwise keep the other size.
            ViewGroup.LayoutParams layoutParams = holder.fileIcon.getLayoutParams();
            layoutParams.width = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_58);
            layoutParams.height = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_58);
            holder.fileIcon.setLayoutParams(layoutParams);
            // The tag records which file this view shows, so thumbnail loads that finish after the
            // row is reused for another file are skipped.
            holder.fileIcon.setTag(file.getId());
            // A first page with no thumbnail path and page type 0 gets a drawable built from the
            // page; any other case, including a missing first page, goes through loadThumbnail.
            if (file.getFirstPage() != null && StringUtils.isNullOrEmpty(file.getFirstPage().getThumbnailPath()) && file.getFirstPage().getPageType() == 0) {
                loadDefaultThumbnail(holder, file);
            } else {
                loadThumbnail(holder, file);
            }
        }

        if (holder.workFlowIcon != null) {
            holder.workFlowIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first call stores the width; listeners from other rows that fire later see a
     * nonzero value and do nothing, so the full rebind happens once.
     */
    private void updateMaxTextWidth(ResultViewHolder holder) {
        if (maxTextWidth == 0) {
            maxTextWidth = holder.title.getWidth();
            notifyDataSetChanged();
        }
    }

    /**
     * Shortens the file name to one line of the measured width while keeping its extension, then
     * applies keyword highlighting; a null name is treated as empty.
     */
    private void setSnippetText(TextView snippetText, File2 file) {
        String cleaned = file.getName();
        if (cleaned == null) {
            cleaned = "";
        }

        if (maxTextWidth != 0) {
            // The index is where the first line ends at maxTextWidth; when the whole name fits it
            // equals the name's length and no truncation happens.
            int computeTruncateIndex = computeTruncateIndex(cleaned, snippetText.getPaint(), maxTextWidth);
            if (cleaned.length() > computeTruncateIndex) {
                // prepare the truncation mark avoids cut off extension type
                String extName = CoreFileUtils.getFileExtension(file);
                int extLength = StringUtils.isNullOrEmpty(extName) ? 0 : extName.length() + 1;
                // (computeTruncateIndex - 3) -> leave room for the ellipsis
                // consider extension name
                computeTruncateIndex = (computeTruncateIndex - 3) - extLength;
                // cut off the snippet text
                cleaned = computeTruncateIndex > 0
                        ? cleaned.substring(0, computeTruncateIndex) + "..." + (StringUtils.isNullOrEmpty(extName) ? "" : ("." + extName))
                        : cleaned;
            }
        }
        highlighter.highlight(cleaned, keyword).applyTo(snippetText);
    }

    /**
     * Loads the first page's thumbnail into the icon with rounded 6dp corners, showing the
     * file-type icon from the extension while loading and on error. The tag check skips views
     * reused for another file, and destroyed activities are skipped because Glide.with rejects
     * them.
     */
    private void bindFileThumbnailImage(ResultViewHolder holder, File2 file) {
        if (holder.fileIcon.getTag().equals(file.getId())) {
            RequestOptions options = new RequestOptions();
            options.placeholder(FileListUtils.getFileTypeIcon(CoreFileUtils.getFileExtension(file)))
                    .error(FileListUtils.getFileTypeIcon(CoreFileUtils.getFileExtension(file)))
                    .transform(new RoundedCornersTransformation(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6)));

            if (!activity.isDestroyed()) {
                Glide.with(activity)
                        .load(file.getFirstPage() != null ? file.getFirstPage().getThumbnailPath() : "")
                        .apply(options).into(holder.fileIcon);
            }
        }
    }

    /**
     * When the first page exists but has no thumbnail path, binds once right away, then asks the
     * page for its original image and binds again on completion or error; otherwise binds once.
     */
    private void loadThumbnail(ResultViewHolder holder, File2 file) {
        BinderPage page = file.getFirstPage();

        String thumbnailPath = page != null ? page.getThumbnailPath() : "";
        boolean shouldLoadFileThumbnail = StringUtils.isNullOrEmpty(thumbnailPath) && page != null;
        if (shouldLoadFileThumbnail) {
            bindFileThumbnailImage(holder, file);
            // These callbacks can arrive after the row was reused; bindFileThumbnailImage's tag
            // check ignores them in that case.
            page.ensureOriginalImagePath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgress(String s, long l, long l1) {

                }

                @Override
                public void onComplete2(String s, String s1) {
                    bindFileThumbnailImage(holder, file);
                }

                @Override
                public void onError10(String s, int i, String s1) {
                    bindFileThumbnailImage(holder, file);
                }
            });
        } else {
            bindFileThumbnailImage(holder, file);
        }
    }

    /**
     * For pages without a thumbnail, loads a drawable built by PageHelper from the first page,
     * using the same drawable as model, placeholder and error image, with rounded 6dp corners;
     * same reuse and destroyed-activity checks as bindFileThumbnailImage.
     */
    private void loadDefaultThumbnail(ResultViewHolder holder, File2 file) {
        if (holder.fileIcon.getTag().equals(file.getId())) {
            RequestOptions options = new RequestOptions();
            options.transform(new RoundedCornersTransformation(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6)))
                    .placeholder(PageHelper.createPageDrawable(file.getFirstPage()))
                    .error(PageHelper.createPageDrawable(file.getFirstPage()));

            if (!activity.isDestroyed()) {
                Glide.with(activity)
                        .load(PageHelper.createPageDrawable(file.getFirstPage()))
                        .apply(options).skipMemoryCache(false).into(holder.fileIcon);
            }
        }
    }

    /**
     * Fills a meeting row: a time range from start to end in the user's 12 or 24 hour format, a
     * month and day badge from the start time, and the highlighted meeting name.
     */
    private void bindSessionItem(ResultViewHolder holder, SearchItem searchItem) {
        UserBinder meet = (UserBinder) searchItem.toEntity();
        long meetStartTime = BinderUtil.getMeetStartTime(meet);
        long meetEndTime = BinderUtil.getMeetEndTime(meet);
        String fromTime = DateUtils.formatDateTime(activity, meetStartTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlags(activity));
        String toTime = DateUtils.formatDateTime(activity, meetEndTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlags(activity));
        if (holder.time != null) {
            holder.time.setText(ApplicationDelegate.getFormattedString(R.string.x_dash_x, fromTime, toTime));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(meetStartTime);
        // %tb gives the short month name in the default locale and %td the zero-padded day, so a
        // start on the 5th of March shows "Mar" and "05".
        if (holder.month != null) {
            holder.month.setText(String.format("%tb", calendar));
        }
        if (holder.date != null) {
            holder.date.setText(String.format("%td", calendar));
        }
        if (holder.title != null) {
            highlighter.highlight(meet.getDisplayName(), keyword).applyTo(holder.title);
        }
    }

    /**
     * Fills a transaction row: an integration icon or a built-in icon by transaction kind,
     * workspace name, archived indicator, highlighted title, and creator with date.
     */
    private void bindTransactionItem(ResultViewHolder holder, SearchItem searchItem) {
        Transaction transaction = (Transaction) searchItem.toEntity();
        if (holder.transIcon != null) {
            if (FeedItemFactory.isIntegration(transaction)) {
                FeedItemFactory.loadIcon(activity, transaction, holder.transIcon, IconType.ACTION_ICON);
            } else {
                int transactionIcon = BinderActionUtil.getTransactionIconRes(transaction);
                holder.transIcon.setImageResource(transactionIcon);
            }
        }
        if (holder.binderName != null) {
            holder.binderName.setText(BinderUtil.getChannelDisplayName(searchItem.getInnerBoard()));
        }
        if (holder.archivedIndicator != null) {
            holder.archivedIndicator.setVisibility(BinderUtil.isMeetInvitedByMe(searchItem) ? View.VISIBLE : View.GONE);
        }
        if (holder.title != null) {
            highlighter.highlight(transaction.getTitle(), keyword).applyTo(holder.title);
        }
        if (holder.content != null) {
            String name = UserNames.getFallbackUserName(transaction.getCreator());
            holder.content.setText(name + " • " + DateFormatUtils.formatDateOrYear(transaction.getCreatedTime()));
        }

        // A Board made from the transaction's object id decides whether the workflow icon is
        // shown.
        Board innerBoard = new Board(transaction.getObjectId());
        if (holder.workFlowIcon != null) {
            holder.workFlowIcon.setVisibility(innerBoard.isBoardType() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills a workspace row: cover, a badge shown when the user is session host, highlighted name,
     * archived state from the board itself, and a member count with creation date.
     */
    private void bindUserBoardItem(ResultViewHolder holder, SearchItem searchItem) {
        UserBinder userBoard = (UserBinder) searchItem.toEntity();
        if (holder.workspaceCover != null) {
            CoverLoader.showFlowCoverAuto(holder.workspaceCover, userBoard);
        }
        if (holder.workspaceBadge != null) {
            holder.workspaceBadge.setVisibility(MeetUiUtil.isSessionHost(userBoard) ? View.VISIBLE : View.GONE);
        }
        if (holder.workspaceName != null) {
            highlighter.highlight(BinderUtil.getMeetDisplayName(userBoard), keyword).applyTo(holder.workspaceName);
        }
        if (holder.archivedIndicator != null) {
            holder.archivedIndicator.setVisibility(userBoard.isArchive() ? View.VISIBLE : View.GONE);
        }
        if (holder.workspaceMemberTime != null) {
            // The member count is passed both as the plural selector and as the format argument,
            // for example "5 Members • Created on" followed by the formatted date.
            String workspaceMemberTime = ApplicationDelegate.getQuantityString2(R.plurals.x_Members, userBoard.getTotalMembers(), userBoard.getTotalMembers()) +
                    " • " + ApplicationDelegate.getFormattedString(R.string.Created_on_x, DateFormatUtils.formatDateOrYear(userBoard.getCreatedTime()));
            holder.workspaceMemberTime.setText(workspaceMemberTime);
        }
    }

    /**
     * Fills a to-do row: workspace name, archived indicator, highlighted title, creator with date,
     * and the workflow icon when the object id names a board of board type.
     */
    private void bindTodoItem(ResultViewHolder holder, SearchItem searchItem) {
        Task2 todo = (Task2) searchItem.toEntity();
        if (holder.binderName != null) {
            holder.binderName.setText(BinderUtil.getChannelDisplayName(searchItem.getInnerBoard()));
        }
        if (holder.archivedIndicator != null) {
            holder.archivedIndicator.setVisibility(BinderUtil.isMeetInvitedByMe(searchItem) ? View.VISIBLE : View.GONE);
        }
        if (holder.title != null) {
            highlighter.highlight(todo.getTitle(), keyword).applyTo(holder.title);
        }
        if (holder.time != null) {
            holder.time.setText(UserNames.getFallbackUserName(todo.getCreator()) + " • " + DateFormatUtils.formatDateOrYear(todo.getCreatedTime()));
        }

        Board innerBoard = new Board(todo.getObjectId());
        if (holder.workFlowIcon != null) {
            holder.workFlowIcon.setVisibility(innerBoard.isBoardType() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills a signature row in the shared file layout with a fixed e-sign icon at 44dp; the
     * workflow icon is updated only when the layout has a file icon view.
     */
    private void bindSignatureItem(ResultViewHolder holder, SearchItem searchItem) {
        SignatureFile signature = (SignatureFile) searchItem.toEntity();
        if (holder.binderName != null) {
            holder.binderName.setText(BinderUtil.getChannelDisplayName(searchItem.getInnerBoard()));
        }
        if (holder.title != null) {
            highlighter.highlight(signature.getName(), keyword).applyTo(holder.title);
        }
        if (holder.time != null) {
            holder.time.setText(UserNames.getFallbackUserName(signature.getCreator()) + " • " + DateFormatUtils.formatDateOrYear(signature.getCreatedTime()));
        }
        if (holder.fileIcon != null) {
            ViewGroup.LayoutParams layoutParams = holder.fileIcon.getLayoutParams();
            layoutParams.width = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_44);
            layoutParams.height = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_44);
            holder.fileIcon.setLayoutParams(layoutParams);
            holder.fileIcon.setImageResource(R.drawable.ic_action_type_esign);

            Board innerBoard = new Board(signature.getObjectId());
            if (holder.workFlowIcon != null) {
                holder.workFlowIcon.setVisibility(innerBoard.isBoardType() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * View type 0 inflates the filter header; types 1 to 6 each have a result layout, and any
     * other value falls back to the message layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_search_filter, parent, false);
            FilterViewHolder holder = new FilterViewHolder(view);
            return holder;
        } else {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_messages_item, parent, false);
            } else if (viewType == 2) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_files_item, parent, false);
            } else if (viewType == 3) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_todos_item, parent, false);
            } else if (viewType == 4) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_meet_item, parent, false);
            } else if (viewType == 5) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_transactions_item, parent, false);
            } else if (viewType == 6) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_userboard_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_messages_item, parent, false);
            }

            ResultViewHolder holder = new ResultViewHolder(view);
            return holder;
        }
    }

    /**
     * Sessions are resolved through the meet lookup; every other type shows a spinner, loads the
     * item's binder by board id, and opens the result by type once the binder arrives. Both
     * callback paths dismiss the spinner.
     */
    private void onItemClick(String searchType, SearchItem searchItem, View view) {
        if ("session".equals(searchType)) {
            queryMeetAndOpen(searchItem);
        } else {
            ProgressHudManager.showSpinner(activity);
            ResultCallback2<UserBinder> callback = new ResultCallback2<UserBinder>() {
                @Override
                public void onResult(UserBinder userBinder) {
                    ProgressHudManager.dismiss2();
                    // A null binder means the content can no longer be loaded, so the user sees
                    // the missing-item dialog instead of a screen.
                    if (null == userBinder) {
                        showItemMissingDialog();
                        return;
                    }
                    if (isCommentType(searchType)) {
                        openCommentResult(userBinder, searchItem);
                    } else if ("file".equals(searchType) || "signature".equals(searchType)) {
                        openFileResult(userBinder, searchItem, searchType);
                    } else if ("todo".equals(searchType)) {
                        openTodoResult(userBinder, searchItem);
                    } else if ("transaction".equals(searchType)) {
                        openTransactionResult(userBinder, searchItem);
                    } else if ("user_board".equals(searchType)) {
                        openUserBoardResult(userBinder, searchItem);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    ProgressHudManager.dismiss2();
                    // Load errors are only logged here; no dialog is shown, unlike the session
                    // path.
                    NativeLogger.logError(TAG, "errorCode==" + errorCode + " ,message==" + message);
                }
            };

            MepCoreManager.getInstance().getActivityManager().loadBinder(searchItem.getBoardId(), callback);

        }
    }

    /**
     * Four comment kinds share the message layout, binding and open path.
     */
    static boolean isCommentType(String type) {
        return "comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type);
    }

    /**
     * Opens the chat at the feed's sequence number through the member callback; does nothing if
     * the controller or callback is missing.
     */
    final void openCommentResult(UserBinder userBinder, SearchItem searchItem) {
        if (globalSearchController != null && globalSearchController.getMemberCallback() != null) {
            globalSearchController.getMemberCallback().onSelected(null, new Message2(new Chat(userBinder), String.valueOf(searchItem.getFeedSequence())));
        }
    }

    /**
     * Opens the chat at the feed sequence (user boards at "0"), then passes the entity to the
     * category callback as a File2; for signatures the entity's object id is first set to the
     * board id.
     */
    final void openFileResult(UserBinder userBinder, SearchItem searchItem, String searchType) {
        if (globalSearchController != null && globalSearchController.getMemberCallback() != null) {
            // user boards open at sequence 0
            String sequenceString = userBinder.isUserBoard() ? "0" : String.valueOf(searchItem.getFeedSequence());
            globalSearchController.getMemberCallback().onSelected(null, new Message2(new Chat(userBinder), sequenceString));
        }
        Board board = new Board();
        board.setObjectId(searchItem.getBoardId());
        EntityBase entityBase = searchItem.toEntity();
        if ("signature".equals(searchType)) {
            entityBase.setObjectId(searchItem.getBoardId());
        }

        if (globalSearchController != null && globalSearchController.getCategoryCallback() != null) {
            globalSearchController.getCategoryCallback().onSelected(null, (File2) entityBase);
        }
    }

    final void openTodoResult(UserBinder userBinder, SearchItem searchItem) {
        if (globalSearchController != null && globalSearchController.getMemberCallback() != null) {
            // user boards open at sequence 0
            String sequenceString = userBinder.isUserBoard() ? "0" : String.valueOf(searchItem.getFeedSequence());
            globalSearchController.getMemberCallback().onSelected(null, new Message2(new Chat(userBinder), sequenceString));
        }
        if (globalSearchController != null && globalSearchController.getTodoCallback() != null) {
            globalSearchController.getTodoCallback().onSelected(null, new Todo((Task2) searchItem.toEntity()));
        }
    }

    /**
     * Opens the chat, then queues a unique action that can run only once a chat or workspace
     * activity is current; it sets the transaction's object id to the binder's board id and hands
     * it to chatOpenListener, if one is set.
     */
    final void openTransactionResult(UserBinder userBinder, SearchItem searchItem) {
        if (globalSearchController != null && globalSearchController.getMemberCallback() != null) {
            // user boards open with an empty sequence
            String sequenceString = userBinder.isUserBoard() ? "" : String.valueOf(searchItem.getFeedSequence());
            globalSearchController.getMemberCallback().onSelected(null, new Message2(new Chat(userBinder), sequenceString));
        }
        ActionQueue.getInstance().enqueue(new UniqueAction() {
            @Override
            public boolean canStart(Activity activity) {
                return activity instanceof OpenChat.ChatActivity || activity instanceof BaseWorkspaceActivity;
            }

            @Override
            public void run(Activity activity) {
                if (chatOpenListener != null) {
                    Transaction transaction = (Transaction) searchItem.toEntity();
                    transaction.setObjectId(userBinder.getBoardId());
                    chatOpenListener.openChat(transaction);
                }
            }
        });
    }

    /**
     * Workspace results open only the chat callback, with no sequence.
     */
    final void openUserBoardResult(UserBinder userBinder, SearchItem searchItem) {
        if (globalSearchController != null && globalSearchController.getChatCallback() != null) {
            globalSearchController.getChatCallback().onSelected(null, new Chat(userBinder));
        }
    }

    /**
     * Fetches the meet by its session key and board id, and opens it only when the returned binder
     * has a session belonging to the current user; a null binder, no such session, or an error all
     * show the missing-item dialog.
     */
    private void queryMeetAndOpen(SearchItem searchItem) {
        ResultCallback2<UserBinder> callback = new ResultCallback2<UserBinder>() {

            @Override
            public void onResult(UserBinder userBinder) {
                boolean userBinderWithSelfExist = false;
                if (null != userBinder) {
                    for (BoardUserGroup session : userBinder.getSessions()) {
                        if (session.isMyself2()) {
                            userBinderWithSelfExist = true;
                            break;
                        }
                    }
                }

                if (null == userBinder || !userBinderWithSelfExist) {
                    showItemMissingDialog();
                    return;
                }
                if (globalSearchController != null && globalSearchController.getUserBinderCallback() != null) {
                    globalSearchController.getUserBinderCallback().onSelected(null, userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                showItemMissingDialog();
                NativeLogger.logError(TAG, "queryMeet errorCode==" + errorCode + " ,message==" + message);
            }
        };

        String sessionKey = ((UserBinder) searchItem.toEntity()).getMeetSessionKey();
        InteractorFactory.getInstance().getNotificationInteractor().fetchMeet(sessionKey, searchItem.getBoardId(), null, false, callback);
    }

    /**
     * A plain notice with a single Dismiss button whose null listener just closes the dialog.
     */
    final void showItemMissingDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.No_longer_exists)
                .setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
                .setNegativeButton(R.string.Dismiss, null);

        dialogBuilder.show();
    }

    /**
     * The lambda captures the type and item bound now; a later bind replaces the listener, so a
     * reused view never opens a stale item.
     */
    private void bindItemClick(RecyclerView.ViewHolder holder, String type, SearchItem searchItem) {
        holder.itemView.setOnClickListener(view -> onItemClick(type, searchItem, view));
    }

    /**
     * Implemented by the host to open a transaction; used only by the queued action in
     * openTransactionResult.
     */
    interface ChatOpenListener {
        void openChat(Transaction transaction);
    }

    /**
     * Returns the character offset where the first line ends when the text is laid out at maxWidth
     * with the given paint; empty or null text returns 0, and a text that fits on one line returns
     * its full length.
     */
    private int computeTruncateIndex(String snippetText, TextPaint textPaint, int maxWidth) {
        if (StringUtils.isNullOrEmpty(snippetText)) {
            return 0;
        }
        // index where the first line ends at the given width
        StaticLayout staticLayout = new StaticLayout(snippetText, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        return staticLayout.getLineEnd(0);
    }

    /**
     * Adds to the same list given to setItems and rebinds every row; resultCount is not updated.
     */
    public void appendItems(List<SearchItem> addedItems) {
        items.addAll(addedItems);
        notifyDataSetChanged();
    }


    /**
     * Holds the header's filter label, its layout, the active-filter count and the optional result
     * count.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView filterName;
        ConstraintLayout filterLayout;
        TextView filterCount;
        TextView resultCount;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            filterName = itemView.findViewById(R.id.tv_filter);
            filterLayout = itemView.findViewById(R.id.filter_layout);
            filterCount = itemView.findViewById(R.id.tv_filter_count);
            resultCount = itemView.findViewById(R.id.tv_result_count);
        }
    }

    /**
     * One holder type serves all six result layouts; any view a layout lacks is null, which is why
     * every bind method checks each field before use.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView binderName;
        MXCoverView avatar;
        TextView userName;
        TextView time;
        TextView content;
        ImageView fileIcon;
        TextView title;
        View dateLayout;
        TextView month;
        TextView date;
        ImageView transIcon;
        WorkFlowIndicator workFlowIcon;
        MXCoverView workspaceCover;
        AppCompatImageView workspaceBadge;
        TextView workspaceName;
        TextView workspaceMemberTime;
        AppCompatImageView archivedIndicator;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            binderName = itemView.findViewById(R.id.tv_result_binder_name);
            avatar = itemView.findViewById(R.id.user_avatar);
            userName = itemView.findViewById(R.id.tv_user_name);
            time = itemView.findViewById(R.id.tv_time);
            content = itemView.findViewById(R.id.tv_content);
            fileIcon = itemView.findViewById(R.id.iv_file);
            title = itemView.findViewById(R.id.tv_title);
            dateLayout = itemView.findViewById(R.id.layout_date);
            // The date badge background is tinted to colorPrimary once, when the holder is
            // created, using the same multiply-by-black filter as the header.
            if (dateLayout != null) {
                int primaryColor = MaterialColors.getColor(dateLayout, R.attr.colorPrimary);
                Drawable backgroundDrawable = dateLayout.getBackground();
                ColorFilter colorFilter = new LightingColorFilter(Color.BLACK, primaryColor);
                backgroundDrawable.setColorFilter(colorFilter);
            }
            month = itemView.findViewById(R.id.tv_month);
            date = itemView.findViewById(R.id.tv_date);
            transIcon = itemView.findViewById(R.id.iv_trans);
            workFlowIcon = itemView.findViewById(R.id.iv_work_flow_icon);

            workspaceCover = itemView.findViewById(R.id.workspace_cover);
            workspaceBadge = itemView.findViewById(R.id.iv_workspace_ext_badge);
            workspaceName = itemView.findViewById(R.id.workspace_name);
            workspaceMemberTime = itemView.findViewById(R.id.tv_workspace_member_time);
            archivedIndicator = itemView.findViewById(R.id.iv_archived_indicator);

        }
    }

    /**
     * Glide transformation that center-crops the image to the target size and then rounds its
     * corners by radius pixels.
     */
    class RoundedCornersTransformation extends BitmapTransformation {
        private int radius;

        /**
         * Fixed identity bytes written into the disk cache key so results of this transformation
         * are cached apart from other transformations.
         */
        private final byte[] idBytes = ("com.bumptech.glide.load.resource.bitmap" + ".RoundedCorners").getBytes(Key.CHARSET);

        public RoundedCornersTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The key is the identity bytes followed by the radius as four big-endian bytes, for
            // example radius 12 adds 00 00 00 0C, so different radii get separate cache entries.
            messageDigest.update(idBytes);
            messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap bitmap, int outWidth, int
                outHeight) {
            // Cropping first fills the output size exactly, so the rounded corners sit at the
            // visible edges of the image.
            Bitmap transformed = TransformationUtils.centerCrop(pool, bitmap, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, transformed, radius);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof RoundedCornersTransformation) {
                RoundedCornersTransformation other = (RoundedCornersTransformation) o;
                return radius == other.radius;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines a fixed seed with the radius's hash, so equal radii give equal hash codes
            // as equals requires.
            return Util.hashCode(-569625254, Util.hashCode
                    (radius));
        }
    }
}
