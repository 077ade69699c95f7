/*
 * Shows the header of a position comment screen: a page preview carrying the comment's index at
 * its x/y position, and below it the author's name, time, avatar and text. The page comes from the
 * arguments when they carry binderId, pageId, x and y, and from the comment otherwise, so setArgs
 * must run before setBaseObject. bind hides the text block for outgoing rows that have comments
 * and for comments without an object id. It also defers the thumbnail to the preview's message
 * queue. Incoming holders open the page when the preview is tapped, and long clicks on the text
 * are passed to the row view.
 */
package comment.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.action.FlowItemViewHolder;
import app.core2.ApplicationDelegate;
import app.image.AvatarUtils;
import app.image.DateTextFormatter;
import app.image.FileUtils;
import app.image.PageHelper;
import app.image.UserNames;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.ui.RichTextElement;

import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class PositionCommentViewHolder extends FlowItemViewHolder<BinderPositionComment> {

    private RelativeLayout textCommentLayout;
    private MXAvatarImageView avatarView;
    private NameAndTimeTextView nameTimeView;
    private FlexibleRichTextView commentText;

    private PositionCommentPreview pagePreview;
    /**
     * Set only in setBaseObject, so whenever it is non-null the base object is set too, which
     * showThumbnail relies on.
     */
    private BinderPage page;
    private Bundle arguments;
    /**
     * The position taken from the arguments; it is used only while the comment has no id, since
     * showThumbnail otherwise reads the comment's own x and y.
     */
    private float pageX;
    private float pageY;

    public PositionCommentViewHolder(Context context, View view, Listener listener) {
        this(context, view, listener, false);
    }

    public void setArgs(Bundle bundle) {
        this.arguments = bundle;
    }

    @Override
    public void setBaseObject(final BinderPositionComment element) {
        super.setBaseObject(element);
        // All four keys must be present to build the page from the arguments; if any one is
        // missing, the comment's own page is used.
        if (arguments == null || !arguments.containsKey("pageId") || !arguments.containsKey("binderId")
                || !arguments.containsKey("x") || !arguments.containsKey("y")) {
            this.page = baseObject.getPage();
        } else {
            String binderId = arguments.getString("binderId");
            String pageId = arguments.getString("pageId");
            page = new BinderPage();
            page.setObjectId(binderId);
            page.setId(pageId);
            // The value is cast to int and then stored as a float, so the fraction is dropped:
            // 12.7 becomes 12.0.
            pageX = (int) arguments.getFloat("x");
            pageY = (int) arguments.getFloat("y");
        }
    }

    @Override
    public void bind(int itemViewType) {
        super.bind(itemViewType);
        // post runs loadThumbnail later from the preview's message queue rather than inside bind.
        pagePreview.post(this::loadThumbnail);

        // The object id check also guards the Board built from that id below.
        if (outgoing && feedRow.getTotalComments() != 0) {
            textCommentLayout.setVisibility(View.GONE);
        } else if (baseObject == null || TextUtils.isEmpty(baseObject.getObjectId())) {
            textCommentLayout.setVisibility(View.GONE);
        } else {
            textCommentLayout.setVisibility(View.VISIBLE);
            BoardUserGroup user = baseObject.getActor();
            if (nameTimeView != null) {
                final String userNameInitials = UserNames.getContactInitialsInBinder(user,
                        new Board(baseObject.getObjectId()));
                nameTimeView.setNameAndTime(userNameInitials,
                        DateTextFormatter.formatTodayOrDateTime(baseObject.getCreatedTime()));
            }

            String url = user != null ? AvatarUtils.getAvatarUrl(user) : null;
            if (avatarView != null) {
                String initials = UserNames.getUserInitials(user);
                avatarView.showAvatar(url, initials);
            }

            if (commentText != null) {
                String message = FileUtils.getDisplayName(baseObject);
                if (baseObject.isEdited()) {
                    // Edited comments get a fixed marker appended to the text that is handed to
                    // the rich text view.
                    message += "~!@#_EDIT_TAG_~!@#";
                }
                commentText.setText(message);
            }
        }
    }

    private void loadThumbnail() {
        loadThumbnailPath();
    }

    private void loadThumbnailPath() {
        if (page != null) {
            String thumbnailPath = page.getThumbnailPath();
            if (TextUtils.isEmpty(thumbnailPath)) {
                // With no stored path, the thumbnail is fetched asynchronously. Progress is
                // ignored, and a failure is only logged and leaves the preview as it was.
                page.ensureThumbnailPath(new EntityBase.OnDownloadListener() {

                    @Override
                    public void onProgress(String fileUriStr, long progress, long total) {
                    }

                    @Override
                    public void onComplete2(String requestId, String path) {
                        showThumbnail(path);
                    }

                    @Override
                    public void onError10(String requestId, int errorCode, String message) {
                        Log.e("downloadThumbnailPath", "errorCode={}, message={}", errorCode, message);
                    }
                });
            } else {
                showThumbnail(thumbnailPath);
            }
        }
    }

    private void showThumbnail(String thumbnailPath) {
        int index = 0;
        int x = (int) pageX;
        int y = (int) pageY;
        // A comment with an id supplies its own index and position. Otherwise index 0 and the
        // argument position are used; for example, x 12.0 from the arguments becomes 12.
        if (!TextUtils.isEmpty(baseObject.getId())) {
            index = baseObject.getPositionCommentIndex();
            x = baseObject.getX();
            y = baseObject.getY();
        }

        // Without a thumbnail the page is drawn from its own drawable
        if (TextUtils.isEmpty(thumbnailPath)) {
            Drawable pageDrawable = PageHelper.createPageDrawable(page);
            Bitmap bitmap = AndroidUtils.drawableToBitmap(pageDrawable);
            // Page width and height are truncated to int, and the same index, position and
            // rotation go to both preview forms.
            pagePreview.setPreviewBitmap(bitmap, index, (int) page.getWidth(), (int) page.getHeight(), x, y, page.getRotate());
        } else {
            pagePreview.setPreviewUrl(thumbnailPath, index, (int) page.getWidth(), (int) page.getHeight(), x, y, page.getRotate());
        }
    }

    /**
     * Navigates to the comment's own page, not to one built from the arguments. Without a feed
     * row, nothing happens.
     */
    private void onPreviewClicked(View v) {
        if (feedRow != null) {
            Board board = new Board();
            board.setObjectId(feedRow.getType());
            BinderPage page = baseObject.getPage();
            Folder parent = null;
            if (page != null) {
                File2 pageFile = page.getFile();
                if (pageFile != null) {
                    parent = pageFile.getParent();
                    // A parent folder of type 20 selects page-view mode. Every other case,
                    // including a missing file or parent, uses the plain page view.
                    if (parent != null && parent.getFolderType() == 20) {
                        Navigator.navigateToPageViewMode(activity, board, page, true, true, true);
                        return;
                    }
                }
            }
            Navigator.navigateToPageView2(context, board, baseObject.getPage());
        }
    }

    public PositionCommentViewHolder(Context context, View view, Listener listener, boolean outgoing) {
        super(context, view, listener, outgoing);
        pagePreview = view.findViewById(R.id.page_preview);
        // Outgoing holders get no listener for taps on the preview.
        if (!outgoing) {
            pagePreview.setOnClickListener(this::onPreviewClicked);
        }

        textCommentLayout = view.findViewById(R.id.layout_text_comment);
        // Stays hidden until bind decides the text block has content to show.
        textCommentLayout.setVisibility(View.GONE);
        avatarView = view.findViewById(R.id.iv_avatar);
        nameTimeView = view.findViewById(R.id.tv_name_and_time);
        commentText = view.findViewById(R.id.tv_comment);
        commentText.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {

            @Override
            public void onImageClick(ImageView v) {
                // The image's source URL is kept in the view's tag, and an empty tag ends the tap.
                String src = (String) v.getTag();
                if (TextUtils.isEmpty(src)) {
                    return;
                }
                URL url = null;
                try {
                    url = new URL(src);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                UIDeviceHelper.openWebUrl(ApplicationDelegate.getContext(), url);
            }

            @Override
            public boolean onViewLongClick(View v) {
                // Long clicks on rich text are forwarded to the row view and reported as consumed
                // by returning true.
                view.performLongClick();
                return true;
            }

            @Override
            public void onViewAction(View v) {
            }

            @Override
            public void onElementClick(RichTextElement element) {
            }

            @Override
            public void onViewClick(View v) {
            }

        });

        // The plain long-click listener forwards to the row view in the same way.
        commentText.setOnLongClickListener(v -> triggerLongClick(view, v));
    }

    private static boolean triggerLongClick(View view, View v) {
        view.performLongClick();
        return true;
    }
}
