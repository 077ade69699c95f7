package com.belrazo.binder.ui.chat;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;

import app.action.AudioPlaybackManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.common.ViewHelper;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R$bool;
import com.belrazo.mepsdk.R$string;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;

import config.ChatFeed;

import app.collab.MepCoreManager;

import feature.FeatureFlags;

import app.feed.model.DecoratedFeed;

import java.util.List;

import app.model.Activity2;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.Board;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;

import app.mvp.MxPresenterFragment;

import result.ResultLauncher;

import session.SessionManager;

import app.image.ActivityTextFormatter;
import app.image.BinderActionUtil;
import app.image.BinderItemChecks;
import app.image.BinderUtil;
import app.image.ContentPermissions;
import app.image.FileListUtils;
import app.image.FileUtils;
import app.image.PageHelper;
import app.image.WorkflowUtil;

public class ChatFragment
    extends MxPresenterFragment<ChatView>
    implements
        ChatView2,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener,
        AudioPlaybackManager.PlaybackListener,
        ChatStatusBinder.ResendListener,
        AcdStatusController.AcdActions {
    private MaterialButton actionButton;
    private Button primaryButton;
    private LinearLayout inputContainer;
    private Button secondaryButton;
    private EmojiconAutoMentionedTextView messageEditText;
    private ChatFeed audioHelper;
    private ListView mentionListView;
    private TextView statusTextView;
    private Handler delayHandler;
    private ChatStatusBinder chatInputHelper;
    private MessageComposer chatInputBarController;
    private View editedBar;
    private ViewHelper viewHelper;
    private UserBinder binder;
    private float touchStartY;
    private PingUserAlertsManager pingUserAlertsManager;
    private boolean isSending;
    private LinearLayout bottomContainer;
    private AlphaAnimation fadeAnimation;
    private View dividerView;
    private LinearLayout bannerContainer;
    private TextView vUserTitle;
    private ImageView vUserAvatar;
    private RelativeLayout vBinderBar;
    private Button leftButton;
    private ImageView iconImageView;
    private RelativeLayout headerLayout;
    private Button rightButton;
    private View topView;
    private View overlayView;
    private boolean hasShown;
    private View footerView;
    private MXActionBanner actionBanner;
    private MaterialCardView cardView;
    private MXBinderArchiveBanner archiveBanner;
    private FlexibleRichTextView richTextView;
    private View emptyView;
    private int listMode = 2;
    private boolean isCustomPanelOpen = false;
    private long lastTimestamp = 0L;
    DecoratedFeed pendingFeed = null;
    File2 pendingAttachment = null;
    private boolean hasPendingSend = false;
    private final ResultLauncher<Intent> mActivityLauncher;
    private boolean isFirstLoad;
    private Feed2 selectedFeed;
    private boolean isScrolling;
    private Handler uiHandler;

    /**
     * Builds and shows the long-press popup for one chat item. Which entries appear depends on the
     * feed type, the feed code, the board permissions and the state of the binder. Every entry is
     * added to group 1, and its item id is what onFeedMenuItemClick receives, so the ids must stay
     * in step with that handler. Several actions reuse one label under different ids, such as
     * Delete as 101, 105, 119, 124 and so on, so the id and not the title decides the action. The
     * third argument to menu.add is the order: entries with order 2 (Delete or Recall, and 3 for
     * one Delete) sort after those with 0 and 1.
     */
    private void showItemContextMenu(View anchorView, DecoratedFeed decoratedFeed) {
        // While a send is in progress no menu is built or shown at all.
        if (isSending) return;

        PopupMenu popupMenu = new PopupMenu(requireContext(), anchorView);
        // The listener captures decoratedFeed, so a click acts on the item that was pressed, even
        // if the list changes before the menu closes.
        popupMenu.setOnMenuItemClickListener(item -> onFeedMenuItemClick(decoratedFeed, item));

        Menu menu = popupMenu.getMenu();
        // Any edit in progress is cancelled as soon as a menu is about to be built. This happens
        // even on the paths below that return early without showing anything.
        cancelEdit();

        int type = decoratedFeed.getFeedType();
        Feed2 feed = decoratedFeed.getFeed();
        int feedCode = feed.getFeedCode();
        Activity2 activity = feed.getActivity();
        boolean isChecked = activity != null && activity.isBookmarked();
        boolean isFav = feed.isFavorite();
        // One permission object is built per feed from its board and the adapter settings. Almost
        // every entry below is gated on it.
        ContentPermissions perm = new ContentPermissions(feed.getBoard(), transcriptAdapter.getSettings());

        // Calculate time window conditions
        boolean canEditEarliest = ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getEarliestEndTime(audioHelper));
        boolean canDeleteEarliest = ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getEarliestEndTimeIfEnabled(audioHelper));
        boolean canFinishEarliest = ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getEarliestFinishTime(audioHelper));

        // The feature flag only sets the default. When audioHelper is present, its own setting
        // replaces the flag completely. This value only matters for types 1 and 0, where false
        // means no menu is shown.
        boolean isMenuEnabled = FeatureFlags.getInstance().isEnabled(R$bool.enable_show_menu_for_text_audio_massage);
        if (audioHelper != null)
            isMenuEnabled = audioHelper.isMenuEnabled();

        // This is read once here and reused by the signature, transaction and file delete checks.
        // isChatReady() is also called again directly further down.
        boolean isWorkflowResolved = isChatReady();

        // Type 1 covers the full set of text-message actions. Type 0 below is a reduced set with a
        // different delete id.
        if (type == 1) {
            if (!isMenuEnabled)
                return;

            // Reply and the activity bookmark need an activity. Favorite (110) does not, so both
            // bookmark-labelled entries can appear together.
            if (activity != null) {
                if (perm.canReply()) {
                    menu.add(1, 102, 0, getString(R$string.Reply));
                }

                if (perm.canBookmark()) {
                    if (isChecked) {
                        menu.add(1, 116, 0, getString(R$string.Remove_bookmark));
                    } else {
                        menu.add(1, 112, 0, getString(R$string.Bookmark));
                    }
                }
            }

            if (perm.canFavorite())
                menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));

            if (perm.canCopyMessageTo())
                menu.add(1, 103, 0, getString(R$string.Copy_to));

            if (perm.canCopy()) {
                menu.add(1, 100, 0, getString(R$string.Copy));
            }

            if (canEditEarliest && ActivityTextFormatter.canEdit(feed) && perm.canEdit()) {
                menu.add(1, 111, 0, getString(R$string.Edit));
            }

            if (perm.canAddTodo()) {
                menu.add(1, 104, 0, getString(R$string.Add_a_To_Do));
            }

            if (perm.canCreateApproval()) {
                menu.add(1, 147, 0, getString(R$string.create_approval));
            }

            if (perm.canCreateAcknowledgement()) {
                menu.add(1, 148, 0, getString(R$string.create_acknowledgement));
            }

            if (perm.canToggleStar()) {
                if (isAiAssistant()) {
                    boolean isStarred = !TextUtils.isEmpty(feed.getMessage().getBookmarkId());
                    menu.add(1, 143, 0, getString(isStarred ? R$string.Remove_bookmark : R$string.Bookmark));
                }
            }

            // Forward is only offered for messages from others outside the AI assistant. A missing
            // fragment argument defaults to enabled, and when it is present but false the entry
            // still shows, greyed out.
            if (!isAiAssistant() && !feed.isSentByMe()) {
                menu.add(1, 171, 0, R$string.Forward_to_Chat);
                MenuItem forward = menu.findItem(171);
                forward.setEnabled(getArguments().getBoolean("extra_arg_ai_assistant_can_forward_to_chat", true));
            }

            if (perm.canRemoveLinkPreview(feed.getMessage())) {
                menu.add(1, 144, 0, getString(R$string.Remove_Link_Preview));
            }

            // On a managed board, only the sender may delete or recall. A null board counts as
            // unmanaged.
            if (canDeleteEarliest && ActivityTextFormatter.canDelete(feed) && perm.canDelete()) {
                Board board = feed.getBoard();
                if (board == null || !board.isManagedBoard() || feed.isSentByMe()) {
                    // The enable_recall flag only changes the label. The id stays 101 either way.
                    int item_title = FeatureFlags.getInstance().isEnabled(R$bool.enable_recall) ?
                            R$string.Recall :
                            R$string.Delete;
                    menu.add(1, 101, 2, getString(item_title));
                }
            }

            // Mark as Unread is hidden in inbox and archived binders.
            if (!feed.isSentByMe() && !binder.isInbox() && !binder.isArchived()) {
                menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
            }

            // Here only the inbox check applies, not the archive check.
            if (BinderUtil.canAddReaction(feed.getBoard()) && !binder.isInbox()) {
                menu.add(1, 169, 1, getString(R$string.Add_Reaction));
            }

            // Ask AI
            if (BinderUtil.canAskAi(feed.getBoard())) {
                menu.add(1, 170, 1, getString(R$string.Ask_AI));
            }
        } else if (type == 0) {
            if (!isMenuEnabled)
                return;

            if (activity != null) {
                if (perm.canReply()) {
                    menu.add(1, 102, 0, getString(R$string.Reply));
                }

                if (perm.canBookmark()) {
                    if (isChecked) {
                        menu.add(1, 116, 0, getString(R$string.Remove_bookmark));
                    } else {
                        menu.add(1, 112, 0, getString(R$string.Bookmark));
                    }
                }
            }

            if (perm.canFavorite())
                menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));

            if (canDeleteEarliest && ActivityTextFormatter.canDelete(feed) && perm.canDelete()) {
                int item_title = FeatureFlags.getInstance().isEnabled(R$bool.enable_recall) ?
                        R$string.Recall :
                        R$string.Delete;
                menu.add(1, 105, 2, getString(item_title));
            }

            if (!feed.isSentByMe() && !binder.isArchived()) {
                menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
            }

            if (BinderUtil.canAddReaction(feed.getBoard())) {
                menu.add(1, 169, 1, getString(R$string.Add_Reaction));
            }
        } else {
            // page is filled in only by the file and page branch further down. The other branches
            // leave it null.
            BinderPage page = null;
            if (type == 21) {
                // A read-only base feed removes Copy and Edit but not Delete.
                boolean isRestricted = FileUtils.isReadOnly(ActivityTextFormatter.getBaseFeed(feed));
                if (feedCode == 102) {
                    // activity is dereferenced here with no null check, so this path assumes feed
                    // code 102 always has an activity.
                    if (perm.canFavorite() && activity.getActionType() != 80) {
                        menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));
                    }
                    if (!isRestricted && perm.canCopy()) {
                        menu.add(1, 100, 0, getString(R$string.Copy));
                    }
                    if (!isRestricted && canEditEarliest && ActivityTextFormatter.canEdit(feed) && perm.canEdit()) {
                        menu.add(1, 121, 0, getString(R$string.Edit));
                    }
                    if (canDeleteEarliest && ActivityTextFormatter.canDelete(feed) && perm.canDelete()) {
                        menu.add(1, 119, 2, getString(R$string.Delete));
                    }
                } else if (feedCode == 260) {
                    // A collapsed item gets none of these entries. It still gets Mark as Unread
                    // and Add Reaction after the feed-code branches.
                    if (!decoratedFeed.isCollapsed()) {
                        if (perm.canFavorite()) {
                            menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));
                        }
                        if (!isRestricted && perm.canCopy()) {
                            menu.add(1, 100, 0, getString(R$string.Copy));
                        }
                        if (!isRestricted && canEditEarliest && ActivityTextFormatter.canEdit(feed) && perm.canEdit()) {
                            menu.add(1, 121, 0, getString(R$string.Edit));
                        }
                        if (canDeleteEarliest && ActivityTextFormatter.canDelete(feed) && perm.canDelete()) {
                            menu.add(1, 124, 2, getString(R$string.Delete));
                        }
                    }
                } else if (feedCode == 1206) {
                    BinderReference reference = feed.getFileReference();
                    // For a deleted reference, the method returns before show(), so no menu
                    // appears, not even Mark as Unread or Add Reaction.
                    if (reference.isDeleted()) {
                        return;
                    }
                    if (perm.canCopyTo()) {
                        menu.add(1, 154, 0, getString(R$string.Copy_to));
                    }
                    if (perm.canShare()) {
                        menu.add(1, 155, 0, getString(R$string.Share));
                    }
                    if (BinderItemChecks.canDownload(reference) && perm.canDownload()) {
                        menu.add(1, 156, 0, getString(R$string.Download));
                    }
                    // A resource that is neither a File2 nor a BinderPage is passed to the check
                    // as null. A null or empty resource list leaves allFilesDeletable true.
                    List<EntityBase> resources = reference.getResources();
                    long finishTime = BinderUtil.getEarliestFinishTime(audioHelper);
                    // Delete is offered only when every attached file may be deleted
                    boolean allFilesDeletable = true;
                    if (resources != null) {
                        for (EntityBase resource : resources) {
                            if (!FileListUtils.isFileDeletable(resource instanceof File2 ? (File2) resource
                                    : resource instanceof BinderPage ? ((BinderPage) resource).getFile() : null, finishTime)) {
                                allFilesDeletable = false;
                                break;
                            }
                        }
                    }
                    if (allFilesDeletable && BinderItemChecks.canDelete(reference) && perm.canDelete()) {
                        menu.add(1, 157, 2, getString(R$string.Delete));
                    }
                } else if (feedCode == 1231) {
                    // This uses the same rules as feed code 1206, but for a media reference with
                    // its own ids (158 to 161).
                    BinderReference reference = feed.getMediaReference();
                    if (reference.isDeleted()) {
                        return;
                    }
                    if (perm.canCopyTo()) {
                        menu.add(1, 158, 0, getString(R$string.Copy_to));
                    }
                    if (perm.canShare()) {
                        menu.add(1, 159, 0, getString(R$string.Share));
                    }
                    if (BinderItemChecks.canDownload(reference) && perm.canDownload()) {
                        menu.add(1, 160, 0, getString(R$string.Download));
                    }
                    List<EntityBase> resources = reference.getResources();
                    long finishTime = BinderUtil.getEarliestFinishTime(audioHelper);
                    boolean allFilesDeletable = true;
                    if (resources != null) {
                        for (EntityBase resource : resources) {
                            if (!FileListUtils.isFileDeletable(resource instanceof File2 ? (File2) resource
                                    : resource instanceof BinderPage ? ((BinderPage) resource).getFile() : null, finishTime)) {
                                allFilesDeletable = false;
                                break;
                            }
                        }
                    }
                    if (allFilesDeletable && BinderItemChecks.canDelete(reference) && perm.canDelete()) {
                        menu.add(1, 161, 2, getString(R$string.Delete));
                    }
                }
                if (!feed.isSentByMe() && !binder.isArchived()) {
                    menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                }
            } else if (type == 10) {
                // Reply needs a task. A collapsed task item gets no entries at all, not even Add
                // Reaction.
                if (!decoratedFeed.isCollapsed()) {
                    Task2 task = feed.getTask();
                    if (task != null) {
                        if (perm.canComment()) {
                            menu.add(1, 138, 0, getString(R$string.Reply));
                        }

                        boolean isOcr = task.getOcrResult() != null;
                        if (canReopenTodo(task) && !isOcr) {
                            menu.add(1, 167, 0, R$string.Reopen);
                        }

                        // Edit content and the reminder entry are mutually exclusive. When editing
                        // is allowed, the reminder entry (152) is hidden.
                        boolean hasEdit = false;
                        if (canEditTodo2(task) && !isOcr) {
                            menu.add(1, 151, 0, R$string.edit_content);
                            hasEdit = true;
                        }

                        if (canEditTodoReminder(task) && !isOcr && !hasEdit) {
                            // A reminder time above zero means one is set, so the entry reads Edit
                            // Reminder. Zero or less reads Remind Me.
                            if (task.getReminderTime() > 0L) {
                                menu.add(1, 152, 0, R$string.Edit_Reminder);
                            } else {
                                menu.add(1, 152, 0, R$string.Remind_Me);
                            }
                        }

                        if ((feedCode == 600 || feedCode == 601 || feedCode == 604) && perm.canFavorite()) {
                            menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));
                        }

                        if (!task.isCompleted() && perm.canCopyTo()) {
                            menu.add(1, 107, 0, getString(R$string.Copy_to));
                        }

                        if (perm.canToggleStar() && (feedCode == 600 || feedCode == 604)) {
                            int titleId = !TextUtils.isEmpty(task.getBookmarkId()) ? R$string.Remove_bookmark : R$string.Bookmark;
                            menu.add(1, 143, 0, getString(titleId));
                        }

                        // An open task only needs the flag and canDeleteTodo. A completed task
                        // also needs general delete permission.
                        if ((!task.isCompleted() || perm.canDelete())
                                && FeatureFlags.getInstance().isEnabled(R$bool.enable_delete_binder_content)
                                && perm.canDeleteTodo(task)) {
                            menu.add(1, 108, 2, getString(R$string.Delete));
                        }

                        if ((feedCode == 600 || feedCode == 601 || feedCode == 604) && !feed.isSentByMe()
                                && !binder.isArchived()) {
                            menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                        }

                        if (BinderUtil.canAddReaction(feed.getBoard())) {
                            menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                        }
                    }
                }
            } else if (type == 8) {
                // An expired meet shows no menu at all.
                if (feed.isExpired()) {
                    return;
                }
                if (activity != null && perm.canComment()) {
                    menu.add(1, 102, 0, getString(R$string.Reply));
                }
                // Feed code 804 never gets Share. The same code is the only meet case that offers
                // Mark as Unread.
                if (feed.getFeedCode() == 804) {
                    Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else if (perm.canShareMeet()) {
                    menu.add(1, 113, 0, getString(R$string.Share));
                }
                UserBinder meetBinder = feed.getMeetBinder();
                boolean isMeetOwner = BinderUtil.isMeetOwner(meetBinder);
                // Edit needs a scheduled meet, board edit permission, meet ownership and the
                // current user's meet-edit right.
                boolean canEditMeet = MepCoreManager.getInstance().getUserRepo().getCurrentUser().canEditMeet();
                if (BinderUtil.isScheduledMeet(meetBinder) && perm.canEdit() && isMeetOwner && canEditMeet) {
                    menu.add(1, 118, 0, getString(R$string.Edit));
                }
                if (!feed.isSentByMe() && feedCode == 804) {
                    menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    // Unlike the other branches, Add Reaction is ordered 0 here.
                    menu.add(1, 169, 0, getString(R$string.Add_Reaction));
                }
            } else if (type == 19) {
                SignatureFile sign = feed.getSignatureFile();
                // With no signature file there is no menu.
                if (sign == null) {
                    return;
                }

                int state = sign.getStatus();
                // State 40 gets only Reply, with no other actions except Mark as Unread and Add
                // Reaction.
                if (state == 40 && activity != null && perm.canReplyToSignature()) {
                    menu.add(1, 102, 0, getString(R$string.Reply));
                }

                // States 0 and 20 get the full set. State 30 gets it only for the creator. In that
                // case a second Reply with the same id 102 may be added if state 40 also matched.
                // It cannot match here because state is a single value.
                if (state == 0 || state == 20 || (state == 30 && feed.isCreatedByMe())) {
                    if (activity != null) {
                        if (perm.canReplyToSignature()) {
                            menu.add(1, 102, 0, getString(R$string.Reply));
                        }

                        if (perm.canBookmark()) {
                            if (isChecked) {
                                menu.add(1, 116, 0, getString(R$string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R$string.Bookmark));
                            }
                        }
                    }

                    // Favorite is not offered in state 0.
                    if (state != 0 && perm.canFavorite()) {
                        menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));
                    }

                    // Reopen, edit and delete act on the original signature file. originalSign is
                    // used without a null check.
                    SignatureFile originalSign = feed.getOriginalSignatureFile();
                    boolean isWorkflowOpen = binder.getWorkflowInfo().isOpen();
                    if (WorkflowUtil.canReopen(originalSign) && isChatReady()
                            && (MepCoreManager.getInstance().getAccountInfo().isInternalUser() || binder.isOwner())) {
                        menu.add(1, 168, 0, R$string.Reopen);
                    }

                    if (!binder.isTemplate() && isChatReady() && !originalSign.isSigningStarted()
                            && BinderActionUtil.isActionAllowed(isWorkflowOpen, originalSign)
                            && (binder.isOwner() || MepCoreManager.getInstance().getAccountInfo().isInternalUser())) {
                        menu.add(1, 163, 0, R$string.edit_content);
                    }

                    if (perm.canToggleStar() && (feed.isCreatedByMe() || state == 20)) {
                        boolean isShared = !TextUtils.isEmpty(originalSign.getSignatureTitle());
                        menu.add(1, 143, 0, getString(isShared ? R$string.Remove_bookmark : R$string.Bookmark));
                    }

                    // Delete needs either state 20 or a chat that is ready.
                    if (!binder.isTemplate() && FileListUtils.isSignatureDeletable(originalSign)
                            && perm.canDeleteSignature() && (state == 20 || isWorkflowResolved)) {
                        menu.add(1, 135, 2, getString(R$string.Delete));
                    }
                }

                if ((state == 20 || state == 30) && !feed.isSentByMe()) {
                    menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                }

                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                }
            } else if (type == 13) {
                if (perm.canComment()) {
                    menu.add(1, 102, 0, getString(R$string.Reply));
                }

                if (perm.canFavorite())
                    menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));

                if (activity != null && !FileUtils.isReadOnly((Feed) activity.getFeed())
                        && ActivityTextFormatter.canEdit(feed) && perm.canEdit() && canEditEarliest) {
                    menu.add(1, 122, 0, getString(R$string.Edit));
                }

                if (ActivityTextFormatter.canDelete(feed) && perm.canDelete() && canDeleteEarliest) {
                    menu.add(1, 134, 2, getString(R$string.Delete));
                }

                if (!feed.isSentByMe() && !binder.isArchived()) {
                    menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                }

                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                }
            } else if (type == 2) {
                if (!decoratedFeed.isCollapsed()) {
                    boolean isRestricted = FileUtils.isReadOnly(ActivityTextFormatter.getBaseFeed(feed));
                    if (perm.canFavorite()) {
                        menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));
                    }
                    if (!isRestricted && perm.canCopy()) {
                        menu.add(1, 100, 0, getString(R$string.Copy));
                    }
                    if (!isRestricted && ActivityTextFormatter.canEdit(feed) && perm.canEdit() && canEditEarliest) {
                        menu.add(1, 123, 0, getString(R$string.Edit));
                    }
                    if (ActivityTextFormatter.canDelete(feed) && perm.canDelete() && canDeleteEarliest) {
                        menu.add(1, 124, 2, getString(R$string.Delete));
                    }
                    if (!feed.isSentByMe() && !binder.isArchived()) {
                        menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                    }
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                }
            } else if (type == 22) {
                if (!decoratedFeed.isCollapsed()) {
                    if (perm.canFavorite()) {
                        menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R$string.Remove_bookmark
                                : R$string.Bookmark));
                    }
                    if (feed.getFeedCode() == 605) {
                        boolean isRestricted = FileUtils.isReadOnly(ActivityTextFormatter.getBaseFeed(feed));
                        if (!isRestricted && perm.canCopy()) {
                            menu.add(1, 100, 0, getString(R$string.Copy));
                        }
                        if (!isRestricted && ActivityTextFormatter.canEdit(feed) && perm.canEdit() && canEditEarliest) {
                            menu.add(1, 125, 0, getString(R$string.Edit));
                        }
                        if (ActivityTextFormatter.canDelete(feed) && perm.canDelete() && canDeleteEarliest) {
                            menu.add(1, 126, 3, getString(R$string.Delete));
                        }
                        if (!feed.isSentByMe() && !binder.isArchived()) {
                            menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                        }
                    } else {
                        BinderReference reference = feed.getAttachmentReference();
                        if (reference.isDeleted()) {
                            return;
                        }
                        if (perm.canCopyTo()) {
                            menu.add(1, 128, 0, getString(R$string.Copy_to));
                        }
                        if (perm.canShare()) {
                            menu.add(1, 130, 0, getString(R$string.Share));
                        }
                        if (BinderItemChecks.canDownload(reference) && perm.canDownload()) {
                            menu.add(1, 132, 0, getString(R$string.Download));
                        }
                        List<EntityBase> resources = reference.getResources();
                        long finishTime = BinderUtil.getEarliestFinishTime(audioHelper);
                        boolean allFilesDeletable = true;
                        if (resources != null) {
                            for (EntityBase resource : resources) {
                                if (!FileListUtils.isFileDeletable(resource instanceof File2 ? (File2) resource
                                        : resource instanceof BinderPage ? ((BinderPage) resource).getFile() : null,
                                        finishTime)) {
                                    allFilesDeletable = false;
                                    break;
                                }
                            }
                        }
                        if (!feed.getTask().isCompleted() && allFilesDeletable && BinderItemChecks.canDelete(reference)
                                && perm.canDelete()) {
                            menu.add(1, 127, 2, getString(R$string.Delete));
                        }
                        if (!feed.isSentByMe() && !binder.isArchived()) {
                            menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                        }
                    }
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                }
            } else if (type == 25 || type == 27) {
                // posted can be null. perm.canSetReminder is called with it, and in that case the
                // else branch reads feed.getTransaction() again.
                Transaction posted = feed.getTransaction();
                if (perm.canComment()) {
                    menu.add(1, 102, 0, R$string.Reply);
                }

                if (perm.canSetReminder(posted)) {
                    if (posted.getMyReminderTime() > 0L) {
                        menu.add(1, 165, 0, R$string.Edit_Reminder);
                    } else {
                        menu.add(1, 165, 0, R$string.Remind_Me);
                    }
                }

                // A transaction of type 0 gets only Mark as Unread and Star.
                if (posted != null && posted.getType() != 0) {
                    boolean isWorkflowOpen = binder.getWorkflowInfo().isOpen();

                    if (isChatReady() && WorkflowUtil.canReopen(posted)) {
                        menu.add(1, 166, 0, R$string.Reopen);
                    }

                    if (isChatReady() && WorkflowUtil.canEdit(posted)) {
                        menu.add(1, 162, 0, R$string.edit_content);
                    }

                    if (perm.canToggleStar()) {
                        boolean isShared = !TextUtils.isEmpty(feed.getTransaction().getBookmarkId());
                        menu.add(1, 143, 0, isShared ? R$string.Remove_bookmark : R$string.Bookmark);
                    }

                    // Delete needs a transaction with no resolution that is still open. It must
                    // also be either not yet started or in a ready chat, and be allowed by the
                    // workflow state.
                    if (posted.getResolvedInfo() == null && (!posted.isStarted() || isWorkflowResolved)
                            && BinderActionUtil.isActionAllowed(isWorkflowOpen, posted) && posted.isOpen()) {
                        menu.add(1, 146, 2, R$string.Delete);
                    }

                    if (feed.getFeedCode() == 1220 && !feed.isSentByMe() && !binder.isArchived()) {
                        menu.add(1, 141, 0, R$string.Mark_as_Unread);
                    }
                } else {
                    if (feed.getFeedCode() == 1220 && !feed.isSentByMe() && !binder.isArchived()) {
                        menu.add(1, 141, 0, R$string.Mark_as_Unread);
                    }

                    if (perm.canToggleStar()) {
                        boolean isShared = !TextUtils.isEmpty(feed.getTransaction().getBookmarkId());
                        menu.add(1, 143, 0, isShared ? R$string.Remove_bookmark : R$string.Bookmark);
                    }
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                }
            } else if (type == 5) {
                if (!feed.isSentByMe() && !binder.isArchived()) {
                    menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                }
            } else if (type == 7 || type == 4 || type == 9 || type == 6 || type == 11 || type == 24) {
                // When the file is not available, no menu appears.
                if (!feed.isFileAvailable())
                    return;

                boolean isWebPage = PageHelper.isWebPage(feed.getPage());
                boolean isWhiteboard = PageHelper.isWhiteboard(feed.getPage());
                boolean isInboxBinder = binder.isInbox();

                // Secondary items skip Auto Save, Editable by, Reply and the activity bookmark,
                // but still get the entries after this block.
                if (!decoratedFeed.isSecondary()) {
                    BinderPage currentPage = feed.getPage();

                    if (isWorkflowResolved && isWebPage && PageHelper.canAutoSave(currentPage) && !isInboxBinder) {
                        menu.add(1, 164, 0, getString(R$string.Auto_Save));
                    }

                    if (isWorkflowResolved && isWebPage
                            && SessionManager.getInstance().getCurrentOrg().isEditableByEnabled() && !isInboxBinder) {
                        menu.add(1, 142, 0, getString(R$string.Editable_by));
                    }

                    if (activity != null) {
                        // A null page marks a file with no preview. Reply is offered on such a
                        // file only when enable_comment_on_non_preview_file is on.
                        boolean isNonPreviewFile = feed.getPage() == null;
                        Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", type,
                                isNonPreviewFile);

                        boolean enableAddComment = FeatureFlags.getInstance().isEnabled(R$bool.enable_comment_on_non_preview_file) || !isNonPreviewFile;
                        if (enableAddComment && perm.canComment()) {
                            menu.add(1, 102, 0, getString(R$string.Reply));
                        }

                        if (perm.canBookmark()) {
                            if (isChecked) {
                                menu.add(1, 116, 0, getString(R$string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R$string.Bookmark));
                            }
                        }
                    }
                }

                if (perm.canFavorite()) {
                    menu.add(1, 110, 0, getString(isFav ? R$string.Remove_bookmark : R$string.Bookmark));
                }

                // Only the first page is checked for a location. A location page gets Copy address
                // and loses Download.
                if (feed.getPages().size() > 0) {
                    page = (BinderPage) feed.getPages().get(0);
                }
                if (PageHelper.isLocation(page) && perm.canCopyAddress()) {
                    menu.add(1, 115, 0, getString(R$string.copy_address));
                }

                if (type == 6 && perm.canCopy()) {
                    menu.add(1, 100, 0, getString(R$string.Copy));
                }

                if (perm.canMove()) {
                    menu.add(1, 140, 0, getString(R$string.Move_to));
                }

                if (perm.canCopyTo()) {
                    menu.add(1, 117, 0, getString(R$string.Copy_to));
                }

                if (perm.canShare()) {
                    menu.add(1, 113, 0, getString(R$string.Share));
                }

                // Web pages and whiteboards cannot become a to-do, an approval or an
                // acknowledgement.
                if (perm.canAddTodo() && !isWebPage && !isWhiteboard) {
                    menu.add(1, 139, 0, getString(R$string.Add_a_To_Do));
                }

                if (perm.canCreateApproval() && !isWebPage && !isWhiteboard) {
                    menu.add(1, 149, 0, getString(R$string.create_approval));
                }

                if (perm.canCreateAcknowledgement() && !isWebPage && !isWhiteboard) {
                    menu.add(1, 150, 0, getString(R$string.create_acknowledgement));
                }

                if (!PageHelper.isLocation(page) && perm.canDownload()) {
                    menu.add(1, 114, 0, getString(R$string.Download));
                }

                if (perm.canToggleStar())
                    menu.add(1, 143, 0,
                            getString(!TextUtils.isEmpty(feed.getBinderFile().getBookmarkId()) ? R$string.Remove_bookmark
                                    : R$string.Bookmark));

                // This Board is a new object that holds only the binder's board id.
                // board.isOwnedByMe() is evaluated on that object, not on feed.getBoard().
                Board board = new Board();
                board.setObjectId(binder.getBoardId());

                if (FileListUtils.isDeletable(feed.getBinderFile(), canFinishEarliest, board.isOwnedByMe(), false)
                        && perm.canDeleteFile()) {
                    menu.add(1, 136, 2, getString(R$string.Delete));
                }

                if (!feed.isSentByMe() && !binder.isInbox() && !binder.isArchived()) {
                    menu.add(1, 141, 0, getString(R$string.Mark_as_Unread));
                }

                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R$string.Add_Reaction));
                }
            }
        }

        // This is reached even when the menu is empty, for example a collapsed item, so an empty
        // popup may be shown.
        popupMenu.show();
    }

}
