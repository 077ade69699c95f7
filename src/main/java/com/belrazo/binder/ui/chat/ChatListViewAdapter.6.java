package com.belrazo.binder.ui.chat;

import app.mvp.BaseFeedAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import com.belrazo.binder.ui.action.ActionStepHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.core2.ApplicationDelegate;

import fc.u_2;
import app.model.Transaction;
import model.TransactionPreparer;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.BinderPositionComment;
import app.model.BinderReference;
import app.model.Resource;
import app.model.Activity2;
import app.model.BinderPage;
import app.model.Feed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;
import app.image.PageHelper;
import app.image.ImageLoader;
import app.image.DateTextFormatter;
import app.image.TextEllipsizer;
import app.image.UrlPreviewUtil;
import app.image.UserNames;
import app.image.BinderActionUtil;

import app.feed.model.DecoratedFeed;
import org.json.JSONObject;

import app.feed.filerequest.FeedItemFactory;
import app.feed.filerequest.IconType;

import action.await.StepUtilsKt;

/**
 * Chat feed adapter that binds rows and forwards clicks, long clicks, mentions and actions to the
 * ChatItemListener, which may be null; every dispatch checks for null first.
 */
public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    protected ChatTextFormatter chatHelper;

    private Context context;

    private BitmapDrawable cachedDrawable7;
    private BitmapDrawable cachedDrawable8;

    private ChatItemListener listener;

    /**
     * The color fields use 0 as "not set", and methods such as applyBubbleColors and
     * applyTextColor skip styling while the value is still 0.
     */
    private int defaultColor = 0;
    private int dateColor = 0;

    private int incomingTitleColor = 0;
    private int actionColor = 0;
    /**
     * Used as a color by applyTextColor despite its name, and only applied when nonzero.
     */
    private int lastRowType = 0;
    private int highlightColor = 0;

    /**
     * The mentioned feed is read from the reaction view's tag, so that tag must hold a Feed2
     * before a mention is dispatched, or the cast fails. Always returns null.
     */
    private u_2 dispatchMentions(ViewHolder holder, String content, List<String> mentions) {
        if (listener != null) {
            listener.onMentionsClicked((Feed2) holder.reactionView.getTag(), content, mentions);
        }
        return null;
    }

    private void bindAttachments(DecoratedFeed item, final ViewHolder holder) {
        if (item == null) return;

        // An empty or null attachment list leaves the holder untouched, so any views already
        // inside it stay as they were.
        final List<Resource> attachments = item.getFeed().getEmailAttachmentFiles();
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        // Clearing first stops attachment views from a recycled row from piling up alongside the
        // new ones.
        clearHolderViews(holder);

        // The item is marked pending before any attachment view is added.
        item.setPending(true);

        for (int i=0; i<attachments.size(); i++) {
            addAttachmentView(holder.contentLayout, attachments.get(i), item, i);
        }

        // Only the first reaction view is shown; the null check on the holder comes after the
        // holder has already been used above.
        if (holder != null && holder.reactionViews != null && holder.reactionViews.length > 0) {
            holder.reactionViews[0].setVisibility(View.VISIBLE);
        }
    }

    private void bindPageHeader(ViewHolder holder, DecoratedFeed item) {
        if (item == null)
            return;

        Feed2 feed = item.getFeed();
        Activity2 wf = feed.getActivityTransaction();
        if (wf == null)
            return;


        // The header is only filled when this value is a Transaction; any other entity type leaves
        // the row unchanged.
        EntityBase creator = wf.getTimestamp();

        if (creator instanceof Transaction) {
        } else {
            creator = null;
        }

        if (creator == null)
            return;

        Transaction t = (Transaction) creator;
        String headerText = t.getTitle();

        if (holder.keyText != null) {
            if (!TextUtils.isEmpty(headerText)) {
                holder.keyText.setText(headerText);
            } else {
                // An empty title is set as well, so a recycled row never shows the previous row's
                // title.
                holder.keyText.setText("");
            }
        }
        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.VISIBLE);
            // The background is cleared here because bindReplyFeed sets a reply container
            // background on this same view.
            holder.tagLayout.setBackground(null);
        }

        if (holder.editIcon != null) {
            // Integration transactions load their icon through FeedItemFactory, while all others
            // use a fixed resource chosen by transaction type.
            if (FeedItemFactory.isIntegration(t)) {
                FeedItemFactory.loadIcon(context, t,
                        holder.editIcon, IconType.ACTION_ICON);
            } else {
                holder.editIcon.setImageResource(BinderActionUtil.getTransactionIconRes(t));
            }
            holder.editIcon.setVisibility(android.view.View.VISIBLE);
        }
        if (holder.moreText != null) {
            holder.moreText.setVisibility(android.view.View.VISIBLE);
            String creatorName = UserNames.getContactInitials(t.getCreator());
            holder.moreText.setText(ApplicationDelegate.getFormattedString(R.string.Created_by_, creatorName));
        }
    }

    private static void bindPageThumbnail(final ViewHolder holder, boolean isThumbnail, final BinderPage page, final int width, final int height) {
        // For thumbnails whose page has an original image, the full image is not loaded
        // automatically off Wi-Fi when it is not present locally and its length is over 2 * 1024 *
        // 1024 = 2,097,152 bytes. Instead the info icon is shown with the page and target view in
        // its tags, so a later tap can load it.
        if (isThumbnail && page.hasOriginalImage()) {
            if (!AndroidUtils.isWifiConnected() && !page.isOriginalImageExist() && page.getOriginalResource() != null &&
                    page.getOriginalResource().getContentLength() > (2 * 1024 * 1024)) {
                if (holder.infoIcon != null) {
                    holder.infoIcon.setVisibility(View.VISIBLE);
                    holder.infoIcon.setTag(R.id.tag_key_1, page);

                    //pass displaying view as tag so that don't need query again
                    holder.infoIcon.setTag(R.id.tag_key_2, holder.editIcon);
                }
            } else {
                if (holder.infoIcon != null) {
                    holder.infoIcon.setVisibility(View.GONE);
                }
                // The placeholder is sized to the requested width and height so the row keeps its
                // size while the image loads.
                final Drawable placeHolder = PageHelper.createPlaceholder(width, height);
                PageHelper.loadImageInto(page, holder.editIcon, placeHolder);
            }
        } else {
            ImageLoader.loadPageThumbnailSized(page, holder.editIcon, width, height);
        }
    }

    /**
     * The result is a boxed Boolean but is always true or false, never null.
     */
    private static Boolean isStatusFive(BinderReference binderReference ){
        if(binderReference.getType() == 5){
           return true;
        }
        return false;
    }

    private void bindTransactionPage(ViewHolder holder, DecoratedFeed item) {
        if (item == null)
            return;

        Feed2 feed = item.getFeed();

        Feed fd = feed.getFlow();
        // The flow is preferred when present, and the pages are used otherwise.
        bindFeedItem(holder, item, fd == null ? feed.getPages() : fd);
    }

    /**
     * This may run after the activity has gone away, so nothing is bound once the activity is
     * finishing. The context is cast to Activity, so it must be one. Always returns null.
     */
    private u_2 bindTransactionStatus(ViewHolder holder, Transaction transaction, DecoratedFeed item, Boolean failed, Transaction result) {
        Context ctx = context;
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            // Skip results that belong to a transaction this row no longer shows
            if (holder.transactionLayout != null && ((Long) holder.transactionLayout.getTag()).longValue() != result.getSequence()) {
                return null;
            }
            Boolean hasError;
            // For this type and status combination the error is taken from custom data. optString
            // never returns null, so hasError is true whenever an "error" object is present; if
            // that object is absent, the next line throws.
            if (result.getType() == 75 && result.getStatus() == 40) {
                JSONObject error = result.getCustomData().optJSONObject("error");
                String code = error.optString("code");
                String detailCode = error.optString("detail_code");
                hasError = code != null && detailCode != null;
            } else {
                hasError = failed;
            }
            boolean showError = hasError;
            int goneVisibility = View.GONE;
            if (showError) {
                if (holder.transactionLayout != null) {
                    holder.transactionLayout.setVisibility(View.VISIBLE);
                }
                if (holder.statusLayout != null) {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                }
                if (holder.transactionProgress != null) {
                    holder.transactionProgress.setVisibility(View.GONE);
                }
                if (holder.statusIcon != null) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(R.drawable.ic_trans_canceled);
                }
                if (holder.statusText != null) {
                    holder.statusText.setText(ApplicationDelegate.getString(R.string.Error));
                }
                if (holder.progressText != null) {
                    holder.progressText.setVisibility(View.GONE);
                }
                if (holder.actionButton != null) {
                    holder.actionButton.setVisibility(View.GONE);
                }
            } else {
                // Precedence: status detail first, then status 50 as pending, then 30 or 40 as
                // final, and anything else as in progress.
                int status = transaction.getStatus();
                Transaction.StatusDetail statusDetail = transaction.getStatusDetail();
                String progressText;
                String statusText;
                if (statusDetail != null) {
                    if (holder.transactionStatus != null) {
                        holder.transactionStatus.setVisibility(View.VISIBLE);
                        holder.transactionStatus.setStatus(statusDetail);
                    }
                    progressText = null;
                    statusText = null;
                } else if (status != 50) {
                    if (status != 30 && status != 40) {
                        if (holder.transactionLayout != null) {
                            holder.transactionLayout.setVisibility(View.VISIBLE);
                        }
                        if (holder.transactionStatus != null) {
                            holder.transactionStatus.setVisibility(View.GONE);
                        }
                        holder.transactionProgress.setVisibility(View.VISIBLE);
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        statusText = ApplicationDelegate.getString(R.string.In_Progress);
                        // This synthetic step with order -1 stands for an extra preparation step
                        // that is counted ahead of the real ones.
                        Transaction.Step placeholderStep = new Transaction.Step("1", "2");
                        placeholderStep.setOrder(-1);
                        int extraStep;
                        // One extra step is added only for type 40, status 5, while the
                        // transaction is preparing.
                        if (transaction.getType() == 40 && transaction.getStatus() == 5 && transaction.isPreparing()) {
                            extraStep = 1;
                        } else {
                            extraStep = 0;
                        }
                        TransactionPreparer preparer = transaction.getPreparer();
                        Transaction.Step currentStep;
                        // The placeholder becomes the current step only when the preparer is the
                        // current user.
                        if (extraStep != 0 && preparer != null && preparer.isMyself()) {
                            currentStep = placeholderStep;
                        } else {
                            currentStep = StepUtilsKt.getCurrentStep(transaction);
                        }
                        // Example: with 3 real steps and a preparation step, the total is 4, the
                        // current order is -1 and the completed count is 0.
                        int totalSteps = StepUtilsKt.getTotalSteps(transaction) + extraStep;
                        int currentOrder;
                        if (extraStep != 0) {
                            currentOrder = placeholderStep.getOrder();
                        } else {
                            currentOrder = StepUtilsKt.getCurrentOrder(transaction);
                        }
                        int completedSteps;
                        if (extraStep != 0) {
                            completedSteps = 0;
                        } else {
                            completedSteps = StepUtilsKt.getCompletedSteps(transaction);
                        }
                        int stepsAhead = StepUtilsKt.getStepsAhead(transaction) + extraStep;
                        TransactionProgressView.ProgressStatus progressStatus = TransactionProgressView.ProgressStatus.PROGRESS;
                        if (currentStep == null) {
                            // Integer.MIN_VALUE as the current order is treated as all steps done,
                            // so the text shows totalSteps/totalSteps instead of the completed
                            // count.
                            progressText = new StringBuilder().append(currentOrder == Integer.MIN_VALUE ? totalSteps : completedSteps).append("/").append(totalSteps)
                                    .toString();
                            progressStatus = TransactionProgressView.ProgressStatus.DISABLE;
                        } else if (currentStep.isCompleted()) {
                            progressText = ApplicationDelegate.getString(R.string.Youre_done_);
                        } else if (currentStep.getOrder() > currentOrder) {
                            // The current user's step lies later than the active order, so the
                            // text shows how many steps come first.
                            progressText = ApplicationDelegate.getFormattedString(R.string.before_you, stepsAhead);
                        } else if (currentStep.getOrder() == currentOrder && !currentStep.isCompleted()) {
                            // It is the user's turn, so the status is hidden. The action button is
                            // shown only for the preparation step or status 10.
                            holder.statusLayout.setVisibility(View.GONE);
                            if (holder.actionButton != null) {
                                holder.actionButton.setVisibility(extraStep != 0 || status == 10 ? View.VISIBLE : goneVisibility);
                                holder.actionButton.setTag(item);
                                // Type 30 steps that are not yet confirmed ask the user to review
                                // and confirm.
                                if (transaction.getType() == 30 && !ActionStepHelper.isConfirmed(currentStep)) {
                                    holder.actionButton.setText(context.getString(R.string.Review_Confirm));
                                } else {
                                    holder.actionButton.setText(context.getString(R.string.Waiting_on_your_input));
                                }
                            }
                            progressText = null;
                        } else {
                            progressText = ApplicationDelegate.getString(R.string.Youre_done_);
                        }
                        TransactionProgressView progressView = holder.transactionProgress;
                        float maxNum = totalSteps;
                        progressView.setMaxNum(maxNum);
                        // Matches the text above: when the current order is MIN_VALUE, the ring is
                        // drawn full.
                        holder.transactionProgress.setProgressNum(currentOrder != Integer.MIN_VALUE ? completedSteps : maxNum);
                        holder.transactionProgress.setStartAngle(-90.0F);
                        holder.transactionProgress.setStatus(progressStatus);
                    } else {
                        if (holder.transactionLayout != null) {
                            holder.transactionLayout.setVisibility(View.VISIBLE);
                        }
                        holder.transactionProgress.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        int iconRes = R.drawable.ic_trans_canceled;
                        // An empty string, not null, so the progress text still gets set for
                        // completed and canceled rows.
                        progressText = "";
                        if (status == 30) {
                            statusText = ApplicationDelegate.getString(R.string.Completed);
                            iconRes = R.drawable.ic_trans_completed;
                        } else if (status == 40) {
                            statusText = ApplicationDelegate.getString(R.string.Canceled);
                        } else {
                            progressText = null;
                            statusText = null;
                        }
                        holder.statusIcon.setImageResource(iconRes);
                        if (holder.statusLayout != null) {
                            holder.statusLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (holder.transactionStatus != null) {
                        holder.transactionStatus.setVisibility(View.VISIBLE);
                        holder.transactionStatus.showPendingStatus();
                    }
                    progressText = null;
                    statusText = null;
                }
                // Null texts leave the views as they were, so a recycled row can keep text from an
                // earlier bind.
                if (statusText != null) {
                    if (holder.statusText != null) {
                        holder.statusText.setText(statusText);
                    }
                }
                if (progressText != null) {
                    if (holder.progressText != null) {
                        holder.progressText.setVisibility(View.VISIBLE);
                        holder.progressText.setText(progressText);
                    }
                }
            }
        }
        return null;
    }

    private void bindReplyFeed(ViewHolder holder, DecoratedFeed item, Context context) {
        // Everything optional is hidden first, and each event-type binder then shows only what it
        // needs, so state from a recycled row does not leak through.
        holder.headerLayout.setVisibility(View.GONE);
        holder.contentLayout.setVisibility(View.GONE);
        holder.replyButton.setVisibility(View.GONE);
        holder.replyButton.setTag(item);
        if (holder.avatarView != null) {
            if (item.getFeed().isSystemFeed()) {
                holder.avatarView.setVisibility(View.GONE);
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
            }
        }
        if (holder.editIcon != null) {
            holder.editIcon.setVisibility(View.GONE);
        }
        if (holder.moreText != null) {
            holder.moreText.setVisibility(View.GONE);
        }
        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.GONE);
            holder.tagLayout.setBackground(ApplicationDelegate.getDrawable(R.drawable.reply_feed_page_container_bg));
        }
        if (holder.keyText != null) {
            holder.keyText.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (holder.extraLayout != null) {
            holder.extraLayout.setVisibility(View.GONE);
        }
        if (holder.positionPreview != null) {
            holder.positionPreview.setVisibility(View.GONE);
        }
        Feed2 feed = item.getFeed();
        int eventType = feed.getEventType();
        // Event 102 is split further by action type, and unknown action types keep everything
        // hidden.
        if (eventType == 102) {
            Activity2 activity = feed.getActivityTransaction();
            if (activity == null) {
                return;
            }
            int actionType = activity.getActionType();
            if (actionType == 10) {
                bindActivityTodo(holder, item, context);
            } else if (actionType == 70) {
                bindActivityFile(holder, item, context);
            } else if (actionType == 20) {
                bindTransactionItem(holder, item, context);
            } else if (actionType == 60) {
                bindActivitySignature(holder, item, context);
            } else if (actionType == 50) {
                bindActivityPage(holder, item, context);
            } else if (actionType == 80) {
                bindActivityMeet(holder, item, context);
            }
        } else if (eventType == 260) {
            // Reference feeds are bound only when a target exists.
            if (feed.hasReferenceTarget()) {
                bindReferenceFeed(holder, item, context);
            }
        } else if (eventType == 1206) {
            bindEventFeed(holder, item);
        } else if (eventType == 1231) {
            bindWorkflowFeed(holder, item);
        } else if (eventType == 605 || eventType == 606) {
            bindCallFeed(holder, item);
        }
    }

    private void bindPageContent(ViewHolder holder, DecoratedFeed item) {
        if (item == null)
            return;

        Feed2 feed = item.getFeed();

        Feed fd = feed.getPages();
        bindFeedItem(holder, item, fd);
    }

    private void bindFileCard(ViewHolder holder, Feed fd, DecoratedFeed item) {
        bindUrlPreview(holder, fd, item);
    }

    private void applyTextColor(DecoratedFeed item, ViewHolder holder) {

        if (item == null || holder == null) {
            return;
        }

        if (holder.nameText != null && lastRowType != 0) {
            holder.nameText.setTextColor(lastRowType);
        }
    }

    private void fallbackVcfToFile(DecoratedFeed item) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        // Falls back to feed type 7 and redraws the whole list so the row is bound again with the
        // new type.
        item.feedType = 7;

        notifyDataSetChanged();

    }

    private void fallbackVcfAsNormalFile(DecoratedFeed item) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        item.feedType = 7;

        notifyDataSetChanged();

    }

    private void bindMissedCall(ViewHolder holder, DecoratedFeed item) {
        if (holder.tagText != null) {
            String time = DateTextFormatter.formatDateTimeLocal(item.getFeed().getCreatedTime());
            String title = ApplicationDelegate.getFormattedString(R.string.Miss_Call_AT_TIME, time);
            holder.tagText.setText(title);
        }
        // The click listener is attached only when the item is callable, and it is never cleared
        // here for rows that are not.
        if (holder.selectionView != null && isCallable(item)) {
            holder.selectionView.setOnClickListener(this);
        }
    }

    private void bindSpannableText(ViewHolder contentHolder, DecoratedFeed item, String content, String userList, String boardName) {

        TextView tv = contentHolder.nameText;
        if (tv == null) return;

        // Every later step runs on the stripped content, so an empty string is rejected before any
        // work.
        if (content.isEmpty()) return;

        //joiner to display
        String joinSuffix = " - " + DateTextFormatter.formatDateTimeLocal(item.getFeed().getUpdatedTime());
        // The available width is the screen width minus a 62dp margin, and the text is limited to
        // 3 lines.
        int availWidth = (int) (UIDeviceHelper.getScreenSize(context).width - UIDeviceHelper.dpToPx(context, 62.0F));
        // The marker tells where the highlighted name begins; it is found before being stripped,
        // so startIndex refers to the marked text. If there is no marker, startIndex is -1, which
        // indexOf treats as 0.
        int startIndex = content.indexOf("~!@#@!~");
        content = content.replace("~!@#@!~", "");
        userList = userList.replace("~!@#@!~", "");
        boardName = boardName.replace("~!@#@!~", "");
        String displayText = content + joinSuffix;
        // When the text begins with the user list or board name, that part is the ellipsized head
        // and the rest is kept as the suffix.
        if (!TextUtils.isEmpty(userList) && content.indexOf(userList) == 0 || (!TextUtils.isEmpty(boardName) && content.indexOf(boardName) == 0)) {
            joinSuffix = displayText.replaceFirst(Pattern.quote(userList), "");
            content = TextEllipsizer.ellipsize(tv, userList, joinSuffix, availWidth, 3);
        } else {
            content = TextEllipsizer.ellipsize(contentHolder.nameText, content, joinSuffix, availWidth, 3);
        }
        SpannableString spSss = new SpannableString(content);
        if (!TextUtils.isEmpty(userList)) {
            // highlight the user names
            ForegroundColorSpan ffc = new ForegroundColorSpan(highlightColor);

            int start = content.indexOf(userList, startIndex);
            int end = start + userList.length();
            // If ellipsizing cut the name, the start is searched in the full text and the span
            // ends where the suffix begins.
            if (start < 0) {
                start = displayText.indexOf(userList, startIndex);
                end = content.indexOf(joinSuffix);
            }
            spSss.setSpan(ffc, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        if (!TextUtils.isEmpty(boardName)) {
            int start = content.indexOf(boardName, startIndex);
            int end = start + boardName.length();
            if (start < 0) {
                start = displayText.indexOf(boardName, startIndex);
                end = content.indexOf(joinSuffix);
            }
            // Board names use the disabled text color instead of the highlight color.
            ForegroundColorSpan fcc = new ForegroundColorSpan(c5.a_2.d(contentHolder.nameText, R.attr.colorOnDisabled));
            spSss.setSpan(fcc, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentHolder.nameText.setText(spSss);
        contentHolder.nameText.setMovementMethod(LinkMovementMethod.getInstance());
        contentHolder.nameText.setTag(item);
    }

    private void bindUserCanceledMessage(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();

        String userNames = getActorName(feed);
        String taskTitle = "";

        String eventText = "";

        int feedCode = item.getFeedCode();
        if (feedCode == 805) {
            // The marker in front of the topic lets bindSpannableText find it, and the topic is
            // then colored as a board name. For codes other than 805, the text stays empty and
            // nothing is bound.
            taskTitle = "~!@#@!~" + feed.getMeetTopic();
            eventText = ApplicationDelegate.getFormattedString(R.string.user_canceled_action, userNames, taskTitle);
        }

        bindSpannableText(holder, item, eventText, "", taskTitle);
    }

    private void dispatchEmailResource(DecoratedFeed df, Integer id) {
        if (this.listener != null && df != null) {
            this.listener.onActionTriggered(ChatItemAction.EMAIL_RESOURCE, df, null, id);
        }
    }

    private void dispatchEmailResourceShare(DecoratedFeed df, Integer id) {
        if (this.listener != null && df != null) {
            this.listener.onActionTriggered(ChatItemAction.EMAIL_RESOURCE_SHARE, df, null, id);
        }
    }

    private static void openLinkUrl(UrlPreviewUtil.LinkPreview preview, View v) {
        try {
            // A malformed preview URL is only logged and no page opens.
            UIDeviceHelper.openWebUrl(ApplicationDelegate.getContext(), new URL(preview.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void bindTransactionItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindFlowBaseFile(holder, item, context);
        bindTransactionPage(holder, item);
    }

    private void bindDefaultHeaderState(ViewHolder holder, DecoratedFeed item) {
        bindHeaderState(holder, item, false);
    }

    private void updateActionVisibility(ViewHolder holder, Feed2 feed2) {
        if (holder.shareIcon != null && feed2 != null) {
            if (hasPageAttachment(feed2)) {
                BinderPage page = feed2.getFirstPage();
                if (page == null) {
                    holder.shareIcon.setVisibility(View.GONE);
                } else {
                    // Only first pages of type 20 show the share icon.
                    if (page.getPageType() == 20) {
                        holder.shareIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.shareIcon.setVisibility(View.GONE);
                    }

                }
            } else {
                holder.shareIcon.setVisibility(View.GONE);
            }
        }
    }

    private boolean isAttachmentType(int type) {
        return type == 14 || type == 20 || type == 17 || type == 18 || type == 3 || type == 29 || type == 30 || type == 31 || type == 32
                || type == 33 || type == 12;
    }

    private void showPagePreview(ViewHolder holder, BinderPage binderPage, BinderPositionComment binderPositionComment) {
        if (binderPage == null || binderPage.isDeleted()) {
            Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
            return;
        }

        String thumbS = binderPage.getThumbnailPath();

        if (TextUtils.isEmpty(thumbS)) {
            // Both paths are posted so the preview view has been laid out before it is drawn. With
            // no thumbnail path, the page is drawn locally; otherwise the thumbnail is loaded by
            // path.
            holder.positionPreview.post(() -> loadPreviewImage(binderPage, holder, binderPositionComment));
        } else {
            holder.positionPreview.post(() -> loadPreviewUrl(holder, thumbS, binderPositionComment, binderPage));
        }
    }

    private static void loadPreviewImage(BinderPage binderPage, ViewHolder holder, BinderPositionComment binderPositionComment) {
        Drawable pageDrawable = PageHelper.createPageDrawable(binderPage);
        holder.positionPreview.setPreviewBitmap(AndroidUtils.drawableToBitmap(pageDrawable), binderPositionComment.getPositionCommentIndex(),
                (int) binderPage.getWidth(), (int) binderPage.getHeight(), binderPositionComment.getX(), binderPositionComment.getY(), binderPage.getRotate());
    }

    private static void loadPreviewUrl(ViewHolder holder, String thumbS, BinderPositionComment binderPositionComment, BinderPage binderPage) {
        holder.positionPreview.setPreviewUrl(thumbS, binderPositionComment.getPositionCommentIndex(),
                (int) binderPage.getWidth(), (int) binderPage.getHeight(), binderPositionComment.getX(), binderPositionComment.getY(), binderPage.getRotate());
    }

    private void applyBubbleColors(DecoratedFeed item, ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        int color = 0;
        // Restricted items use the default color and all others use the incoming title color; a 0
        // color leaves the views unstyled.
        if (item.isRestricted()) {
            color = defaultColor;
        } else {
            color = incomingTitleColor;
        }
        if (color == 0) return;


        if (holder.dueText != null) {
            holder.dueText.setTextColor(context.getResources().getColor(R.color.white));
            holder.dueText.setBackgroundColor(color);
        }

        if (holder.infoText != null) {
            holder.infoText.setTextColor(color);
        }
    }

    public interface ChatItemListener {
        public void onItemClicked(Feed2 feed2);

        public void onItemStateChanged(Feed2 feed, String url, boolean viewDisplay);

        public void onMentionsClicked(Feed2 feed, String content, List<String> usamention);

        void onActionTriggered(ChatItemAction action, DecoratedFeed feed, View view, Object obj);
    }
}
