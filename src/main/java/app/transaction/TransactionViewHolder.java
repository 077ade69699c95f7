/*
 * Binds one transaction to its detail card: header, expiry, title, subtitle, either a rendered
 * card or rich-text content, a status badge, and then, through the subclass's bindContent, the
 * progress ring, step rows, attachments and action buttons. updateProgress works out the first
 * step group still pending and shows action buttons only when that group is also where the viewer
 * is first assigned. A button tap goes through handleAction: status 50 shows the expired dialog,
 * mandatory reads open TransactionAttachmentsFragment after remembering the step, action and view,
 * and otherwise performAction shows the spinner and hands off to TransactionProcessor.
 * refreshAction later replays the remembered action once the fragment reports reviewed ids.
 */
package app.transaction;

import parcel.ParcelUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;

import app.actionitem.AppEntry;
import app.action.FlowItemViewHolder;
import app.core.KeyedCache;
import app.core2.ApplicationDelegate;
import app.chat.ChatController;
import app.image.ActivityLogUtil;
import app.image.DateTextFormatter;
import app.image.FileListUtils;
import app.image.ImageLoader;
import app.image.PageHelper;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Transaction;
import app.process.TransactionProcessor;
import theme.ThemeColors;
import app.ui.RichTextCallbacks;
import app.ui.RichTextElement;
import app.util2.CollectionUtils;
import app.util2.CoreFileUtils;
import board.cards.CardViewFactory;

import java.util.List;

public abstract class TransactionViewHolder extends FlowItemViewHolder<Transaction> {
    /**
     * handleAction sets this just before running an action, and while it is true further taps on
     * the direct path return early; it stays true until other code sets it back to false.
     */
    public boolean isActionInProgress = false;
    /**
     * Passed on to the attachments screen under "extra_is_from_transaction_overview".
     */
    protected boolean fromOverview;
    private final FlexibleRichTextView contentView;
    protected TransactionStatusView2 statusView;
    protected TextView subtitleV3View;
    protected FlexibleRichTextView subtitleView;
    protected TextView titleView;
    protected TextView progressCountView;
    protected ChatController chatController;
    protected TransactionProgressView progressView;
    protected LinearLayout stepContainer;
    protected LinearLayout attachmentList;
    protected TextView expiryDateView;
    protected ViewGroup attachmentContainer;
    protected LinearLayout buttonsLayout;
    protected LinearLayout buttonsLayout2;
    private LinearLayout cardLayout;
    protected ProcessingView processingView;
    protected TextView approvedView;
    /**
     * selectedStep, selectedAction and selectedView are filled by navigateToReadRequirement and
     * read only by refreshAction, which replays that choice after the required reads.
     */
    protected Transaction.Step selectedStep;
    protected Transaction.StepAction selectedAction;
    /**
     * Used only when the transaction's access level is 200, where processV2 reports progress to
     * it.
     */
    private TransactionProcessor.ProgressListener actionListener;
    protected View selectedView;

    public TransactionViewHolder(final Context context, final View v, Listener listener, boolean fromOverview) {
        super(context, v, listener);
        this.fromOverview = fromOverview;
        attachmentContainer = v.findViewById(R.id.layout_transaction_attachment);
        attachmentList = v.findViewById(R.id.layout_transaction_attachment_list);
        expiryDateView = v.findViewById(R.id.tv_expiry_date);
        contentView = v.findViewById(R.id.tv_transaction_content);
        if (contentView != null) {
            contentView.setImgClickable(true);
            contentView.setTextColor(ThemeColors.resolveColor(contentView, R.attr.colorOnSurface));

            // Content width is the screen width less 32dp; on a 1080px-wide screen at density 3
            // that is 1080 - 96 = 984px.
            contentView.setContentWidth((int) UIDeviceHelper.getScreenSize(context).width - UIDeviceHelper.dpToPx(context, 32.0F));
            contentView.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {
                @Override
                public void onViewClick(View view) {
                    RichTextCallbacks.handleViewClick(this, view);
                }

                @Override
                public void onImageClick(ImageView imageView) {
                }

                @Override
                public void onElementClick(RichTextElement element) {
                    RichTextCallbacks.handleElementClick(this, element);
                }

                @Override
                public boolean onViewLongClick(View view) {
                    // Forwards long presses inside the rich text to the whole item view so the
                    // item's own long-click handling runs instead.
                    v.performLongClick();
                    return true;
                }

                @Override
                public void onViewAction(View view) {
                    RichTextCallbacks.handleViewAction(this, view);
                }
            });
            // Long presses on the text view itself are forwarded the same way through
            // onContentLongClick.
            contentView.setOnLongClickListener(view -> onContentLongClick(v, view));
        }
        stepContainer = v.findViewById(R.id.step_container);
        titleView = v.findViewById(R.id.tv_title);
        subtitleV3View = v.findViewById(R.id.tv_subtitle_v3);
        subtitleView = v.findViewById(R.id.tv_subtitle);
        if (subtitleView != null) {
            subtitleView.setImgClickable(true);
            subtitleView.setTextColor(ThemeColors.resolveColor(subtitleView, R.attr.colorOnSurface));
            // Same 32dp-narrower width as the content view.
            subtitleView.setContentWidth((int) UIDeviceHelper.getScreenSize(context).width - UIDeviceHelper.dpToPx(context, 32.0F));
            subtitleView.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {
                @Override
                public void onViewClick(View view) {
                    RichTextCallbacks.handleViewClick(this, view);
                }

                @Override
                public void onImageClick(ImageView imageView) {
                }

                @Override
                public void onElementClick(RichTextElement element) {
                    RichTextCallbacks.handleElementClick(this, element);
                }

                @Override
                public boolean onViewLongClick(View view) {
                    v.performLongClick();
                    return true;
                }

                @Override
                public void onViewAction(View view) {
                    RichTextCallbacks.handleViewAction(this, view);
                }
            });
            subtitleView.setOnLongClickListener(view -> onSubtitleLongClick(v, view));
        }
        statusView = v.findViewById(R.id.tran_status);
        if (statusView != null) {
            statusView.setBackgroundResource(R.drawable.bg_transaction_detail_display_status);
        }
        progressCountView = v.findViewById(R.id.progress_count);
        progressView = v.findViewById(R.id.transaction_progress);
        buttonsLayout = v.findViewById(R.id.layout_buttons);
        buttonsLayout2 = v.findViewById(R.id.layout_buttons_2);
        cardLayout = v.findViewById(R.id.layout_card);
        processingView = v.findViewById(R.id.processingView);
        approvedView = v.findViewById(R.id.tv_approved);
        // The item stays hidden until bind receives a transaction that is non-null and not
        // deleted.
        v.setVisibility(View.GONE);
    }

    private void showProcessing(View anchor) {
        // Removing the buttons before processing starts stops the same action from being tapped
        // again while the processor runs.
        buttonsLayout2.removeAllViews();
        buttonsLayout2.setVisibility(View.GONE);
        processingView.setVisibility(View.VISIBLE);
        processingView.startProcessing();
    }

    private void onAttachmentClick(EntityBase entity, BinderReference binderReference, View view) {
        if (this.listener != null) {
            // Forwards the first referenced entity to the listener's onItemAction, which
            // FlowDetailFragment implements by opening the attachment page view.
            this.listener.onItemAction(entity, binderReference.isDdr(), binderReference.getType() == 5);
        }
    }

    private static boolean onContentLongClick(View v, View view) {
        v.performLongClick();
        return true;
    }

    private static boolean onSubtitleLongClick(View v, View view) {
        v.performLongClick();
        return true;
    }

    private void onActionClick(Button button, Transaction transaction, Transaction.Step step, Transaction.StepAction action, View view) {
        handleAction(button, transaction, step, action);
    }

    private void performAction(View anchor, Transaction.Step step, Transaction.StepAction action) {
        showProcessing(anchor);
        // Access level 200 goes through processV2 with the progress listener; every other level
        // uses process without one. The action is logged in both cases.
        if (baseObject.getAccessLevel() == 200) {
            TransactionProcessor.getInstance().processV2(baseObject, step, action, actionListener);
        } else {
            TransactionProcessor.getInstance().process(baseObject, step, action);
        }
        ActivityLogUtil.logActedOnTransaction(baseObject);
    }

    private void refreshHeader() {
        if (null != nameAndTime) {
            // nameAndTime may be absent from the layout, so bolding is skipped then, but the name
            // and time are bound either way.
            nameAndTime.setNameTextBold(true);
        }
        bindNameAndTime(baseObject.getCreator(), baseObject.getCreatedTime());
    }

    private void updateCard() {
        // Only type 0 transactions touch the card and content views; for other types both keep
        // whatever state they already had.
        if (baseObject.getType() == 0) {
            String cardCached = baseObject.getCardCached();
            // A non-empty cached card replaces the rich-text content with a rendered card view; an
            // empty one shows the content text and hides the card layout.
            if (!TextUtils.isEmpty(cardCached)) {
                if (contentView != null) {
                    contentView.setVisibility(View.GONE);
                }
                // The theme's primary color, or transparent if it is not defined, is handed to the
                // factory before the card view is built.
                CardViewFactory.setCurrentIndex(ThemeColors.resolveColorWithDefault(context, R.attr.colorPrimary, Color.TRANSPARENT));
                View v = CardViewFactory.createDetailView(context, cardCached, true, new CardViewFactory.CardActionListener() {
                    @Override
                    public void onCardClick(View view, String text) {

                    }

                    @Override
                    public void onImageClick(ImageView imageView, String text) {
                    }

                    @Override
                    public void onButtonClick(CardsDef.ButtonType buttonType, String text) {

                    }

                    @Override
                    public void onUrlLinkClick(String url) {
                        // Link taps inside the card open QuickLinkBrowser with the URL wrapped in
                        // an AppEntry; card, image and button taps do nothing.
                        AppEntry item = new AppEntry();
                        item.setUrl(url);
                        Intent intent = QuickLinkBrowser.createIntent(context, item);
                        context.startActivity(intent);
                    }
                });

                if (cardLayout != null) {
                    cardLayout.removeAllViews();
                    cardLayout.addView(v);
                    cardLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (contentView != null) {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setText(baseObject.getContent());
                }
                if (cardLayout != null) {
                    cardLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        // For a null or deleted transaction nothing is updated and the view keeps its current
        // visibility, which on first bind is the GONE set in the constructor.
        if (null != baseObject && !baseObject.isDeleted()) {
            // The chat controller is looked up by the transaction's object id and may be null if
            // none has been cached for it.
            chatController = (ChatController) KeyedCache.getInstance().get(baseObject.getObjectId(), "ChatController");
            itemView.setVisibility(View.VISIBLE);
            refreshHeader();
            updateExpiry();
            updateTitleText();
            updateSubtitle();
            updateCard();
            updateStatus();
            // bindContent runs last so the subclass sees the header, card and status already
            // bound.
            bindContent();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    public abstract void bindContent();

    protected void addAttachmentView(BinderReference binderReference, ViewGroup parent, String str) {
        List<EntityBase> referenceFiles = null;
        EntityBase obj = null;
        // Only the first referenced entity is shown; a null reference or an empty file list adds
        // no row.
        if (!(binderReference == null || (referenceFiles = binderReference.getReferenceFiles()) == null || referenceFiles.isEmpty())) {
            obj = referenceFiles.get(0);
        }
        if (obj != null) {
            // The row is added to the parent before its fields are filled, and is inflated without
            // a parent so its own layout params are not applied.
            View inflate = LayoutInflater.from(this.context).inflate(R.layout.mx_item_transaction_attachments, null);
            parent.addView(inflate);
            TextView nameText = inflate.findViewById(R.id.tv_name);
            ImageView thumbnail = inflate.findViewById(R.id.iv_thumbnail);
            String name = null;
            BinderPage referencePage = null;
            if (obj instanceof File2) {
                File2 file = (File2) obj;
                referencePage = file.getFirstPage();
                name = file.getName();
            } else if (obj instanceof BinderPage) {
                referencePage = (BinderPage) obj;
                name = referencePage.getName();
            }
            // Name falls back from the file or page name to the page's type label, and to an empty
            // string if that is empty too.
            if (TextUtils.isEmpty(name)) {
                name = PageHelper.getTypeLabel(referencePage);
            }
            if (!TextUtils.isEmpty(name)) {
                nameText.setText(name);
            } else {
                nameText.setText("");
            }
            File2 downType = obj instanceof File2 ? (File2) obj : null;
            // A page, or a file's first page, loads its image with a generic file placeholder; a
            // file without pages, or another entity type, gets an icon chosen by file extension.
            if (referencePage != null) {
                ImageLoader.loadPageImage(referencePage, thumbnail, R.drawable.ic_file_generic);
            } else {
                thumbnail.setImageResource(FileListUtils.getIconResource(CoreFileUtils.getFileExtension(downType)));
            }
            // Effectively-final copy needed for capture in the click lambda.
            EntityBase clickedEntity = obj;
            inflate.setOnClickListener(view -> TransactionViewHolder.this.onAttachmentClick(clickedEntity, binderReference, view));
        }
    }

    public void refreshAction(List<Long> ids) {
        // Replays the step, action and view saved by navigateToReadRequirement; before that runs
        // they are null.
        performAction(this.selectedView, this.selectedStep, this.selectedAction);
    }

    public void onIdsChanged(List<Long> ids) {
    }

    protected void handleAction(Button button, Transaction transaction, Transaction.Step step, Transaction.StepAction action) {
        // The status 50 check comes first, so neither the read requirements nor the in-progress
        // guard are reached for such a transaction.
        if (transaction.getStatus() == 50) {
            BinderFlowUtil.showTransactionExpiredDialog(context);
            return;
        }
        List<Transaction.ReadRequirement> list = transaction.getMandatoryReadAttachments(step, action);
        // The in-progress guard applies only when no reads are required; for example, two quick
        // taps run the action once, while the read-requirement path neither checks nor sets the
        // flag.
        if (list == null || list.isEmpty()) {
            // Ignore repeated clicks while an action is in progress
            if (this.isActionInProgress) {
                return;
            }
            this.isActionInProgress = true;
            performAction(button, step, action);
        } else {
            navigateToReadRequirement(button, transaction, step, action);
        }
    }

    public void navigateToReadRequirement(View button, Transaction transaction, Transaction.Step step,
                                          Transaction.StepAction action) {
        // Saved before the attachments screen starts so refreshAction can replay this exact choice
        // when it returns.
        selectedStep = step;
        selectedAction = action;
        selectedView = button;

        Bundle bundle = new Bundle();
        BinderTransactionVO binderTransaction = new BinderTransactionVO();
        // The transaction is copied into a value object and wrapped as a parcelable, because the
        // attachments screen receives it through the bundle.
        binderTransaction.copyFrom(baseObject);
        bundle.putParcelable("arg_binder_transaction", ParcelUtils.wrap(binderTransaction));
        bundle.putString("arg_transaction_step_id", step.getId());
        bundle.putString("arg_transaction_stepaction_id", action.id);
        bundle.putBoolean("extra_is_from_transaction_overview", fromOverview);
        UIDeviceHelper.startStackActivity(context, MXStackActivity.class,
                TransactionAttachmentsFragment.class.getName(), bundle);
    }

    protected void updateExpiry() {
        // A date of 0 or below hides the expiry line and leaves its text unchanged; a positive
        // date is formatted with formatSmartDateOptional into the "Expiry Date" string.
        long date = baseObject.getExpirationDate();
        if (expiryDateView != null) {
            expiryDateView.setVisibility(date > 0 ? View.VISIBLE : View.GONE);
        }
        if (date > 0) {
            if (expiryDateView != null) {
                String dateShow = DateTextFormatter.formatSmartDateOptional(date, false);
                expiryDateView.setText(ApplicationDelegate.getFormattedString(R.string.Expiry_Date_, dateShow));
            }
        }
    }

    public void setActionListener(TransactionProcessor.ProgressListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setAttachments(List<BinderReference> binderReferences) {
        // binderReferences must not be null, and attachmentContainer is used without a null check,
        // so the layout must provide it.
        if (!binderReferences.isEmpty()) {
            attachmentContainer.setVisibility(View.VISIBLE);
        } else {
            attachmentContainer.setVisibility(View.GONE);
        }
        if (attachmentList != null) {
            attachmentList.removeAllViews();
        }

        if (!binderReferences.isEmpty()) {
            for (BinderReference binderReference : binderReferences) {
                addAttachmentView(binderReference, attachmentList, null);
            }
        }
    }

    /**
     * Walks the visible steps once. completedNum counts steps whose action log list is non-empty.
     * stepOrderViewNum is the order number of the first step with no log, and stepOrderViewCount
     * becomes the 1-based position of its order group. stepOrderActionNum and stepOrderActionCount
     * are the order number and 1-based list position of the first step assigned to the current
     * user. For example, orders [1,2,2,3], only step one logged and the user on the third step
     * give completed 1, view order 2 in group 2, and action order 2 at position 3.
     */
    public void updateProgress() {
        int lastStepOrder = Integer.MIN_VALUE;
        int lastStepOrderCount = 0;
        int currentStepOrderCount = 0;
        int stepOrderViewNum = Integer.MIN_VALUE;
        int stepOrderViewCount = 0;
        int stepOrderActionNum = Integer.MIN_VALUE;
        int stepOrderActionCount = 0;
        int completedNum = 0;
        List<Transaction.Step> stepList = ((Transaction) baseObject).getVisibleSteps();
        for (Transaction.Step step : stepList) {
            currentStepOrderCount++;
            Transaction.ActionLog actionLog = null;
            List<Transaction.ActionLog> logs = step.getActionLogs();
            if (!CollectionUtils.isEmpty(logs)) {
                actionLog = logs.get(logs.size() - 1);
            }
            // The latest log is the last element; any log at all marks the step completed.
            if (actionLog != null) {
                completedNum++;
            } else if (stepOrderViewNum == Integer.MIN_VALUE) {
                stepOrderViewNum = step.getOrderNumber();
                stepOrderViewCount = currentStepOrderCount;
            }
            BoardUserGroup assignee = step.getAssignee();
            if (assignee != null && assignee.isMyself2() && stepOrderActionNum == Integer.MIN_VALUE) {
                stepOrderActionNum = step.getOrderNumber();
                stepOrderActionCount = currentStepOrderCount;
            }
            // Consecutive steps with the same order number form one group, so lastStepOrderCount
            // counts groups rather than steps.
            if (lastStepOrder != step.getOrderNumber()) {
                lastStepOrderCount++;
                lastStepOrder = step.getOrderNumber();
            }
            // This overwrites the list position stored above with the group ordinal in the same
            // iteration, and keeps it for later steps in that group.
            if (step.getOrderNumber() == stepOrderViewNum) {
                stepOrderViewCount = lastStepOrderCount;
            }
        }

        progressView.setMaxNum(stepList.size());
        progressView.setProgressNum(completedNum);
        progressView.setStartAngle(-90);

        // Status 50 shows the cancel state and the "Canceled" label; otherwise the ring is DONE
        // when every step is completed and the label reads completed/total, e.g. "1/4". An empty
        // step list gives "0/0" with status DONE.
        if (baseObject.getStatus() == 50) {
            progressView.setStatus(TransactionProgressView.Status.CANCEL);
            progressCountView.setText(context.getString(R.string.Canceled));
            progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
        } else {
            if (completedNum == stepList.size()) {
                progressView.setStatus(TransactionProgressView.Status.DONE);
            } else {
                progressView.setStatus(TransactionProgressView.Status.PROGRESS);
            }
            progressCountView.setText(completedNum + "/" + stepList.size());
            progressCountView.setTextColor(ThemeColors.resolveColor(progressCountView, R.attr.colorOnSurfaceVariant));
        }

        // Buttons appear only when some step is pending, its order group equals the user's first
        // assigned group, and the status is 10; with the example above the buttons are built for
        // stepList.get(2), the user's step.
        if (stepOrderViewNum != Integer.MIN_VALUE && stepOrderViewNum == stepOrderActionNum && baseObject.getStatus() == 10) {
            buttonsLayout.setVisibility(View.VISIBLE);
            int status = baseObject.getStatus();
            Transaction.Step step = stepList.get(stepOrderActionCount - 1);
            boolean show = status == 10;
            showActionButtons(baseObject, step, show);
        } else {
            buttonsLayout.setVisibility(View.GONE);
        }

        if (stepContainer != null) {
            // Each step row receives the 1-based ordinal of its order group together with the
            // pending group's order number and ordinal, so addAssigneeView can compare each row
            // with the pending group.
            stepContainer.removeAllViews();
            int stepOrderCount = 0;
            int curStepOrder = Integer.MIN_VALUE;
            for (Transaction.Step step : stepList) {
                if (step.getOrderNumber() != curStepOrder) {
                    stepOrderCount++;
                    curStepOrder = step.getOrderNumber();
                }
                BinderFlowUtil.addAssigneeView(context, stepContainer, baseObject, step, stepOrderViewNum, stepOrderCount, stepOrderViewCount, true);
            }
        }
    }

    public void updateSubtitle() {
        // Only the plain subtitle view is filled here; the rich-text subtitleView is not set by
        // this method.
        if (!TextUtils.isEmpty(baseObject.getSubTitle())) {
            if (subtitleV3View != null) {
                subtitleV3View.setText(baseObject.getSubTitle());
                subtitleV3View.setVisibility(View.VISIBLE);
            }
        } else {
            if (subtitleV3View != null) {
                subtitleV3View.setVisibility(View.GONE);
            }
        }
    }


    public void showActionButtons(Transaction transaction, Transaction.Step step, boolean enable) {
        // Old buttons are removed first, since bind and processing both call into this layout
        // repeatedly.
        buttonsLayout2.removeAllViews();
        for (Transaction.StepAction action : step.getActions()) {
            View v;
            // Actions styled "branding" get the filled button layout and all others the outlined
            // one.
            int layoutId = TextUtils.equals(action.style, "branding") ? R.layout.layout_transaction_details_action_filled_button : R.layout.layout_transaction_details_action_outlined_button;
            v = LayoutInflater.from(context).inflate(layoutId, null, false);
            Button button = v.findViewById(R.id.btn_action_1);
            button.setText(action.text);
            // Each button carries its StepAction as its tag; the click lambda captures the same
            // action, step and transaction.
            button.setTag(action);
            button.setEnabled(enable);
            button.setOnClickListener(view -> this.onActionClick(button, transaction, step, action, view));
            buttonsLayout2.addView(v);
        }
        buttonsLayout2.setVisibility(View.VISIBLE);
    }

    protected void updateStatus() {
        if (baseObject == null || statusView == null) {
            return;
        }
        // Status 50 always shows the canceled badge; otherwise the badge appears only when a
        // display status with non-empty text exists.
        if (baseObject.getStatus() == 50) {
            statusView.setVisibility(View.VISIBLE);
            statusView.showCanceled();
        } else {
            Transaction.DisplayStatus displayStatus = baseObject.getDisplayStatus();
            if (displayStatus != null) {
                if (TextUtils.isEmpty(displayStatus.text)) {
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setStatus(displayStatus);
                }
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    protected void updateTitleText() {
        if (titleView != null) {
            titleView.setText(baseObject.getTitle());
        }
    }
}
