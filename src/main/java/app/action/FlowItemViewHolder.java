package app.action;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.binder.SessionManager;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.UserNames;
import app.model.Activity2;
import app.model.Board;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.SigningTask;
import app.model.User;
import app.model.UserEntity;
import app.model.Workflow;

import com.belrazo.binder.ui.chat.MsgReactionView;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Base holder for one row of an action flow list. Reaction callbacks read the Feed2 that
 * bindReactions stores as the reaction view's tag, so they report whatever feed was bound last.
 */
public class FlowItemViewHolder<T extends EntityBase> extends BaseViewHolder implements View.OnClickListener {
    protected Listener listener;
    protected Activity activity;
    protected final Context context;
    /** The same context under the name the Java to-do holder uses. */
    protected final Context mContext;
    protected final boolean outgoing;
    protected NameAndTimeTextView nameAndTime;
    protected T baseObject;
    protected boolean editable = true;
    protected UserEntity session;

    protected Activity2 feedRow;
    protected int viewType;
    public MsgReactionView reactionView;

    public interface Listener {
        void onItemAction(EntityBase baseObject, boolean isOriginal, boolean resetNewState);
        void onRetry();
        void onDismiss();
        void onReactionClicked(Feed2 item, String longName, boolean add);
        void onReactionLongClicked(Feed2 item, String longName, List<String> users);
        /** The reassign entry of a signer's menu (the e-sign details screen handles it). */
        default void onItemMenu(SigningTask task) {
        }
        void onNewReaction(Feed2 feed);
        void onAudioPlayChanged(boolean isStatusCompleted);
    }

    /** The details screen as the item listener the action holders are bound to. */
    public interface OnItemClickListener extends Listener {
    }

    /** An action details screen: the item listener of its header holder. */
    public interface TransactionReviewCallback extends OnItemClickListener {
    }

    public interface ActionCallback {
        void onExpand();
        void onCollapse();
        void onRefresh();
    }

    /** The bound object and the context, under the names the Kotlin action holders use. */
    protected T getMBaseObject() {
        return baseObject;
    }

    protected Context getMContext() {
        return context;
    }

    public FlowItemViewHolder(Context context, View itemView) {
        this(context, itemView, null, false);
    }

    public FlowItemViewHolder(Context context, View itemView, Listener listener) {
        this(context, itemView, listener, false);
    }

    public FlowItemViewHolder(Context context, View itemView, Listener listener, boolean outgoing) {
        // The base holder receives the inverse of outgoing, so outgoing rows pass false.
        super(itemView, !outgoing);
        this.context = context;
        this.mContext = context;
        this.outgoing = outgoing;
        this.listener = listener;
        nameAndTime = (NameAndTimeTextView) itemView.findViewById(R.id.tv_name_and_time);
        // The current user is captured once here; a holder reused after the session user changes
        // keeps the old value.
        this.session = SessionManager.getInstance().getCurrentUser();

        // May be null when the layout has no reaction strip; bindReactions checks for that.
        reactionView = itemView.findViewById(R.id.flex_reactions);
    }

    /**
     * Returns kotlin.Unit so it fits the Kotlin function types of MsgReactionView; returning null
     * is accepted from Java. The reaction name is not forwarded, only the tagged feed.
     */
    private kotlin.Unit notifyNewReaction(String longName) {
        if (listener!=null) {
            listener.onNewReaction((Feed2) reactionView.getTag());
        }
        return null;
    }

    private kotlin.Unit notifyReactionClick(String longName, Boolean add) {
        if (listener!=null) {
            listener.onReactionClicked((Feed2) reactionView.getTag(), longName, add);
        }
        return null;
    }

    private kotlin.Unit notifyReactionLongClick(String longName, List<String> users) {
        if (listener!=null) {
            listener.onReactionLongClicked((Feed2) reactionView.getTag(), longName, users);
        }
        return null;
    }

    /**
     * A null feed or missing view leaves the reaction strip as it was, so a recycled row can keep
     * showing an earlier feed's reactions.
     */
    private void bindReactions(Feed2 feed){
        if(reactionView != null && feed != null){
            if(BinderUtil.isLocalAllowed()){
                reactionView.setVisibility(View.VISIBLE);
                // The tag must be set before the listeners fire, because the notify methods cast
                // it back to Feed2.
                reactionView.setTag(feed);
                reactionView.initWithReactions(feed.getAllReactions());
                reactionView.setOnNewReaction((l)-> notifyNewReaction(l));
                reactionView.setOnReactionClick((l,r)-> notifyReactionClick(l, r));
                reactionView.setOnReactionLongClick((l,r)-> notifyReactionLongClick(l,r));
            }else{
                reactionView.setVisibility(View.GONE);
            }
        }
    }


    public void setFeedRow(Activity2 feedRow) {
        this.feedRow = feedRow;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(View view, int position) {
        onChildClick(view, position);
    }

    /** A tap on the row or one of its children: the row click under the name the holders override. */
    public void onChildClick(View view, int position) {
    }

    /**
     * The preview mode the item is shown in changed (100/101 template previews, 102 the live flow,
     * the "workflow_preview_type" argument): kept in viewType; holders rebind on it.
     */
    public void onTypeChanged(int viewType) {
        this.viewType = viewType;
    }

    public void onPreviewTypeChanged(int previewType) {
        onTypeChanged(previewType);
    }

    /** Whether the item's conversation is open (the details screen's chat setting). */
    protected boolean chatEnabled = true;

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public T getBaseObject() {
        return baseObject;
    }

    // Status of the workflow attached to the base object's board, or 0 if there is none.
    protected int getObjectType() {
        int workflowState = 0;
        if (baseObject != null) {
            Board bo = new Board();
            bo.setObjectId(baseObject.getObjectId());
            Workflow wf = bo.getWorkflow();
            if (wf != null) {
                workflowState = wf.getStatus();
            }
        }
        return workflowState;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBaseObject(T baseObject) {
        this.baseObject = baseObject;
        Log.i("ActionDetail","setBaseObject---"+this.baseObject);
    }

    public void setEditableState(boolean editable) {
        this.editable = editable;
    }

    /** The same setters under the names the details screen calls them by. */
    public void bindFlow(Activity2 feedRow) {
        setFeedRow(feedRow);
    }

    public void bindBaseObject(T baseObject) {
        setBaseObject(baseObject);
    }




    @Override
    public void bind(int position) {
        if(feedRow!=null){
            Feed2 feed = feedRow.getBaseObjectFeed();
            bindReactions(feed);
        }
    }

    protected void bindNameAndTime(User user, long creationMillis) {
        String userName = UserNames.getFallbackUserName(user);
        if (nameAndTime != null) {
            nameAndTime.setNameAndTime(userName, DateFormatUtils.formatTodayOrDate(creationMillis));
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
