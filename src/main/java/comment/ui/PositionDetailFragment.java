/*
 * Hosts the details screen of one position comment. The comment is shown as a header built from
 * the fragment arguments, with its feeds listed below. Context menu items on the comment use group
 * 20 and are handled here, while actions on replies arrive through handleExtraMenu. Editing stores
 * in pendingMode what is being edited, and sendEditedMessage reads it to choose between updating
 * the position comment and updating the selected reply. Deleting the comment first goes through a
 * tagged confirmation dialog before the presenter is called.
 */
package comment.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.mepsdk.R;

import ai.assistant.AIAssistantJson;

import app.action.AbsFlowDetailsFragment;
import app.config.FeatureFlags;
import app.feed.model.DecoratedFeed;
import app.image.BinderUtil;
import app.image.FileUtils;
import app.image.ToastUtil;
import app.model.Activity2;
import app.model.BinderPositionComment;
import app.model.Feed;
import app.model.Feed2;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;

import java.util.List;

public class PositionDetailFragment extends AbsFlowDetailsFragment<PositionCommentPresenter, BinderPositionComment, PositionCommentViewHolder>
        implements PositionCommentView {

    public final static String TAG = "a";

    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The order values 1, 2, 3 and 5 lay the items out as Copy, Edit, Add Reaction, Delete.
        if (canCopy()) {
            menu.add(20, 1014, 1, getString(R.string.Copy));
        }
        // Only the author with permission may edit or delete. Edit also needs an unstarred item
        // that is recent against the earliest end time when that limit is enabled; delete checks
        // recency against the earliest end time itself.
        if (isEditable(flowItem) && hasPermission()) {
            if (!FileUtils.isStarred(flowItem) && FileUtils.isRecent(flowItem, BinderUtil.getEarliestEndTimeIfEnabled(chatSettings))) {
                menu.add(20, 1015, 2, getString(R.string.Edit));
            }

            if (FileUtils.isRecent(flowItem, BinderUtil.getEarliestEndTime(chatSettings))) {
                menu.add(20, 1016, 5, getString(R.string.Delete));
            }
        }
        if (BinderUtil.canInviteToChannel(flowItem.getObjectRef())) {
            menu.add(20, 1039, 3, getString(R.string.Add_Reaction));
        }
    }

    @Override
    protected void handleExtraMenu(MenuItem item, DecoratedFeed decoratedFeed) {
        // Reply actions work on the reply's page comment, so the decorated feed must hold a
        // non-null feed here.
        Feed2 feed2 = decoratedFeed.getFeed();
        Feed feed = feed2.getPageComment();
        switch (item.getItemId()) {
            case 1017:
                String name = FileUtils.getDisplayName(feed);
                ToastUtil.copyText(getActivity(), name);
                break;
            case 1018:
                selectedFeed = decoratedFeed.getFeed();
                editingItem = feed;
                // Any mode other than 3 routes the next send through sendNewComment, which updates
                // the reply stored in selectedFeed.
                pendingMode = 4;
                startEditing();
                break;
            case 1019:
                // A feature flag decides whether a confirmation comes first; without it, the reply
                // is deleted at once through deleteFeed.
                if (FeatureFlags.getInstance().getBoolean(R.bool.enable_show_delete_message)) {
                    confirmDeleteMessage(decoratedFeed.getFeed());
                } else {
                    deleteFeed(decoratedFeed.getFeed());
                }
                break;
        }
    }

    private boolean isEditable(Feed feed) {
        // Requires a non-null actor whenever the feed is non-null.
        return feed != null && feed.getActor().isMyself2();
    }

    @Override
    protected void sendEditedMessage() {
        // Mode 3 edits the position comment itself; any other mode updates selectedFeed.
        if (pendingMode == 3) {
            if (messageInput == null) {
                return;
            }
            String text = messageInput.getText().toString();
            updateComment(text);
        } else {
            String text = messageInput.getText().toString();
            sendNewComment(text);
        }
    }

    @Override
    protected void deleteFeed(Feed2 feed2) {
        // Replies are removed through the presenter's reply delete, which only logs the result.
        presenter.deleteComment5(feed2);
    }

    @Override
    public void appendFeeds(List<Feed2> list) {
        super.appendFeeds(list);
    }

    @Override
    protected boolean isAttachAllowed() {
        return false;
    }

    @Override
    protected PositionCommentViewHolder createHeaderView() {
        // Inflated without a parent, so no layout params come from the XML root; they are set here
        // to full width and wrapped height.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_position_details, null, false);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);

        PositionCommentViewHolder labelViewHolder = new PositionCommentViewHolder(getContext(), v, this);
        // The arguments must be set before setBaseObject so the holder can build the page from
        // them, and getArguments must be non-null here.
        labelViewHolder.setArgs(getArguments());
        if (getArguments().containsKey("x")) {
            // An empty comment is set only when an x argument exists, so the holder takes its page
            // and position from the arguments.
            labelViewHolder.setBaseObject(new BinderPositionComment());
        }
        return labelViewHolder;
    }

    @Override
    protected PositionCommentPresenter createPresenter() {
        return new PositionCommentPresenter();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 20) {
            handleContextMenuItem(item);
        }
        // Group 20 items are handled here and are still passed to super, whose result is returned.
        return super.onContextItemSelected(item);
    }

    private void handleContextMenuItem(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1014:
                String name = FileUtils.getDisplayName(flowItem);
                ToastUtil.copyText(getActivity(), name);
                break;
            case 1015:
                editingItem = flowItem;
                pendingMode = 3;
                startEditing();
                break;
            case 1016:
                showDeleteDialog();
                break;
            case 1040:
                String text = FileUtils.getDisplayName(flowItem);
                AndroidUtils.launchAiAssistant(getActivity(), AIAssistantJson.toWorkspaceJson(getFlowItem().getBinderObject()), text, true);
                break;
            case 1039:
                onNewReaction(getFlowItem());
                break;
        }
    }

    private void showDeleteDialog() {
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Comment));
        builder.setMessage(getResources().getString(R.string.All_the_replies_to_this_comment_will_be_deleted_as_well));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        // The tag lets onDialogDismissed recognise this dialog.
        super.showDialog(builder.create(), "tag_delete_position_comment");
    }

    @Override
    protected void onViewsReady() {
        findViewById(R.id.app_bar_layout).setVisibility(View.VISIBLE);
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar_flow_detail);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Going through the back dispatcher lets any registered back callbacks run.
                    getActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
        updateTitle();
    }

    private void updateTitle() {
        if (toolbar != null) {
            // A comment with an id shows its index as the title. Otherwise the screen is set up
            // for a new comment, with a hint and a visible input box.
            if (flowItem != null && !TextUtils.isEmpty(flowItem.getId())) {
                toolbar.setTitle(String.valueOf(flowItem.getPositionCommentIndex()));
            } else {
                toolbar.setTitle(R.string.new_comment);
                if (bottomBar != null) {
                    bottomBar.setHint(R.string.Add_a_comment);
                }
                setInputBoxVisible(true);
            }
        }
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment alertDialogFragment) {
        super.onDialogDismissed(alertDialogFragment);
        // Only the delete dialog's tag leads to deleting the position comment.
        if ("tag_delete_position_comment".equals(alertDialogFragment.getTag())) {
            presenter.deletePositionComment();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (adapter != null) {
            adapter.setHeaderOffsetEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showFeedRow(Activity2 feedRow) {
        super.showFeedRow(feedRow);
        // The title is refreshed once the row is shown, and then feeds are subscribed.
        updateTitle();
        if (presenter != null) {
            presenter.subscribeFeeds();
        }
    }

    public void updateComment(String text) {
        presenter.updatePositionComment(text);
    }

    public void sendNewComment(String text) {
        presenter.updateReply(selectedFeed, text, null);
        // Cleared after the call, so a later send without a new selection reaches updateReply with
        // null and does nothing.
        selectedFeed = null;
    }
}
