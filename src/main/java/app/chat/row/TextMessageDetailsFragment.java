/*
 * Shows a single text message as the header of a detail screen, with a reply bar and an options
 * menu built from the message's ownership, age, pin, link preview and binder permissions. The
 * message is read once in onCreate and handed to TextMessageDetailsPresenter, which later calls
 * back through refreshOptionsMenu, onLinkPreviewRemoved and onRemoveLinkPreviewFailed. Menu
 * choices are routed by group 20 into handleOptionsMenuItem. That method either calls the
 * presenter or opens TextMessageEditFragment, whose result comes back through submitReply. The
 * toolbar title and subtitle can only be filled once onViewCreated has stored supportActionBar, so
 * showEmptyState runs at the end of that method.
 */
package app.chat.row;

import app.action.AbsFlowDetailsFragment;
import app.image.BinderUtil;
import app.image.ContentPermissions;
import app.image.DateFormatUtils;
import app.image.FileUtils;
import app.image.SnackbarUtils;
import app.image.ToastUtil;
import app.image.UrlPreviewUtil;
import app.image.UserNames;
import app.model.Activity2;
import app.model.Feed;
import app.model.Feed2;
import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import app.prinorio.CopyBinderFragment;
import ai.assistant.AIAssistantJson;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import dialog.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config.FeatureFlags;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class TextMessageDetailsFragment extends AbsFlowDetailsFragment<TextMessageDetailsPresenter, Feed, TalkAudioUrlHolder> implements TextMessageDetailsView, TalkAudioUrlHolder.CommentClickListener {
    public static final String TAG = "e";
    private ActionBar supportActionBar;
    /**
     * Set from getFlowItem() in onCreate and used by the bot button handlers, reactions and
     * submitReply; flowItem from the base class is used elsewhere.
     */
    private Feed2 feed;

    @Override
    protected TextMessageDetailsPresenter createPresenter() {
        return new TextMessageDetailsPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Giving the presenter the same item lets onFeedsUpdated and onFeedsRemoved match incoming
        // feeds to this message by id.
        feed = getFlowItem();
        if (presenter != null && feed != null) {
            ((TextMessageDetailsPresenter) presenter).setCurrentItem(feed);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only canExport() is read from this object below; it decides whether the bookmark entry
        // appears.
        ContentPermissions contentPermissions = new ContentPermissions(binder2, presenter.showReconnectingIfNeeded());

        // Starred messages get neither Copy nor Copy to.
        if (!FileUtils.isStarred(flowItem)) {
            if (canForwardMessage()) {
                menu.add(20, 1004, 0, getString(R.string.Copy_to));
            }
            if (canCopy()) {
                menu.add(20, 1003, 0, getString(R.string.Copy));
            }
        }
        // Edit and Delete use different cut-off times: Edit uses the "if enabled" variant of the
        // earliest end time, and Delete uses the plain one, so a message can stay deletable after
        // it can no longer be edited.
        boolean recentEdit = FileUtils.isRecent(flowItem, BinderUtil.getEarliestEndTimeIfEnabled(chatSettings));
        boolean recentDelete = FileUtils.isRecent(flowItem, BinderUtil.getEarliestEndTime(chatSettings));

        // Edit needs all four checks: permission, own message, not starred, and within the edit
        // window.
        if (hasPermission() && canEditMessage(flowItem) && !FileUtils.isStarred(flowItem) && recentEdit) {
            menu.add(20, 1001, 0, getString(R.string.Edit));
        }

        if (contentPermissions.canExport()) {
            // The label follows the current pin: an empty pin offers Bookmark, and any pin offers
            // Remove bookmark, which matches the flag passed to toggleBookmark for 1026.
            menu.add(20, 1026, 0, getString(TextUtils.isEmpty(flowItem.getPin()) ? R.string.Bookmark : R.string.Remove_bookmark));
        }

        if (FileUtils.canPreviewFile(flowItem)) {
            menu.add(20, 1025, 0, getString(R.string.Remove_Link_Preview));
        }

        if (flowItem != null && BinderUtil.canInviteToChannel(((Feed) flowItem).getBinder())) {
            menu.add(20, 1039, 0, getString(R.string.Add_Reaction));
        }

        // Unlike Edit, Delete is also offered when isMessageEditable() holds for a message the
        // user did not send, and it ignores the starred state.
        if (hasPermission() && (canEditMessage(flowItem) || isMessageEditable()) && recentDelete) {
            menu.add(20, 1002, 0, getString(R.string.Delete));
        }

        // With no entries left, the open menu is closed instead of being shown empty.
        if (menu.size() == 0) {
            getActivity().closeOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // Only items added above with group 20 are handled here; the super call still runs for
        // every item, so the base class sees these items too.
        if (groupId == 20) {
            handleOptionsMenuItem(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (bottomBar != null) {
            bottomBar.setHint(R.string.Write_a_reply);
        }
        view.findViewById(R.id.app_bar_layout).setVisibility(View.VISIBLE);
        MaterialToolbar collapsingToolbarLayout = view.findViewById(R.id.toolbar_flow_detail);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity baseActivity = (AppCompatActivity) activity;
            // The layout's toolbar becomes the action bar, and its blank title and subtitle are
            // placeholders that showEmptyState replaces with the sender name and time.
            baseActivity.setSupportActionBar(collapsingToolbarLayout);
            supportActionBar = baseActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setTitle(" ");
                supportActionBar.setSubtitle(" ");
            }
            // The options menu is requested only when the host is an AppCompatActivity, so
            // onCreateOptionsMenu never runs in any other host.
            setHasOptionsMenu(true);
        }
        collapsingToolbarLayout.setNavigationIcon(R.drawable.mep_btn_back);
        collapsingToolbarLayout.setNavigationOnClickListener((e -> onBackClicked(e)));
        // The toolbar's second and third children both open the sender's profile; these indices
        // depend on the child order in the toolbar layout.
        collapsingToolbarLayout.getChildAt(1).setOnClickListener((e -> onFirstToolbarButtonClicked(e)));
        collapsingToolbarLayout.getChildAt(2).setOnClickListener((e -> onSecondToolbarButtonClicked(e)));
        collapsingToolbarLayout.setTitleTextColor(MaterialColors.getColor(collapsingToolbarLayout, R.attr.colorOnSurface));
        collapsingToolbarLayout.setSubtitleTextColor(MaterialColors.getColor(collapsingToolbarLayout, R.attr.colorOnSurface));
        // Called last because it does nothing while supportActionBar is still null.
        showEmptyState();
    }

    private void onBackClicked(View e) {
        onClose();
    }

    private void onFirstToolbarButtonClicked(View e) {
        if (flowItem != null) {
            openUserProfile(((Feed) flowItem).getActor());
        }
    }

    private void onSecondToolbarButtonClicked(View e) {
        if (flowItem != null) {
            openUserProfile(((Feed) flowItem).getActor());
        }
    }

    @Override
    protected TalkAudioUrlHolder createHeaderView() {
        // rootView is kept in the field so that the snackbar in onLinkPreviewRemoved has a view to
        // attach to.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_text_message_details, null, false);
        return new TalkAudioUrlHolder(getContext(), rootView, this, this, null, null);
    }

    /**
     * Left empty, so feed rows on this screen add no context menu entries.
     */
    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void showEmptyState() {

        // Does nothing until both the message and the action bar exist. Once they do, the sender's
        // fallback name in binder2 becomes the title and the creation time, formatted by
        // DateFormatUtils.formatTodayOrDate, becomes the subtitle.
        if ((flowItem != null) && (supportActionBar != null)) {
            String title = UserNames.getFallbackNameInBinder(((Feed) this.flowItem).getActor(), binder2);
            supportActionBar.setTitle(title);
            supportActionBar.setSubtitle(DateFormatUtils.formatTodayOrDate(this.flowItem.getCreatedTime()));
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are ignored until a message is loaded.
        if (feed == null)
            return;
        Log.e(TAG, "MxButton:" + v.getTag(R.id.tag_key_1) + " -- " + v.getTag(R.id.tag_key_2));
        // The button's four tags carry the action key, its data, its payload and a message token,
        // and all four are cast to String.
        final String key = (String) v.getTag(R.id.tag_key_1);
        final String data = (String) v.getTag(R.id.tag_key_2);
        final String payload = (String) v.getTag(R.id.tag_key_3);
        final String messageToken = (String) v.getTag(R.id.tag_key_4);
        // Keys other than these two are ignored.
        if ("bot_account_link".equals(key)) {
            if (presenter != null) {
                ((TextMessageDetailsPresenter) presenter).fetchItemText(feed);
            }
        } else if ("bot_postback".equals(key)) {
            if (presenter != null) {
                ((TextMessageDetailsPresenter) presenter).sendBotPostback(feed, payload, data, messageToken, ApplicationDelegate.getInstance().getDomain());
            }
        }
    }

    @Override
    public void resetAudioInput() {
        super.resetAudioInput();
        // The message header is the holder at adapter position 0, so only its audio playback is
        // stopped and reset.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
        if (holder != null && holder instanceof TalkAudioUrlHolder) {
            ((TalkAudioUrlHolder) holder).stopAndReset();
        }
    }
    @Override
    protected void updateInputVisibility(){
        FeatureFlags featureFlags = FeatureFlags.getInstance();
        // With the workflow flag off, the reply input is always hidden, whatever the base class
        // would decide.
        if (featureFlags.isEnabled(R.bool.enable_work_flow)) {
            super.updateInputVisibility();
        }else {
            if (inputBoxLayout != null) {
                inputBoxLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onVoiceStopped() {
        Log.i(TAG, "onDiscardRecording");
        // A discarded recording ends the recording state the same way a finished one does
        // (ChatInputBar reports the finish as onVoiceCancelled); the file itself is already gone.
        onVoiceCancelled();
    }

    @Override
    public void refreshOptionsMenu() {
        // Rebuilding the menu runs onCreateOptionsMenu again, so bookmark labels and the edit and
        // delete windows reflect the updated message.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLinkPreviewRemoved() {
        // The menu is rebuilt so that Remove Link Preview can drop out once the message no longer
        // qualifies.
        getActivity().invalidateOptionsMenu();
        SnackbarUtils.showFromResource(rootView, R.string.Link_preview_removed_successfully, 0);
    }

    @Override
    public void onRemoveLinkPreviewFailed() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity());
        // Retry calls deleteUrlPreview again, and a new failure reopens this dialog, so the user
        // can keep retrying until it succeeds or they dismiss it.
        dialogBuilder.setTitle(R.string.Unable_to_remove_link_preview).setMessage(R.string.We_couldnt_remove_the_link_preview_but_retrying_may_solve_the_issue).setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, (dialog, which) -> onRetryRemovePreview(dialog, which)).show();
    }

    @Override
    protected void onDeleteBaseObjectConfirmed() {
        // The presenter deletes its own base object, not the feed field; it only logs the outcome.
        if (presenter != null) {
            ((TextMessageDetailsPresenter) presenter).deleteComment();
        }
    }

    @Override
    public void showFeedRow(Activity2 object) {
        super.showFeedRow(object);
        if (presenter != null) {
            ((TextMessageDetailsPresenter) presenter).subscribeFeeds();
        }
    }

    private void onRetryRemovePreview(DialogInterface dialog, int which) {
        presenter.deleteUrlPreview();
    }

    private void showDeleteMessageDialog() {

        if (flowItem == null) {
            return;
        }

        // The fragment listens to both buttons itself, and the bundle records which object and
        // item the dialog is about under the tag "delete_base_obj_dlg".
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
        final String title = ApplicationDelegate.getString2(R.string.Delete_Message);
        final String content = ApplicationDelegate.getString2(R.string.Delete_this_message_and_any_associated_replies);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", flowItem.getObjectId());
        args.putString("itemId", flowItem.getId());
        builder.setArguments(args);
        super.showDialog2(builder.build(), "delete_base_obj_dlg");
    }

    private void handleOptionsMenuItem(MenuItem item) {
        Fragment fragment;
        Bundle args;
        switch (item.getItemId()) {
            case 1001:
                if (flowItem != null) {
                    Feed comment = (Feed) flowItem;
                    // The editor targets this fragment with edit type 2, so on Done its text comes
                    // back through submitReply, which sends it with sendComment.
                    fragment = new TextMessageEditFragment();
                    fragment.setTargetFragment(this, 0);
                    args = new Bundle();
                    args.putString("flow_text_message", FileUtils.getDisplayName(comment));
                    args.putInt("flow_edit_type", 2);
                    UIDeviceHelper.addFragmentToStack(getActivity(), fragment, args, true, TextMessageEditFragment.TAG);
                }
                break;
            case 1002:

                // The confirmation dialog appears only when the flag is on; otherwise the delete
                // goes ahead at once.
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog();
                } else {
                    onDeleteBaseObjectConfirmed();
                }
                break;
            case 1003:
                Feed comment = (Feed) this.flowItem;
                if (comment == null) {
                    return;
                }
                String alternateName = FileUtils.getAlternateName(comment);
                ToastUtil.copyText(getActivity(), alternateName);
                break;
            case 1004:
                Feed item2 = (Feed) this.flowItem;
                if (item2 == null) {
                    return;
                }
                // Rich text is forwarded when present, otherwise plain text. The link preview is
                // attached only when the user's group has URL previews enabled.
                String text = TextUtils.isEmpty(item2.getRichText()) ? item2.getText() : item2.getRichText();
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
                bundle.putBoolean("show_current_binder", false);
                bundle.putString("data", text);
                if (MepCoreManager.getInstance().getUserManager().getGroup().isUrlPreviewEnabled()) {
                    bundle.putString("url_preview", item2.getUrlPreview());
                }
                // This matches the type 179 that TextMessageDetailsPresenter.onSubscribeEvent
                // passes to ChatPresenterImpl.handleTextCopyTo.
                bundle.putInt("action_id", 179);
                bundle.putString("old_custom_info", item2.getCustomInfo());
                UIDeviceHelper.startStackActivityWithTag(getActivity(), Navigator.getActivityClass(8), CopyBinderFragment.class.getName(), bundle, "forward_binder_fragment");
                break;
            case 1025:
                presenter.deleteUrlPreview();
                break;
            case 1026:
                // The last argument is true when there is no pin yet, which adds a bookmark; a
                // pinned message has its bookmark removed.
                presenter.toggleBookmark("comment", flowItem.getId(), TextUtils.isEmpty(flowItem.getPin()));
                break;
            case 1039:
                onNewReaction(feed);
                break;
            case 1040:
                Feed comment1 = (Feed) this.flowItem;
                // Passes the board of the message as workspace JSON, together with the message's
                // alternate name, to the assistant.
                if (comment1 != null) {
                    String alternateName1 = FileUtils.getAlternateName(comment1);
                    AndroidUtils.launchAiAssistant(getActivity(), AIAssistantJson.toWorkspaceJson(comment1.getBoard()), alternateName1, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The preview JSON is worked out before the presenter check, and the message itself is sent
     * without any attachment.
     */
    public void submitReply(String textMessage) {
        String resolvedUrlPreview = resolveLinkPreviewJson(textMessage, feed.getBoardComment());
        if (presenter != null) {
            ((TextMessageDetailsPresenter) presenter).sendComment(feed, textMessage, resolvedUrlPreview, null);
        }
    }

    /**
     * Returns "" when the group has URL previews off or the text has no URL. Otherwise it reuses
     * the existing preview JSON of boardComment when its url equals UrlPreviewUtil.toHttps of the
     * first URL found, and else builds minimal JSON. For example, text "see x.io/a" with no stored
     * preview at time 1000 gives { "url": "x.io/a", "timestamp": 1000}.
     */
    private String resolveLinkPreviewJson(String textMessage, Feed boardComment) {
        if (!MepCoreManager.getInstance().getUserManager().getGroup().isUrlPreviewEnabled()) {
            return "";
        }

        String foundUrl = UrlPreviewUtil.extractFirstUrl(textMessage);
        if (TextUtils.isEmpty(foundUrl)) {
            return "";
        }

        try {
            if (boardComment != null &&
                    !TextUtils.isEmpty(boardComment.getUrlPreview())) {
                UrlPreviewUtil.LinkPreview preview = new Gson().fromJson(boardComment.getUrlPreview(), UrlPreviewUtil.LinkPreview.class);
                if (TextUtils.equals(preview.getUrl(), UrlPreviewUtil.toHttps(foundUrl))) {
                    return boardComment.getUrlPreview();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "to json error");
        }

        return "{ \"url\": \"" + foundUrl + "\", \"timestamp\": " + System.currentTimeMillis() + "}";
    }

    /**
     * A message counts as editable only when it is not null and its sender is the current user.
     */
    private boolean canEditMessage(Feed comment) {
        return comment != null && comment.getActor().isMyself();
    }
}
