package com.belrazo.binder.ui.chat;

import app.mvp.BaseFeedAdapter;

import app.branding.BrandingManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.action.AudioItemViewHolder;
import app.binder.BinderService;
import app.feed.model.DecoratedFeed;
import app.image.BinderUtil;
import app.image.PageHelper;
import app.model.BinderPage;
import model.BoardMember;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.Task2;
import parcel.ParcelUtils;
import java.util.List;

/**
 * Adapter for chat feed rows. It routes taps and long presses on row child views to a single
 * ChatItemListener as ChatItemAction values. Every listener call is guarded, so all actions are
 * dropped while no listener is set.
 */
public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed> implements View.OnClickListener,
        View.OnLongClickListener {

    public enum ChatMode {
        NONE, CHAT
    }

    public enum ChatItemAction {
        AUDIO, AVATAR, AVATAR_LONG, VIDEO,
        PAGE, EDIT_PAGE, EMAIL_RESOURCE, EMAIL_RESOURCE_SHARE,
        TODO, TODO_ACTIVITIES, NOTE, CONTAINER_LONG,
        BEGINNING_EDIT, BEGINNING_ADD_MEMBERS, BEGINNING_ADD_SERVICE, BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING, JOIN_MEET, CANCEL_UPLOADING, MXBUTTON, SIGN,
        FLOW, FLOW_SHOW_KEYBOARD, ESIGN_ATTACHMENT,
        TRANSACTION_ATTACHMENT,
        TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE,
        SAVE_CONTACT,
        SHOW_CONTACT_DETAILS,
        INITIATE_AUDIO_CALL,
        WORKFLOW_STEP
    }

    enum BadgeKind{
        QUOTE,FILE, MEET, TODO, TRANSACTION
    }

    public interface ChatItemListener {
        void onItemStateChanged(Feed2 vo, String action, boolean isManualDelete);

        void onItemClicked(Feed2 vo);

        void onMentionsClicked(Feed2 vo, String email, List<String> emailList);

        void onActionTriggered(ChatItemAction action, DecoratedFeed feed, View v, Object tagData);
    }

    private BoardMember attachmentBinder;
    private EntityBase chatPresenter;
    private BitmapDrawable cachedDrawable9;
    private BitmapDrawable cachedDrawable3;
    private BitmapDrawable audioDrawable;
    private ChatItemListener listener;
    private Bitmap fileIcon;
    private int fontSize = BrandingManager.getInstance().getOutgoingBackgroundColor2();
    private int imageMaxHeight = BrandingManager.getInstance().getIncomingBackgroundColor2();
    private int maxLines = 0;

    private int actionMode = 0;
    private Handler uiHandler = new Handler();

    @Override
    public void notifyDataSetChanged() {
        if (uiHandler != null) {
            // Pending posts on the UI handler are dropped before every refresh, so a queued
            // callback cannot run against rows the refresh has just rebound.
            uiHandler.removeCallbacksAndMessages(null);
        }

        super.notifyDataSetChanged();

        // A zero maxLines leaves fontSize at its current value; only a non-zero value replaces it,
        // and only after the base refresh has run.
        if (maxLines != 0) {
            fontSize = maxLines;
        }

        // Zero in actionMode is likewise treated as "no override", so imageMaxHeight keeps its
        // previous value.
        if (actionMode != 0) {
            imageMaxHeight = actionMode;
        }
    }

    public void onUserEnterBinder(BinderService.ItemState state) {

        Log.d("ChatListViewAdapter", "onUserEnterBinder email = {} ", state.item.getEmail());

        // Read status changes are ignored entirely when read status is not shown.
        if (!shouldShowReadStatus()) {
            return;
        }

        // The list is refreshed only when the member who entered matches the tracked member by id.
        // attachmentBinder may be null, and then nothing happens.
        if (attachmentBinder != null && attachmentBinder.getId().equals(state.item.getId())) {
            // The earliest item is selected before the refresh so that the rebound rows reflect
            // the new selection.
            selectEarliestItem();
            notifyDataSetChanged();
        }
    }

    public void setListener(ChatItemListener listener) {
        this.listener = listener;
    }

    public void setChatUser(EntityBase chatPresenter) {
        this.chatPresenter = chatPresenter;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only views tagged with a DecoratedFeed are handled. An untagged or foreign-tagged view
        // is ignored before any id check, including the cancel button.
        if (!(v.getTag() instanceof DecoratedFeed)) {
            return;
        }
        final DecoratedFeed df = (DecoratedFeed) v.getTag();
        // Cancelling an upload is routed before the validity check, so it still reaches the
        // listener for a feed that is no longer valid.
        if (viewId == R.id.iv_cancel) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.CANCEL_UPLOADING, df, v, v.getTag());
            }
            return;
        }

        // Every branch below reads the feed, so an invalid or missing feed stops here. The
        // add-members button is also below this check and needs a valid feed too.
        if (df == null || !df.isValid()) {
            return;
        }
        final Feed2 vo = df.getFeed();
        // A branch that leaves action null sends nothing through the shared dispatch at the end.
        // Branches that return, or that call the listener themselves, bypass that dispatch.
        ChatItemAction action = null;

        if (viewId == R.id.iv_play_btn) {
            action = ChatItemAction.AUDIO;
        } else if (viewId == R.id.iv_pic_src || viewId == R.id.iv_video_src) {
            // Feeds of type 250 are not opened from their image, the info container, the file name
            // or the text info.
            if (vo.getFeedType() == 250) return;
            action = (df.getViewType() == 19) ? ChatItemAction.SIGN : ChatItemAction.PAGE;
        } else if (viewId == R.id.layout_info_container || viewId == R.id.tv_comment) {
            // While selection mode is on, tapping the body must not open anything, so the tap is
            // left to the selection handling.
            if (df.isSelectionMode()) {
                return;
            }
            if (vo.getFeedType() == 250) return;
            if (vo.isTodoFeed()) {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
                return;
            }
            // The info container maps the row's view type to an action. Types not listed here open
            // the page.
            if (df.getViewType() == 6) {
                action = ChatItemAction.PAGE;
            } else if (df.getViewType() == 24) {
                action = ChatItemAction.SHOW_CONTACT_DETAILS;
            } else if ((df.getViewType() == 25) || (df.getViewType() == 13)
                    || (df.getViewType() == 2) || (df.getViewType() == 21)
                    || (df.getViewType() == 27)) {
                action = ChatItemAction.FLOW;
            } else if (df.getViewType() == 19) {
                action = ChatItemAction.SIGN;
            } else if (df.getViewType() == 8) {
                // Tapping a deleted meet does nothing, so no flow is opened for a meet that is
                // gone.
                if (vo.isMeetDeleted()) {
                    return;
                }
                action = ChatItemAction.FLOW;
            } else if (df.getViewType() == 0 || df.getViewType() == 1){
                // Text rows on social channels do not open the flow-with-keyboard action.
                if (BinderUtil.isSocialChannel(vo.getChannel())) {
                    return;
                }
                action = ChatItemAction.FLOW_SHOW_KEYBOARD;
            } else {
                action = ChatItemAction.PAGE;
            }

        } else if (viewId == R.id.avatar) {
            action = ChatItemAction.AVATAR;
        } else if (viewId == R.id.tv_add_members) {
            if (listener != null) {
                // The add-members action is sent with no feed and no tag data, because it concerns
                // the binder rather than one item.
                listener.onActionTriggered(ChatItemAction.BEGINNING_ADD_MEMBERS, null, v, null);
            }
            return;

        } else if (viewId == R.id.tv_file_name) {
            if (vo.getFeedType() == 250) return;
            if (df.getViewType() == 19) {
                action = ChatItemAction.SIGN;
            } else if (df.getViewType() == 6) {
                action = ChatItemAction.PAGE;
            } else {
                action = ChatItemAction.PAGE;
            }
        } else if (viewId == R.id.btn_action) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.JOIN_MEET, df, v, v.getTag());
            }
            return;
        } else if (viewId == R.id.btn_play_layout) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.PLAY_MEET_RECORDING, df, v, v.getTag());
            }
            return;
        } else if (viewId == R.id.iv_video_play_btn) {
            // The play button carries its page and target image view in two extra tags, which must
            // be set when the row is bound. Either may be null.
            BinderPage selectedPage = (BinderPage) v.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) v.getTag(R.id.tag_key_2);
            // play in place and hide the play button
            if (null != selectedPage && selectedPage.canPlayInline()) {
                PageHelper.showPageImage(selectedPage, imageView);
                v.setVisibility(View.GONE);
                return;
            } else {
                action = ChatItemAction.VIDEO;
            }
        } else if (viewId == R.id.tv_reply_title || viewId == R.id.tv_annotation_title) {
            if (vo.isTodoFeed()) {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
            } else {
                action = ChatItemAction.FLOW;
            }
        } else if (viewId == R.id.iv_position_base || viewId == R.id.iv_position_reply) {
            if (vo.isTodoFeed()) {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
            } else {
                action = ChatItemAction.FLOW;
            }
        }else if (viewId == R.id.layout_flow_attachment) {
            // An attachment is opened only when its referenced object is not deleted. Any other
            // feed type, or a deleted reference, leaves action null and the tap is ignored.
            if (vo.getFeedType() == 606) {
                if (!vo.getTodoReference().isDeleted()) {
                    action = ChatItemAction.TODO_ATTACHMENT;
                }
            } else if (vo.getFeedType() == 1206) {
                if (!vo.getSignatureReference().isDeleted()) {
                    action = ChatItemAction.ESIGN_ATTACHMENT;
                }
            } else if (vo.getFeedType() == 1231){
                if (!vo.getTransactionReference().isDeleted()) {
                    action = ChatItemAction.TRANSACTION_ATTACHMENT;
                }
            }
        } else if (viewId == R.id.tv_text_info) {
            // For these feed types, and for a workflow update that deleted a step, the text line
            // is informational only and a tap does nothing.
            if (vo.getFeedType() == 250 ||
                    vo.getFeedType() == 1201 ||
                    vo.getFeedType() == 603 ||
                    vo.getFeedType() == 1221 ||
                    vo.getFeedType() == 805 ||
                    (vo.getFeedType() == 1331 && TextUtils.equals(vo.getWorkflowUpdateAction(), "DELETE_STEP"))) {// text of these feeds is not clickable
                return;
            }

            if (df.getViewType() == 30) {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
                return;
            }
            // View types not listed here leave action null, so tapping their text does nothing.
            switch (df.getViewType()) {
                case 29:
                    action = ChatItemAction.SIGN;
                    break;
                case 31:
                case 32:
                    action = ChatItemAction.FLOW;
                    break;
                case 34:
                    action = ChatItemAction.WORKFLOW_STEP;
                    break;
                case 35:
                    // View type 35 opens the flow only for feed type 270 and opens the page for
                    // every other feed type.
                    action = vo.getFeedType() == 270 ? ChatItemAction.FLOW
                            : ChatItemAction.PAGE;
                    break;
                default:
                    break;
            }
        } else if (viewId == R.id.iv_reply_base_object_pic_src) {
            action = ChatItemAction.FLOW_BASE_OBJECT_PAGE;
        } else if (viewId == R.id.iv_read_status) {
            // The read-receipts screen is opened here rather than through the listener. The feed
            // is copied into a BinderFeedVO and passed in the bundle under the key "BinderFeedVO".
            DecoratedFeed decoratedFeed = (DecoratedFeed) v.getTag();
            BinderFeedVO vo1 = new BinderFeedVO();
            vo1.copyFrom(decoratedFeed.getFeed());
            Bundle args = new Bundle();
            args.putParcelable("BinderFeedVO", ParcelUtils.wrap(vo1));
            UIDeviceHelper.startFragment(getContext(), Navigator.getTransitionOptions(8), ReadReceiptsFragment.class.getName(), args);
        } else if (viewId == R.id.tv_save) {
            action = ChatItemAction.SAVE_CONTACT;
        }else if (viewId == R.id.layout_missed_call) {
            action = ChatItemAction.INITIATE_AUDIO_CALL;
        }else if (viewId == R.id.btn_review){
            if (!vo.isTodoFeed()) {
                action = ChatItemAction.FLOW;
            } else {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
            }
        }

        // A single dispatch point for every branch that only chose an action. Tag data is always
        // null here, unlike the direct calls above.
        if (listener != null && action != null) {
            listener.onActionTriggered(action, df, v, null);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        // The tag is cast without a type check, so every view registered for long clicks must
        // carry a DecoratedFeed tag, or a null one.
        final DecoratedFeed df = (DecoratedFeed) v.getTag();
        if (id == R.id.avatar) {
            // Avatar
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.AVATAR_LONG, df, v, null);
            }

        } else if (id == R.id.layout_info_container || id == R.id.tv_talk_content_flex
                || id == R.id.tv_reply_title
                || id == R.id.iv_reply_base_object_pic_src
                || id == R.id.iv_position_base
                || id == R.id.iv_pic_src
                || id == R.id.layout_flow_attachment
                || id == R.id.iv_position_reply
                || id == R.id.tv_comment
                || id == R.id.row_talk_url_layout) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.CONTAINER_LONG, df, v, null);
            }
        }
        // The long click is always consumed, even for ids not handled here, so no click follows a
        // long press on a registered view.
        return true;
    }

    /**
     * Plain holder of the row's child views. Which fields are set depends on the row's view type,
     * so any field may be null for a given row.
     */
    public static class ViewHolder {
        public ViewGroup fileContainer;
        public ImageView todoIcon;
        public TextView fileNameView;
        public TextView todoTitleView;
        public TextView fileSizeView;
        public TextView todoDueDateView;
        public TextView pageCountView;
        public TextView todoAssigneeView;
        public TextView uploadStatusView;
        public ImageView todoStatusIcon;
        public View dividerView;
        public MsgReactionView reactionView;
        public MaterialButton actionButton;
        public ConstraintLayout missedCallLayout;
        public ImageView meetIcon;
        public ConstraintLayout contactLayout;
        public ImageView recordingIcon;
        public ConstraintLayout flowAttachmentLayout;
        public ViewGroup playRecordingLayout;
        private AppCompatTextView missedCallTitleView;
        public TextView meetTopicView;
        private AppCompatTextView missedCallTimeView;
        public TextView meetTimeView;
        private AppCompatTextView contactNameView;
        public TextView meetStatusView;
        private ImageView missedCallIcon;
        public FlexibleRichTextView replyContentView;
        private ImageView contactAvatarView;
        public ImageView replyBaseImageView;
        private ImageView contactIcon;
        public TextView replyTitleView;
        private ProgressBar contactProgressBar;
        public TextView annotationTitleView;
        public View replyContainer;
        public ImageView positionBaseView;
        public LinearLayout positionLayout;
        public ViewGroup urlPreviewLayout;
        public ViewGroup urlInfoLayout;
        public AudioItemViewHolder audioHolder;
        public TextView urlTitleView;
        public TextView urlDescriptionView;
        public ViewGroup beginningLayout;
        public ProgressBar progressBar;
        public ViewGroup infoContainer;
        public ProgressBar uploadProgressBar;
        public ViewGroup talkContentLayout;
        public FlexibleRichTextView talkContentView;
        public PositionCommentPreview positionCommentPreview;
        public CircularProgressIndicator sendingIndicator;
        public TextView saveContactView;
        public AppCompatImageView cancelUploadView;
        public ImageView readStatusView;
        public TextView nameView;
        public Space bottomSpace;
        public TextView timeView;
        public NameAndTimeTextView nameAndTimeView;
        public TextView dateView;
        public AppCompatTextView editedLabelView;
        public ImageView playButton;
        public MXAvatarImageView replyAvatarView;
        public TextView durationView;
        public TextView addMembersView;
        public FlexibleRichTextView commentView;
        public TextView beginningTitleView;
        public TextView textInfoView;
        public CircularProgressIndicator downloadIndicator;
        public TextView subtitleView;
        public ImageView positionReplyView;
        public ImageView picSourceView;
        /**
         * Views that are shown only while the item is still pending.
         */
        public View[] pendingViews;
        public TextView descriptionView;
        public View flowAttachmentView;
        public ViewGroup videoContainer;
        public TextView flowAttachmentTitleView;
        public TextView videoDurationView;
        public TextView flowAttachmentSubtitleView;
        public ImageView videoSourceView;
        public View reviewView;
        public ImageView videoPlayButton;
        public View transactionLayout;
        public ImageView fileIconView;
        public TransactionProgressView transactionProgressView;
        public ViewGroup avatarContainer;
        public TextView transactionTitleView;
        public MXAvatarImageView avatarView;
        public TextView transactionSubtitleView;
        public TextView senderNameView;
        public TextView transactionStatusTextView;
        public TextView sendTimeView;
        public LinearLayout transactionStepsLayout;
        public ImageView pinIcon;
        public ImageView transactionIcon;
        public ImageView mentionIcon;
        public TransactionStatusView2 transactionStatusView;
    }
}
