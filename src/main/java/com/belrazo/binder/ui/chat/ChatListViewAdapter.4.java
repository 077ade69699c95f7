package com.belrazo.binder.ui.chat;

import app.mvp.BaseFeedAdapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.core2.ApplicationDelegate;
import app.feed.filerequest.TransactionTypeProvider;
import app.feed.model.DecoratedFeed;
import app.feed.model.PlaybackMode;
import app.meet.component.TransactionDialogs;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.BoardUserGroup;
import app.model.Feed;
import app.model.Feed2;
import app.model.Transaction;
import app.model.UserBinder;
import ai.assistant.AIAssistantJson;
import app.image.ActivityTextFormatter;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.DateTextFormatter;
import app.image.FileUtils;
import board.cards.CardViewFactory;
import java.util.List;

public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    private List<Boolean> continuationFlags;

    /**
     * The context
     */
    private Context context;

    private BitmapDrawable cachedDrawable3;
    private BitmapDrawable cachedDrawable5;
    private BitmapDrawable cachedDrawable7;
    private BitmapDrawable cachedDrawable8;

    private int defaultColor = 0;
    private int dateColor = 0;
    private int incomingTitleColor = 0;
    private int dimColor = 0;

    private int actionMode = 0;

    private int highlightColor = 0;

    /**
     * A feed starts a new group at position 0 when its actor is enabled, or when it and the feed
     * before it are both AI assistant comments from different assistants. It never starts one
     * after a feed of the listed types.
     */
    private boolean isFirstInGroup(int position) {
        // Positions outside 1..getCount()-1 skip the comparison, so getItem(position - 1) is never
        // called with a negative index.
        if (position > 0 && position < getCount()) {
            Feed2 prevFeed = getItem(position - 1).getFeed();
            Feed2 currentFeed = getItem(position).getFeed();
            final int type = getItem(position - 1).getType();
            // An item following one of these feed types never starts a new group
            if (type == 17 ||
                    type == 18 ||
                    type == 3 ||
                    type == 26 ||
                    type == 29 ||
                    type == 30 ||
                    type == 31 ||
                    type == 33) {
                return false;
            }
            Feed aiFeed = currentFeed.getBoardComment();
            Feed aiFeedPre = prevFeed.getBoardComment();
            AIAssistantJson.AICustomData customData = aiFeed == null ? null : AIAssistantJson.parseCustomData(aiFeed);
            AIAssistantJson.AICustomData customDataPre = aiFeedPre == null ? null : AIAssistantJson.parseCustomData(aiFeedPre);
            // Both custom data objects must parse; if either feed is not an AI comment, no new
            // group is started here.
            if (customData != null && customDataPre != null) {
                String aiAssistant = customData.getAiAssistant().getId();
                String aiAssistantPre = customDataPre.getAiAssistant().getId();
                if (!aiAssistant.equals(aiAssistantPre)) {
                    return true;
                }
            }
        } else if (position == 0 && getItem(position).getFeed().isActorEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Resets optional sections to GONE before binding, so a recycled holder does not show content
     * from a previous feed.
     */
    private void bindBaseFields(ViewHolder holder, DecoratedFeed feed) {
        if (holder.loadingBar != null) {
            if (feed.getFeed().isServerFeed()) {
                holder.loadingBar.setVisibility(View.GONE);
            } else {
                holder.loadingBar.setVisibility(View.VISIBLE);
            }
        }

        if (holder.attachmentLayout != null)
            holder.attachmentLayout.setVisibility(View.GONE);
        if (holder.contentLayout != null) {
            holder.contentLayout.setVisibility(View.GONE);
        }
        if (holder.richContent != null) {
            holder.richContent.setVisibility(View.GONE);
            holder.richContent.setTag(feed);
        }
        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.GONE);
        }
        if (holder.moreText != null) {
            holder.moreText.setVisibility(View.GONE);
        }
        if (holder.keyText != null) {
            holder.keyText.setEllipsize(TextUtils.TruncateAt.END);
        }

        Feed fileDetail = feed.getFeed().getPageComment();
        BinderPage firstPage = feed.getFeed().getFirstPage();
        // Content is bound for any first page except type 60; a type 60 page is bound only when it
        // has a thumbnail.
        if (firstPage != null && (firstPage.getPageType() != 60 || firstPage.hasThumbnail())) {
            bindContentState(holder, feed, true);
        }

        String fileName = ActivityTextFormatter.getItemName(feed.getFeed());
        bindItemName(holder, fileName);
        bindFeedDetails(holder, feed, fileDetail);
    }

    /**
     * A cached card string replaces the plain text with a card view in infoLayout; otherwise the
     * progress view and transaction content are shown.
     */
    private void bindTransactionInfo(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindTitleAndSubtitle(holder, feed, context);

        Transaction trans = feed.getFeed().getTransaction();
        if (trans != null) {
            String card = trans.getCardCached();
            if (!TextUtils.isEmpty(card)) {
                bindTransactionHeader(holder, feed);
                holder.talkContent.setVisibility(View.GONE);
                CardViewFactory.setCurrentIndex(highlightColor);
                View view = CardViewFactory.createFeedView(context, card, true, null);
                // infoLayout is cleared first so rebinding a recycled holder does not stack
                // several card views.
                holder.infoLayout.removeAllViews();
                holder.infoLayout.addView(view);
                holder.infoLayout.setVisibility(View.VISIBLE);
            } else {
                bindTransactionProgress(holder, feed);
                if (holder.talkContent != null) {
                    holder.talkContent.setVisibility(View.VISIBLE);
                    holder.talkContent.setText(trans.getContent());
                }
                holder.infoLayout.setVisibility(View.GONE);
            }

            int status = trans.getStatus();
            long expiryTime = trans.getExpirationDate();
            if (holder.senderTitle != null) {
                // The expiry line is shown only when an expiration date is set and the status is
                // below 30, that is, not terminal.
                holder.senderTitle.setVisibility(expiryTime > 0 &&
                        status < 30 ?
                        View.VISIBLE : View.GONE);
            }

            if ((expiryTime > 0) && (holder.senderTitle != null)) {
                String date = DateTextFormatter.formatSmartDateOptional(expiryTime,
                        false);
                holder.senderTitle.setText(ApplicationDelegate.getFormattedString(R.string.Expiry_Date_,
                        date));
            }
        }
    }

    /**
     * The last position always ends its group. Other positions stay in the group only when the
     * next item is not one of the separator types, has the same actor user id, and is not flagged
     * in continuationFlags.
     */
    private boolean isLastInGroup(int position) {
        if (position < getCount() - 1) {
            Feed2 nextFeed = getItem(position + 1).getFeed();
            Feed2 currentFeed = getItem(position).getFeed();
            final int type = getItem(position + 1).getType();
            if (type != 17 &&
                    type != 18 &&
                    type != 3 &&
                    type != 26 &&
                    type != 29 &&
                    type != 30 &&
                    type != 31 &&
                    type != 33 &&
                    TextUtils.equals(nextFeed.getActor().getUserId(), currentFeed.getActor().getUserId()) &&
                    !continuationFlags.get(position + 1).booleanValue()) {
                return false;
            }
        }
        return true;
    }

    private void bindPositionComment(ViewHolder holder, DecoratedFeed decoratedFeed) {
        BinderPositionComment comment = decoratedFeed.getFeed().getPagePositionComment();
        if (comment == null) {
            Log.w("ChatListViewAdapter", "setFeedPositionComment: no position comment!");
            return;
        }

        BinderPage page = comment.getPage();
        if (holder.loadingBar != null) {
            if (decoratedFeed.getFeed().isServerFeed()) {
                holder.loadingBar.setVisibility(View.GONE);
            } else {
                holder.loadingBar.setVisibility(View.VISIBLE);
            }
        }
        holder.positionPreview.setVisibility(View.VISIBLE);
        holder.positionPreview.setTag(decoratedFeed);
        showPagePreview(holder, page, comment);
        String comntStr = FileUtils.getDisplayName(comment);
        if (holder.richContent != null) {
            holder.richContent.setTag(decoratedFeed);
            holder.richContent.setVisibility(View.VISIBLE);
            if (comment.isEdited()) {
                // The marker string is appended to the text for the rich text view when the
                // comment has been edited.
                holder.richContent.setText(comntStr + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.richContent.setText(comntStr);
            }
        }
    }

    private void bindActionText(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        final Feed2 item = decoratedFeed.getFeed();
        String actorName = getActorName(item);
        Transaction trans = item.getTransaction();
        // The marker prefix is kept on the title so the spannable binding can find it; with no
        // transaction the title is empty.
        String transTitle = trans == null ? "" : "~!@#@!~" + trans.getTitle();
        final int feedType = decoratedFeed.getFeedCode();

        String desc = "";
        String topicTitle = "";

        switch (feedType) {
            case 1220:
            case 1232:
                if (trans != null) {
                    desc = ActivityTextFormatter.describeTransaction(this.context, trans.getType(), item, 203);
                }
                break;
            case 1221:
                topicTitle = "~!@#@!~" + item.getTitle();
                desc = ApplicationDelegate.getFormattedString(R.string.user_deleted_action, actorName, topicTitle);
                break;
            case 1222:
                if (trans != null) {
                    boolean isPending = item.isTransactionPending();
                    int type = trans.getType();
                    switch (type) {
                        case 10:
                            // Pending transactions leave desc empty, so only the spannable binding
                            // step runs for them.
                            if (!isPending) {
                                // The status message depends on the assignee state
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    // A first step of type 200 means the item is awaiting review,
                                    // addressed to the user when they are its assignee.
                                    if (steps.get(0).getType() == 200) {
                                        if (steps.get(0).getAssignee().isMyself2()) {
                                            desc = this.context.getString(R.string.action_awaiting_your_review_, transTitle);
                                        } else {
                                            desc = this.context.getString(R.string.action_awaiting_the_review_, transTitle);
                                        }
                                    } else {
                                        desc = ActivityTextFormatter.describeAssignments(item, 203);
                                    }
                                } else if (item.getTransactionStatus() == 30) {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                } else if (item.getTransactionStatus() == 40) {
                                    desc = this.context.getString(R.string.action_canceled_, transTitle);
                                }
                            }
                            break;

                        case 20:
                            if (!isPending) {
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    desc = ActivityTextFormatter.describeAssignments(item, 203);
                                } else {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                }
                            }
                            break;

                        case 50:
                            if (!isPending) {
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    desc = ActivityTextFormatter.describeAssignments(item, 203);
                                } else {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                }
                            }
                            break;

                        case 75:
                            if (!isPending) {
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    desc = ActivityTextFormatter.describeAssignments(item, 203);
                                } else if (item.getTransactionStatus() == 30) {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                } else if (item.getTransactionStatus() == 40) {
                                    desc = this.context.getString(R.string.action_canceled_, transTitle);
                                }
                            }
                            break;
                        case 77:
                            if (!isPending) {
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    desc = this.context.getString(R.string.action_ready_for_review_, transTitle);
                                } else {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                }
                            }
                            break;
                        default:
                            // Other transaction types are described by the provider registered for
                            // the type code.
                            desc = TransactionTypeProvider.INSTANCE.forCode(type).describe(this.context, item).getText();
                            break;
                    }
                }
                break;
            case 1223:
                desc = ApplicationDelegate.getFormattedString(R.string.user_reopen_action, actorName, transTitle);
                break;
            case 1225:
                if (trans != null) {
                    if (trans.getType() == 0) {
                        String permission_level = ActivityTextFormatter.getPermissionLevelText(item);
                        desc = String.format("%1$s %2$s", actorName, permission_level);
                    } else {
                        desc = ActivityTextFormatter.describeDocumentAction(item, 203);
                    }
                }
                break;
            case 1227: {
                long due_date = item.getTransactionExpirationDate();

                if (DateTextFormatter.isToday(due_date)) {
                    desc = ApplicationDelegate.getFormattedString(R.string.action_due_today_, transTitle);
                } else {
                    desc = ApplicationDelegate.getFormattedString(R.string.action_due_on_date_, transTitle, DateFormatUtils.formatRelativeDate(due_date, false));
                }
                break;
            }
            case 1229:
                desc = ApplicationDelegate.getFormattedString(R.string.user_reopen_action, actorName, transTitle);
                break;
            case 1235: {
                // The editor is read before the null check on trans, so getActivityTransaction()
                // must not return null here. With no transaction the method returns early and
                // skips bindSpannableText.
                BoardUserGroup editor = item.getActivityTransaction().getEditor();
                if (trans == null) {
                    return;
                }
                desc = (editor != null && editor.isMyself2()) ?
                        ApplicationDelegate.getFormattedString(R.string.action_awaits_your_preparation, transTitle) :
                        ApplicationDelegate.getFormattedString(R.string.action_awaits_preparation, transTitle);
                break;
            }
            case 1236: {
                desc = ApplicationDelegate.getFormattedString(R.string.User_completed_the_preparation_for_action, actorName, transTitle);
                break;
            }
            case 1237: {
                desc = ApplicationDelegate.getFormattedString(R.string.user_marked_action_as_completed, actorName, transTitle);
                break;
            }
            default:
                break;
        }

        bindSpannableText(holder, decoratedFeed, desc, transTitle, topicTitle);
    }

    private void bindReactions(final ViewHolder holder, final DecoratedFeed feedItem) {
        if (holder.reactionView != null) {
            // Reactions are shown only when BinderUtil.isLocalAllowed() is true; otherwise the
            // view is hidden so a recycled row shows none.
            if (BinderUtil.isLocalAllowed()) {
                holder.reactionView.setVisibility(View.VISIBLE);
                holder.reactionView.setTag(feedItem.getFeed());
                holder.reactionView.setReactions(feedItem.getFeed().getAllReactions());
                holder.reactionView.setOnNewReaction((r) -> openItem(holder, r));
                holder.reactionView.setOnReactionClick((v, fromClick) -> dispatchItemAction(holder, v, fromClick));
                holder.reactionView.setOnReactionLongClick((v, names) -> dispatchMentions(holder, v, names));
            } else {
                holder.reactionView.setVisibility(View.GONE);
            }
        }
    }

    private void bindTransactionHeader(ViewHolder holder, DecoratedFeed feed) {
        Transaction trans = feed.getFeed().getTransaction();
        if (holder.spacerView != null) {
            // The spacer is tagged with the transaction sequence; the caller must make sure the
            // feed has a transaction.
            holder.spacerView.setTag(trans.getSequence());
        }
        TransactionDialogs.show(context, trans, (v, progress) ->
                updateTransactionProgress(holder, trans, feed, v, progress));
    }

    /**
     * A two-person meet is an unscheduled meet (start time 0) whose session is unlocked and whose
     * binder has exactly two members.
     */
    private static boolean isTwoPersonMeet(DecoratedFeed item) {
        if (item.getType() != 26) {
            return false;
        }
        Feed2 feed = item.getFeed();

        if (feed == null || feed.getMeet() == null) {
            return false;
        }

        UserBinder binder = feed.getMeet();
        BoardUserGroup session = binder.getSession();
        return session != null && !session.isLocked() && binder.getBoardBinder().getMembers().size() == 2 && binder.getScheduledStartTime() == 0L;
    }

    /**
     * Sets the text color of the view depending on whether the feed is restricted
     */
    private void bindMessageBubble(DecoratedFeed decoratedFeed, View view) {
        if (decoratedFeed == null || view == null) {
            return;
        }

        int color = decoratedFeed.isRestricted() ? defaultColor : incomingTitleColor;
        if (view instanceof FlexibleRichTextView) {
            // A color of 0 means the color was never set, so the view keeps its current text
            // color.
            if (color != 0)
                ((FlexibleRichTextView) view).setTextColor(color);
        } else if (view instanceof TextView) {
            if (color != 0)
                ((TextView) view).setTextColor(color);
        }
    }

    private void bindTransactionProgress(ViewHolder holder, DecoratedFeed decoratedFeed) {
        Transaction trans = decoratedFeed.getFeed().getTransaction();
        int status = trans.getStatus();

        String text1 = null;
        String text2 = null;
        // Status 30 and above is terminal: the progress ring is hidden and a status label and icon
        // are shown instead. Any terminal status other than 30 keeps the canceled icon.
        if (status >= 30) {
            Transaction.DisplayStatus displayStatus = trans.getDisplayStatus();
            if (displayStatus != null) {
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setStatus(displayStatus);
            }

            holder.transactionProgress.setVisibility(View.GONE);
            holder.extraIcon.setVisibility(View.VISIBLE);
            int extraIconResId = R.drawable.ic_trans_canceled;
            if (status == 30) {
                text1 = ApplicationDelegate.getString2(R.string.Process_completed);
                text2 = ApplicationDelegate.getString2(R.string.No_action_required);
                extraIconResId = R.drawable.ic_trans_completed;
            } else if (status == 40) {
                text1 = ApplicationDelegate.getString2(R.string.Process_canceled);
                text2 = ApplicationDelegate.getString2(R.string.No_action_allowed);
                holder.transactionStatus.applyCanceledStyle();
            } else if (status == 50) {
                text1 = ApplicationDelegate.getString2(R.string.Process_canceled);
                text2 = ApplicationDelegate.getString2(R.string.No_action_allowed);
                holder.transactionStatus.applySuspendedStyle();
            }

            holder.extraIcon.setImageResource(extraIconResId);
        } else {
            holder.transactionStatus.setVisibility(View.GONE);
            holder.transactionProgress.setVisibility(View.VISIBLE);
            holder.extraIcon.setVisibility(View.GONE);
            List<Transaction.Step> steps = trans.getVisibleSteps();

            TransactionProgressView.ProgressStatus pStatus;

            // Lowest order number among steps with no action log; stays MIN_VALUE when every
            // visible step has acted, which means the process is done.
            int sequence = Integer.MIN_VALUE; // The first assignee without an action
            int my_sequence = Integer.MIN_VALUE; // The sequence number of the assignee being myself
            int signedCount = 0;

            int i = 0;
            int my_order = 0;
            for (Transaction.Step step : steps) {
                i++;
                Transaction.ActionLog action = null;
                List<Transaction.ActionLog> actions = step.getActionLogs();
                if (actions != null && !actions.isEmpty()) {
                    // find the latest action
                    action = actions.get(actions.size() - 1);
                }
                if (action != null) {
                    signedCount++;
                } else {
                    // Keeps only the first unsigned order number. Later unsigned steps overwrite
                    // it only when they share that same order, so the value marks the current
                    // stage even when several steps run in parallel.
                    if (sequence == Integer.MIN_VALUE || sequence == step.getOrderNumber()) {
                        sequence = step.getOrderNumber();
                    }
                }

                BoardUserGroup ug = step.getAssignee();
                // Only the first step assigned to the current user counts; my_order is its 1-based
                // index into steps, so steps.get(my_order - 1) below reads that same step.
                if (ug != null && ug.isMyself2() && my_sequence == Integer.MIN_VALUE) {
                    my_sequence = step.getOrderNumber();
                    my_order = i;
                }
            }

            // Done when no step is waiting, disabled when the user has no step, otherwise in
            // progress for this user.
            if (sequence == Integer.MIN_VALUE) {
                pStatus = TransactionProgressView.ProgressStatus.DONE;
            } else if (my_sequence == Integer.MIN_VALUE) {
                pStatus = TransactionProgressView.ProgressStatus.DISABLE;
            } else {
                pStatus = TransactionProgressView.ProgressStatus.PROGRESS;
            }

            // Counts unsigned steps ordered before the user's own step. For example, with unsigned
            // steps at orders 1, 1 and 2 and the user at order 3, preCount is 3.
            int preCount = 0;
            for (Transaction.Step step : steps) {
                Transaction.ActionLog action = null;
                List<Transaction.ActionLog> actions = step.getActionLogs();
                if (actions != null && !actions.isEmpty()) {
                    // find the latest action
                    action = actions.get(actions.size() - 1);
                }
                if (action != null) {
                    continue;
                }

                // Only steps without an action log reach here, so steps already signed never add
                // to the count.
                if (my_sequence != Integer.MIN_VALUE && my_sequence > step.getOrderNumber()) {
                    preCount++;
                }
            }

            // Precedence matters: a finished process wins over "not my step", which wins over
            // comparing the user's order with the current stage.
            if (sequence == Integer.MIN_VALUE) {
                text1 = ApplicationDelegate.getString2(R.string.Process_completed);
                text2 = ApplicationDelegate.getString2(R.string.No_action_required);
            } else if (my_sequence == Integer.MIN_VALUE) {
                text1 = ApplicationDelegate.getString2(R.string.In_progress_);
                // Remaining is the visible step count minus signed steps. For example, 5 steps
                // with 2 signed shows 2 of 5 done and "3 remaining".
                text2 = ApplicationDelegate.getFormattedString(R.string.remaining, steps.size() - signedCount);
            } else if (my_sequence == sequence) {
                if (steps.get(my_order - 1).getStatus() == 20) {
                    text1 = ApplicationDelegate.getString2(R.string.Youre_done);
                    text2 = ApplicationDelegate.getFormattedString(R.string.remaining, steps.size() - signedCount);
                } else if (steps.get(my_order - 1).getStatus() == 30) {
                    text1 = ApplicationDelegate.getString2(R.string.Canceled);
                    text2 = ApplicationDelegate.getString2(R.string.Process_canceled);
                } else {
                    text1 = ApplicationDelegate.getString2(R.string.Its_your_turn);
                    text2 = ApplicationDelegate.getString2(R.string.Waiting_on_your_input);
                    if (holder.quoteTitle != null) {
                        holder.quoteTitle.setVisibility(
                                (status == 10) ?
                                        View.VISIBLE : View.GONE);
                        holder.quoteTitle.setTag(decoratedFeed);
                    }
                }
            } else if (my_sequence > sequence) {
                text1 = ApplicationDelegate.getString2(R.string.Awaiting_Input);
                text2 = ApplicationDelegate.getFormattedString(R.string.before_you, preCount);
            } else if (my_sequence < sequence) {
                text1 = ApplicationDelegate.getString2(R.string.Youre_done);
                text2 = ApplicationDelegate.getFormattedString(R.string.remaining, steps.size() - signedCount);
            }

            holder.transactionProgress.setMaxNum(steps.size());
            // A finished process fills the ring to steps.size() even if signedCount is lower, so a
            // completed item always shows full progress.
            holder.transactionProgress.setProgressNum(sequence == Integer.MIN_VALUE ? steps.size() : signedCount);
            // A start angle of -90 begins the ring at the top.
            holder.transactionProgress.setStartAngle(-90);
            holder.transactionProgress.setStatus(pStatus);
        }

        // Empty texts leave the previous header and sender text untouched, so a recycled view can
        // keep text from an earlier item.
        if (!TextUtils.isEmpty(text1) && holder.headerText != null) {
            holder.headerText.setText(text1);
        }
        if (!TextUtils.isEmpty(text2) && holder.senderName != null) {
            holder.senderName.setVisibility(View.VISIBLE);
            holder.senderName.setText(text2);
        }
    }

    /**
     * Hides feed type 200 when the permission level is 5 or 6, and always hides the listed types;
     * a null feed is hidden too.
     */
    private boolean isVisibleFeedType(Feed2 feed) {
        if (feed == null) {
            return false;
        }
        switch (feed.getFeedType()) {
            case 200: {
                int permission = ActivityTextFormatter.getPermissionLevel(feed);
                return 5 != permission && 6 != permission;
            }
            case 250:
            case 100:
            case 101:
            case 102:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                return false;
            default:
                return true;
        }
    }

    /**
     * Binds a playback feed, showing the play or stop button
     */
    private void bindPlayback(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        bindPageDetails(holder, decoratedFeed);
        bindSender(holder, decoratedFeed, context);
        if (holder.infoIcon != null) {
            holder.infoIcon.setVisibility(decoratedFeed.isDownloadable() ?
                    View.GONE : View.VISIBLE);
            holder.infoIcon.setTag(decoratedFeed);
        }

        Object extra = decoratedFeed.getExtra();
        if (extra instanceof PlaybackMode) {
            PlaybackMode mode = (PlaybackMode) extra;
            if (holder.infoIcon != null) {
                if (mode == PlaybackMode.PLAYING) {
                    holder.infoIcon.setImageResource(R.drawable.stop_button);
                } else {
                    holder.infoIcon.setImageResource(R.drawable.play_button);
                }
            }
        }

        if (holder.loadingBar != null) {
            BinderPage page = decoratedFeed.getFeed().getFirstPage();
            // A missing page or one not yet on the server counts as still loading, and the play or
            // stop icon is disabled until it finishes.
            boolean isShow = page == null || !page.isServerPage();
            holder.loadingBar.setVisibility(isShow ?
                    View.VISIBLE : View.GONE);
            if (holder.infoIcon != null) {
                holder.infoIcon.setEnabled(!isShow);
            }
        }

        if (holder.playIcon != null) {
            holder.playIcon.setVisibility(decoratedFeed.isDownloadable() ?
                    View.VISIBLE : View.GONE);
        }
        if (holder.downloadBar != null) {
            final boolean isShow = decoratedFeed.isDownloadable();
            holder.downloadBar.setVisibility(isShow ?
                    View.VISIBLE : View.GONE);
            // The progress percent is truncated to an int for the download bar.
            holder.downloadBar.setProgress((int) decoratedFeed.getFeed().getProgressPercent());
        }
    }

}
