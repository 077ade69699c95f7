/*
 * Shows action item binders in a RecyclerView, optionally headed by a guide row the user can
 * dismiss. setItems copies the binders and, until the guide preference is stored, puts a blank
 * UserBinder at index 0; getItemViewType sends that blank row to the guide layout and every other
 * row to the item layout. onBindViewHolder fills each item row by its item type, rebuilding a
 * Task2, SignatureFile or Transaction from the binder's board and item ids. A tap opens the chat,
 * then queues a delayed action that opens the to-do, signature or transaction once a chat or
 * workspace screen is in front.
 */
package app.actionitem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;

import theme.ThemeColors;
import dialog.AlertDialogBuilder;

import app.core.KeyedCache;
import app.meet.client.MEPClient;
import app.meet.client.MeetingError;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;
import app.image.ActionQueue;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.image.SharedPrefsUtil;
import app.image.UniqueAction;
import app.feed.filerequest.FeedItemFactory;
import app.feed.filerequest.IconType;
import app.feed.filerequest.TransactionTypeProvider;
import app.binder.MyProfileInteractorImpl;
import app.workspace.BaseWorkspaceActivity;
import app.chat.ChatController;
import app.events3.Callback;
import app.util.StringUtils;
import action.await.StepUtilsKtKt;
import app.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

class ActionItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Public, and refilled in place by setItems; while the guide is shown, index 0 holds the guide
     * placeholder, which dismissGuide relies on.
     */
    public List<UserBinder> items = new ArrayList<>();
    
    private Context context;
    /**
     * Receives the rebuilt Transaction when a transaction row is tapped; it may stay null, and
     * then the tap only opens the chat.
     */
    ActionItemListener listener;

    /**
     * Used for transaction rows only; to-do and signature rows are opened through the cached
     * ChatController instead.
     */
    interface ActionItemListener {
        void onActionItemSelected(Transaction transaction);
    }

    /**
     * Holds the views of one action item row, looked up once per inflated layout and reused as
     * RecyclerView recycles rows.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView unreadIndicator;
        private ImageView actionImage;
        private TextView actionText;
        private TextView titleText;
        private TextView timeText;
        private TextView workspaceText;
        private View divider;
        private ImageView arrowIcon;
        private WorkFlowIndicator workFlowIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            unreadIndicator = itemView.findViewById(R.id.unread_indicator);
            actionImage = itemView.findViewById(R.id.action_item_image);
            actionText = itemView.findViewById(R.id.tv_action_item_action);
            titleText = itemView.findViewById(R.id.tv_action_item_title);
            timeText = itemView.findViewById(R.id.tv_action_item_time);
            workspaceText = itemView.findViewById(R.id.tv_action_item_workspace);
            divider = itemView.findViewById(R.id.divider_view);
            arrowIcon = itemView.findViewById(R.id.open_action_item_arrow);
            // The arrow is tinted with the theme's colorPrimary once, when the holder is created,
            // so binding does not repeat it.
            arrowIcon.setColorFilter(ThemeColors.resolveColor(arrowIcon, R.attr.colorPrimary));
            workFlowIcon = itemView.findViewById(R.id.iv_work_flow_icon);
        }
    }
    /**
     * Holds the guide row, whose only interactive view is the delete icon that dismisses the
     * guide.
     */
    class GuideViewHolder extends RecyclerView.ViewHolder {
        private ImageView deleteIcon;

        public GuideViewHolder(View itemView) {
            super(itemView);
            deleteIcon = itemView.findViewById(R.id.action_item_delete);
        }
    }

    public ActionItemsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Shown from the openChat error callbacks when the board or item no longer exists; the dismiss
     * button has no listener, so it only closes the dialog.
     */
    final void showMissingContentDialog() {
        new AlertDialogBuilder(context)
                .setTitle(R.string.No_longer_exists)
                .setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    private void bindGuideViewHolder(GuideViewHolder holder) {
        // The white tint is applied only on Android 10 and later in a dark theme; the else branch
        // clears it so an earlier tint does not stay on a reused holder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && AndroidUtils.isDarkTheme(context)) {
           holder.deleteIcon.setColorFilter(Color.WHITE);
        } else {
           holder.deleteIcon.setColorFilter(null);
        }
        holder.deleteIcon.setOnClickListener(view -> dismissGuide(view));
    }

    /**
     * Binds a to-do row: icon, a due-now or assigned label, the task name and the binder's update
     * time; the click later opens the to-do by its sequence.
     */
    private void bindTodoItem(RecyclerView.ViewHolder viewHolder, UserBinder binder) {
        ((ItemViewHolder)viewHolder).actionImage.setImageResource(R.drawable.ic_action_type_to_do);

        // The Task2 is built only from the item's board and item ids; due date, name and
        // sequence all come from that pair.
        Task2 task = new Task2();
        task.setObjectId(binder.getBinderId());
        task.setItemId(binder.getItemId());
        // A due date of 0 or less counts as no due date, so the row gets the assigned label
        // without calling isDueNow.
        if (task.getDueDate() > 0 && DateTextFormatter.isDueNow(task.getDueDate())) {
            ((ItemViewHolder)viewHolder).actionText.setText(R.string.Todo_due_now);
        } else {
            ((ItemViewHolder)viewHolder).actionText.setText(R.string.Todo_assigned_to_you);
        }
        ((ItemViewHolder)viewHolder).titleText.setText(task.getName());
        ((ItemViewHolder)viewHolder).timeText.setText(DateTextFormatter.formatTime(binder.getUpdatedTime()));
        // The same Task2 is captured by the click lambda, so the to-do is opened by this task's
        // sequence.
        viewHolder.itemView.setOnClickListener(view -> onTodoClick(binder, task, view));
    }

    /**
     * Binds a signature row the same way as bindTodoItem, with the e-sign icon and labels; the
     * click rebuilds its own SignatureFile when it runs instead of reusing this one.
     */
    private void bindSignItem(RecyclerView.ViewHolder viewHolder, UserBinder binder) {
        ((ItemViewHolder)viewHolder).actionImage.setImageResource(R.drawable.ic_action_type_esign);

        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setObjectId(binder.getBinderId());
        signatureFile.setItemId(binder.getItemId());
        if (signatureFile.getDueDate() > 0 && DateTextFormatter.isDueNow(signatureFile.getDueDate())) {
            ((ItemViewHolder)viewHolder).actionText.setText(R.string.E_sign_due_now);
        } else {
            ((ItemViewHolder)viewHolder).actionText.setText(R.string.Your_turn_to_sign);
        }
        ((ItemViewHolder)viewHolder).titleText.setText(signatureFile.getName());
        ((ItemViewHolder)viewHolder).timeText.setText(DateTextFormatter.formatTime(binder.getUpdatedTime()));
        viewHolder.itemView.setOnClickListener(view -> onSignClick(binder, view));
    }

    private void bindTransactionItem(RecyclerView.ViewHolder viewHolder, UserBinder binder) {
        Transaction transaction = new Transaction();
        transaction.setObjectId(binder.getBinderId());
        transaction.setItemId(binder.getItemId());
        // Integration transactions get their icon through FeedItemFactory.loadIcon; all others get
        // a drawable resource chosen by BinderActionUtil.
        if (FeedItemFactory.isIntegration(transaction)) {
            FeedItemFactory.loadIcon(context, transaction, ((ItemViewHolder)viewHolder).actionImage, IconType.ACTION_ICON);
        } else {
            ((ItemViewHolder)viewHolder).actionImage.setImageResource(BinderActionUtil.getTransactionIcon(transaction));
        }
        String actionTitle = getActionTitle(transaction);

        ((ItemViewHolder)viewHolder).actionText.setText(actionTitle);
        ((ItemViewHolder)viewHolder).titleText.setText(transaction.getTitle());
        ((ItemViewHolder)viewHolder).timeText.setText(DateTextFormatter.formatTime(binder.getUpdatedTime()));

        // Transaction taps go through onTransactionClick to notifyItemSelected, which hands a
        // Transaction to the listener.
        viewHolder.itemView.setOnClickListener(view -> onTransactionClick(binder, view));
    }

    /**
     * Picks the row's label from the transaction type: each listed type chooses between a due-now
     * string and an assigned string, and any other type takes the text TransactionTypeProvider
     * builds for it. For example a type 50 transaction with due date 0 is not due now and gets
     * Form_assigned_to_you.
     */
    private String getActionTitle(Transaction transaction) {
        boolean isDueNow = transaction.getDueDate() > 0 && DateTextFormatter.isDueNow(transaction.getDueDate());
        String actionTitle;
        switch (transaction.getType()) {
            case 20:
                actionTitle = context.getResources().getString(isDueNow
                        ? R.string.Acknowledgement_due_now : R.string.Acknowledgement_assigned_to_you);
                break;
            case 50:
                actionTitle = context.getResources().getString(isDueNow
                        ? R.string.Form_due_now : R.string.Form_assigned_to_you);
                break;
            case 75:
                actionTitle = context.getResources().getString(isDueNow
                        ? R.string.Docu_Sign_due_now : R.string.Your_turn_to_sign);
                break;
            case 77:
                actionTitle = context.getResources().getString(isDueNow
                        ? R.string.Launch_Web_App_due_now : R.string.Launch_Web_App_assigned_to_you);
                break;
            // Type 10 has a third label: when not due now, a current step with status 200 shows
            // the awaiting-review string instead of the assigned one.
            case 10:
                if (isDueNow) {
                    actionTitle = context.getResources().getString(R.string.Approval_due_now);
                } else {
                    if (StepUtilsKtKt.getCurrentStep(transaction).getStatus() == 200) {
                        actionTitle = context.getResources().getString(R.string.Approval_awaiting_your_review);
                    } else {
                        actionTitle = context.getResources().getString(R.string.Approval_assigned_to_you);
                    }
                }
                break;
            default:
                actionTitle = TransactionTypeProvider.INSTANCE.forCode(transaction.getType())
                        .buildTxnItem(context, transaction).getText();
                break;
        }
        return actionTitle;
    }

    /**
     * Stores the dismissal so later setItems calls skip the placeholder, then drops index 0, which
     * is the guide row whenever the guide is visible.
     */
    private void dismissGuide(View view) {
        SharedPrefsUtil.put(context, "show_guide_message", true);
        items.remove(0);
        notifyDataSetChanged();
    }

    /**
     * Opens the chat, then a queued action waits for a chat or workspace activity and, after 500
     * ms, asks that board's ChatController to open the to-do by sequence.
     */
    private void onTodoClick(UserBinder binder, Task2 task, View view) {
        // Workflow binders open the chat at sequence 0, others at their feed sequence; for example
        // a feed sequence of 42 opens at 42 for a normal binder but at 0 for a workflow binder.
        MEPClient.openChat(binder.getBinderId(), binder.isWorkflow() ? 0 : binder.getFeedSequence(), new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ActionQueue.getInstance().enqueue(new UniqueAction() {
                    @Override
                    public boolean canStart(Activity activity) {
                        // The queued action may start only while a chat or workspace screen is in
                        // front.
                        return activity instanceof OpenChat.ChatActivity
                                || activity instanceof BaseWorkspaceActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        // A Handler built without a looper argument posts to the looper of the
                        // thread that calls run.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> openChatForTodo(binder, task), 500);
                    }

                    private void openChatForTodo(UserBinder binder, Task2 task) {
                        // The ChatController is looked up in KeyedCache by board id; when none is
                        // cached the to-do is not opened and nothing is reported.
                        ChatController chatController = (ChatController) KeyedCache.getInstance().get(binder.getBinderId(), "ChatController");
                        if (chatController != null) {
                            chatController.openTodo("" + task.getSequence());
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                // Only the object-not-found error shows the dialog; any other error code is
                // ignored.
                if (code == MeetingError.MEPObjectNotFoundError.getErrorCode()) {
                    showMissingContentDialog();
                }
            }
        });
        // Logged as soon as the chat is requested, before it is known whether opening succeeded.
        AnalyticsTracker.getInstance().logEvent("action_items", "action_item");
    }

    /**
     * Same flow as onTodoClick, except the delay before opening is 1000 ms and the signature is
     * reached through a SignatureFile rebuilt from the binder's ids.
     */
    private void onSignClick(UserBinder binder, View view) {
        MEPClient.openChat(binder.getBinderId(), binder.isWorkflow() ? 0 : binder.getFeedSequence(), new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ActionQueue.getInstance().enqueue(new UniqueAction() {
                    @Override
                    public boolean canStart(Activity activity) {
                        return activity instanceof OpenChat.ChatActivity
                                || activity instanceof BaseWorkspaceActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> openChatForSign(binder), 1000);
                    }

                    private void openChatForSign(UserBinder binder) {
                        // Rebuilt from the board and item ids so its sequence can be read inside
                        // the delayed action.
                        SignatureFile signatureFile = new SignatureFile();
                        signatureFile.setObjectId(binder.getBinderId());
                        signatureFile.setItemId(binder.getItemId());

                        ChatController chatController = (ChatController) KeyedCache.getInstance().get(binder.getBinderId(), "ChatController");
                        if (chatController != null) {
                            chatController.openSignature("" + signatureFile.getSequence());
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                if (code == MeetingError.MEPObjectNotFoundError.getErrorCode()) {
                    showMissingContentDialog();
                }
            }
        });
        AnalyticsTracker.getInstance().logEvent("action_items", "action_item");
    }

    private void onTransactionClick(UserBinder binder, View view) {
        notifyItemSelected(binder);
    }

    /**
     * Opens the chat like the other tap handlers, then after 500 ms passes a Transaction rebuilt
     * from the binder's ids to the listener; unlike to-do and signature taps, no analytics event
     * is logged here.
     */
    private void notifyItemSelected(UserBinder binder) {
        MEPClient.openChat(binder.getBinderId(), binder.isWorkflow() ? 0 : binder.getFeedSequence(), new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ActionQueue.getInstance().enqueue(new UniqueAction() {
                    @Override
                    public boolean canStart(Activity activity) {
                        return activity instanceof OpenChat.ChatActivity
                                || activity instanceof BaseWorkspaceActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> openItem(binder), 500);
                    }

                    private void openItem(UserBinder binder) {
                        // Checked when the delayed action runs, so a listener set or cleared after
                        // the tap still counts.
                        if (listener != null) {
                            Transaction transaction = new Transaction();
                            transaction.setObjectId(binder.getBinderId());
                            transaction.setItemId(binder.getItemId());
                            listener.onActionItemSelected(transaction);
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                if (code == MeetingError.MEPObjectNotFoundError.getErrorCode()) {
                    showMissingContentDialog();
                }
            }
        });
    }

    /**
     * Copies the binders into the existing list; the guide flag defaults to false, so the blank
     * placeholder goes to index 0 until dismissGuide has stored true. For example 3 binders with
     * the guide not yet dismissed give an item count of 4.
     */
    public void setItems(List<UserBinder> binders) {
        this.items.clear();
        this.items.addAll(binders);
        if ((Boolean)SharedPrefsUtil.get(context, "show_guide_message", false) == false) {
            items.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }

    public void setListener(ActionItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows with a null or empty id get type 1, the guide layout, which is where the fresh
        // UserBinder from setItems lands when its id is empty; all other rows get type 2.
        UserBinder binder = items.get(position);
        if (StringUtils.isNullOrEmpty(binder.getId())) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Guide rows only need the delete icon set up; item rows get the shared fields here and
        // the type-specific ones from one of the three bind methods.
        if (holder instanceof GuideViewHolder) {
            bindGuideViewHolder((GuideViewHolder) holder);
        } else if (holder instanceof ItemViewHolder){
            UserBinder binder = items.get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.workspaceText.setText("・" + context.getString(R.string.dot_In_x, BinderUtil.getMeetDisplayName(binder)));
            // Rows updated at or after the action items read time show the unread dot; with a read
            // time of 1000, an update time of 1000 counts as unread and 999 does not.
            if (binder.getUpdatedTime() >= MyProfileInteractorImpl.getInstance().getPermissions().getActionItemsReadTime()) {
                itemViewHolder.unreadIndicator.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.unreadIndicator.setVisibility(View.INVISIBLE);
            }
            // GONE rather than INVISIBLE, so rows outside a workflow leave no gap for the icon.
            itemViewHolder.workFlowIcon.setVisibility(binder.isWorkflow() ? View.VISIBLE : View.GONE);
            // Only the item types signature and transaction are matched; any other value is bound
            // as a to-do.
            if (binder.getItemType().equals("signature")) {
                bindSignItem(holder, binder);
            } else if (binder.getItemType().equals("transaction")) {
                bindTransactionItem(holder, binder);
            } else {
                bindTodoItem(holder, binder);
            }
            // Only the last row hides its divider; every bind sets the visibility, so a recycled
            // holder never keeps an old state.
            if (position == getItemCount() - 1) {
                itemViewHolder.divider.setVisibility(View.GONE);
            } else {
                itemViewHolder.divider.setVisibility(View.VISIBLE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates the guide layout; any other type inflates the item layout.
        if (viewType == 1) {
            View layout = LayoutInflater.from(context).inflate(R.layout.action_items_guide_layout, parent, false);
            return new GuideViewHolder(layout);
        } else {
            View layout = LayoutInflater.from(context).inflate(R.layout.action_items_item_layout, parent, false);
            return new ItemViewHolder(layout);
        }
    }
}
