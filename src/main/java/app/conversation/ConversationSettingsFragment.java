/*
 * Runs the settings screen for one conversation: its header cover or avatar, member, guest and
 * join-request lists, mute, pin, bookmark, email and bot rows, and the leave, delete, archive,
 * duplicate, activate and report buttons. onCreate turns the "user_binder" argument into a
 * UserBinder and builds the presenter, a Board with the same id, the list adapters and an
 * activity-scoped chat view model. onViewCreated binds every view and attaches the presenter last.
 * The presenter then drives the screen through the ContactInviteView callbacks such as
 * updateMemberView, updateAbstractView and updateMuteSettings. User actions go to the presenter,
 * to the host's ConversationSettingsListener, or, for adding and removing members, to a
 * client-delegate callback when one is set. The role listener and EventBus are registered in
 * onCreate and removed in onDestroy.
 */
package app.conversation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.chat.ChatStatusBinder;
import com.belrazo.binder.ui.chat.ReasonToConnectFragment;
import com.belrazo.binder.ui.chat.BinderChatViewModel;
import com.belrazo.binder.ui.chat.ChatViewModelFactory;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.DuplicateConversationActivity;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.timeline.TimelineUtils;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import kotlin.Unit;

import app.model.BoardUserGroup;
import app.model.Board;
import app.model.User;
import app.model.UserBinder;

import app.binder.MyProfileInteractorImpl;

import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.FormFieldState;
import app.image.ImePadding;
import app.image.MemberRemovalDialogs;
import app.image.SnackbarUtils;
import app.image.SoftKeyboardListener;
import app.image.UserNames;
import app.image.WorkspaceStates;

import app.livechat.MEPClientDelegate;

import app.meet.client.FeatureConfig;
import app.meet.client.MEPClient;

import app.common.MeetUiUtil;

import app.workspace.NewWorkspaceFragment;

import app.members.PendingRequestsAdapter;
import app.members.MemberActionListener;
import app.members.UserActionListener;

import app.chat.ChatMemberImpl;

import app.conversation2.PinFragment;

import fenronor.FenroNorFragment;

import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.collab.RelationManager;

import app.core2.ApplicationDelegate;

import app.events2.EventBus;
import app.events2.Payload;

import app.events3.EventCallback;

import app.mvp.MxFragment;

import theme.ThemeColors;

import app.config.FeatureFlags;

import parcel.ParcelHelper;

import app.item.ChatMember;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implements four roles: the presenter's view through ContactInviteView, the collapsing header
 * through the AppBarLayout offset listener, the click listener for the back and edit toolbar
 * icons, and ChatStatusBinder's ResendListener for the pending-client invite buttons.
 */
public class ConversationSettingsFragment extends MxFragment implements ContactInviteView,
        AppBarLayout.OnOffsetChangedListener, View.OnClickListener, ChatStatusBinder.ResendListener {

    private static final String TAG = "ConversationSettingsFragment";

    private TextView nameText;
    private View memberBadge;
    private TextView memberBadgeText;
    /**
     * Set in onCreate from the wrapped UserBinderVO argument. onCreate calls getBoardId on it
     * without a null check, so the fragment must be given that argument before it is created.
     */
    private UserBinder binder;
    /**
     * A new Board that carries only the board id of binder, made in onCreate. It is passed to the
     * adapters, the view model lookup, the profile screens and updateActivateButton.
     */
    private Board binderObject;

    private TextView memberCountText;
    private TextView guestCountText;
    private View membersGroup;
    private RecyclerView membersRecycler;
    private RecyclerView guestRecycler;
    private View membersMoreGroup;
    private View membersMoreButton;
    private View guestMoreButton;
    private View guestGroup;
    private View shareWorkspaceGroup;
    private ExtendedFloatingActionButton addMembersFab;
    /**
     * All three adapters are created in onCreate, before any view exists, and are attached to
     * their recyclers in onViewCreated.
     */
    private PendingRequestsAdapter requestingUsersAdapter;
    private MemberListAdapter membersAdapter;
    private MemberListAdapter guestsAdapter;
    private MaterialButton leaveButton;
    private MaterialButton deleteButton;
    private MaterialButton activateButton;
    private NestedScrollView scrollView;
    /**
     * Attached in onViewCreated and detached in onDestroyView. It saves and restores the scroll
     * position around the soft keyboard.
     */
    private SoftKeyboardListener layoutChangeHelper;
    private TextView canAddGuestInfoText;
    private View pendingClientView;

    private AppBarLayout appBarLayout;
    private AppCompatImageView backIcon;
    private AppCompatImageView editIcon;
    private View expandCoverMask;
    private View collapseCoverMask;
    private View collapseGroup;
    private View requestingUsersGroup;
    private RecyclerView requestingUsersRecycler;

    private View notificationGroup;
    private MaterialSwitch muteSwitch;
    private TextView muteTitleText;
    private TextView muteInfoText;
    private ImageView bellIcon;
    private TextView bookmarkText;

    private View emailGroup;
    private MaterialSwitch pinSwitch;

    private View pinGroup;

    private ConstraintLayout botsGroup;
    private AppCompatTextView botText;
    private MXCoverView botAvatar;
    private View buttonsDivider;
    private MaterialButton duplicateButton;
    private MaterialButton archiveButton;
    private View questionMarkButton;
    private GestureDetector gestureDetector;

    private MXCoverView coverView;
    private MXCoverView avatarView;
    private MXCoverView toolbarCoverView;
    private MXCoverView toolbarAvatarView;

    /**
     * Created only in onViewCreated, so callbacks that can arrive earlier check it for null first.
     */
    private ChatStatusBinder pendingChatController;

    /**
     * Created in onCreate and attached in onViewCreated. destroy runs in onDestroyView and
     * detachView runs in onDestroy.
     */
    private MemberListView presenter;
    /**
     * The board manager from MepCoreManager. It carries roleListener and can also forbid deletion
     * in updateLeaveDeleteButtons.
     */
    private AclManager chatRepository;
    private BinderChatViewModel chatViewModel;
    /**
     * Resolved once in onCreate. onOffsetChanged takes only its red, green and blue parts and
     * applies its own alpha.
     */
    private int whiteColor;
    /**
     * Written when the keyboard opens and scrolled back to when it closes.
     */
    private int savedScrollY = 0;
    /**
     * Null means not yet computed. updateAddMemberView fills it from BinderUtil.canAddUserToMeet
     * on first use and keeps it for the life of the fragment.
     */
    private Boolean canAddUserInChat = null;
    private ConversationSettingsListener listener = null;

    /**
     * Full copies of the last lists given to updateMemberView. The adapters may hold only the
     * first five, so these are what the "more" buttons pass on.
     */
    private final List<BoardUserGroup> members = new ArrayList<>();
    private final List<BoardUserGroup> guests = new ArrayList<>();

    /**
     * Shared by the member and guest adapters. Remove, profile and ownership transfer are handled
     * here through the presenter. Resend, view members and reassign are handed to the host
     * listener. Row clicks are ignored.
     */
    private final MemberActionListener memberActionListener =
            new MemberActionListener() {
                @Override
                public void onRemoveFromWorkspace(BoardUserGroup item) {
                    onMemberRemoveClick(item);
                }

                @Override
                public void onResendInvitation(BoardUserGroup item) {
                    if (listener != null) {
                        listener.onMemberAction(item);
                    }
                }

                @Override
                public void onViewProfile(BoardUserGroup item) {
                    onMemberProfileClick(item);
                }

                @Override
                public void onViewMembers(BoardUserGroup item) {
                    if (listener != null) {
                        listener.onMemberSecondaryAction(item);
                    }
                }

                @Override
                public void onTransferOwnership(BoardUserGroup member) {
                    onMemberSecondaryActionSelected(member);
                }

                @Override
                public void onReassignActions(BoardUserGroup member) {
                    onMemberPrimaryActionSelected(member);
                }

                @Override
                public void onItemClick(View view) {}
            };

    /**
     * Handles approve and decline taps on join-request rows. Approval can be blocked by the member
     * limit check.
     */
    private final UserActionListener memberRequestListener =
            new UserActionListener() {
                @Override
                public void onUserAdded(BoardUserGroup item) {
                        // Approval is blocked when counterSlot lies between 1 and the presenter's
                        // maximum. With a maximum of 10, a counterSlot of 3 shows the limit
                        // dialog, while 0 or 11 goes on to approveRequest. The dialog message is
                        // given both numbers.
                        long counterSlot = ErrorHandler.getBoardUsersMax();
                        final int maxCount = presenter.getMaxMemberCount();
                        if (counterSlot >= 1 && counterSlot <= maxCount) {
                            new AlertDialogBuilder(requireContext())
                                            .setTitle(R.string.Unable_to_approve)
                                            .setMessage(
                                                    getString(
                                                            R.string.Maximum_members_limit_reached_n_n,
                                                            maxCount,
                                                            counterSlot))
                                            .setPositiveButton(R.string.Dismiss, null)
                                            .show();
                        } else {
                            presenter.approveRequest(item);
                        }
                }

                @Override
                public void onUserRemoved(BoardUserGroup item) {
                        presenter.declineRequest(item);
                }
            };

    /**
     * Any role change re-evaluates the leave and delete buttons. The listener is registered in
     * onCreate and removed in onDestroy.
     */
    private final AclManager.AclListener roleListener = () -> onRefreshRequested();

    /**
     * Only a single tap does anything: it opens the notification group's context menu. The other
     * callbacks return false or do nothing.
     */
    private final GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    // The overload that takes a position was added in API 24, so older devices
                    // open the menu without an anchor point.
                    if (Build.VERSION.SDK_INT >= 24) {
                        notificationGroup.showContextMenu(motionEvent.getX(), motionEvent.getY());
                    } else {
                        notificationGroup.showContextMenu();
                    }
                    return true;
                }

                @Override
                public boolean onScroll(
                        MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                }

                @Override
                public boolean onFling(
                        MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    return false;
                }
            };

    /**
     * Passes every touch on the notification group to gestureDetector and always returns true.
     * This consumes the event, so the group's own click and long-press handling never runs.
     */
    private final View.OnTouchListener touchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    gestureDetector.onTouchEvent(motionEvent);

                    return true;
                }
            };

    /**
     * Launchers are registered as field initializers because the AndroidX result API requires
     * registration before the fragment is created. This one serves openResendInvite, and its
     * result goes to onResendInviteResult.
     */
    private final ActivityResultLauncher<Intent> resendInviteLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onResendInviteResult(result));

    /**
     * Serves onFollowResend when a reason must be collected first. onSendRequestResult reads the
     * returned reason.
     */
    private final ActivityResultLauncher<Intent> sendRequestLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onSendRequestResult(result));

    public ConversationSettingsFragment() {
        super();
    }

    /**
     * Does nothing without a listener. A local binder reports a restriction instead of passing the
     * presenter's email address.
     */
    private void onEmailClick(View view) {
        if (listener != null) {
            if (binder != null && binder.isLocal()) {
                listener.onRestricted();
            } else {
                listener.onEmailSelected(presenter.getEmail());
            }
        }
    }

    private void onPinCheckedChanged(CompoundButton view, boolean isChecked) {
        // If the pin limit is reached, the switch is reset to off. That reset fires this listener
        // again with false, which then calls setFavorite(false).
        if (isChecked && TimelineUtils.isPinLimitReached()) {
            TimelineUtils.showPinLimitDialog(requireContext());
            pinSwitch.setChecked(false);
        } else {
            presenter.setFavorite(isChecked);
        }
    }

    /**
     * Passes the full members list rather than the at most five rows shown, with the guest flag
     * false.
     */
    private void onMembersMoreClick(View view) {
        if (listener != null) {
            listener.onMoreMembersClick(binder, members, false);
        }
    }

    /**
     * Same as the members button, but with the guests list and the guest flag true.
     */
    private void onGuestsMoreClick(View view) {
        if (listener != null) {
            listener.onMoreMembersClick(binder, guests, true);
        }
    }

    private void onCopyInvitationClick(View view) {
        presenter.copyInvitation();
    }

    /**
     * A client-delegate add-member callback takes priority: it gets the board id and the host
     * listener is skipped. The cast assumes the registered client delegate is an
     * MEPClientDelegate.
     */
    private void onAddMembersClick(View view) {
        EventCallback<String> callback =
                ((MEPClientDelegate) MEPClient.getClientDelegate()).getAddChatMemberListener();

        // Without a binder the callback is skipped and the listener path is used instead.
        if (callback != null && binder != null) {
            Log.i(TAG, "callback to third-party for adding chat member");
            callback.onEvent(null, binder.getBoardId());
            return;
        }

        if (listener != null) {
            listener.onMembersSelected(presenter.getDisplayMembers());
        }
    }

    /**
     * The self user comes from binderObject. The blocking alert appears only when isLeaveAllowed
     * is true and that user's id is a key in the presenter's role map. A null self user always
     * leads to the ordinary leave confirmation.
     */
    private void onLeaveClick(View view) {
        BoardUserGroup groupMember = binderObject.getSelfBoardUser();
        if (isLeaveAllowed()
                && groupMember != null
                && presenter.getRoleMap().containsKey(groupMember.getUserId())) {
            showCannotLeaveAlert();
        } else {
            showLeaveConfirmation();
        }
    }

    private void onDeleteClick(View view) {
        showDeleteConfirmation();
    }

    /**
     * No-op button handler for the informational archive dialog.
     */
    private static void onIgnoreDialogClick(DialogInterface dialog, int which) {
        // Do Nothing
    }

    /**
     * Runs only from the positive button of showDeleteConfirmation.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        presenter.deleteBinder();
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        presenter.leaveBinder();
    }

    /**
     * The six options map onto three updateOptions flags. Options 1 to 3 come from the unarchive
     * dialog and pass false first: 1 is false,false,false, 2 is false,false,true and 3 is
     * false,true,false. Options 4 to 6 from the archive dialog repeat that pattern with true
     * first.
     */
    private void onPermissionOption1(DialogInterface dialog, int which) {
        presenter.updateOptions(false, false, false);
    }

    private void onPermissionOption2(DialogInterface dialog, int which) {
        presenter.updateOptions(false, false, true);
    }

    private void onPermissionOption3(DialogInterface dialog, int which) {
        presenter.updateOptions(false, true, false);
    }

    private void onPermissionOption4(DialogInterface dialog, int which) {
        presenter.updateOptions(true, false, false);
    }

    private void onPermissionOption5(DialogInterface dialog, int which) {
        presenter.updateOptions(true, false, true);
    }

    private void onPermissionOption6(DialogInterface dialog, int which) {
        presenter.updateOptions(true, true, false);
    }

    /**
     * isArchive is the state captured when updateArchiveButton set this listener. If the binder is
     * not ready to sync, no dialog appears. Archived becomes updateOptions(false,false,false), the
     * same as option 1, and unarchived becomes (true,false,false), the same as option 4.
     */
    private void onArchiveClick(boolean isArchive, View view) {
        if (!WorkspaceStates.isReadyToSync(binder)) {
            presenter.updateOptions(!isArchive, false, false);
        } else {
            if (isArchive) {
                AndroidUtils.showUnarchiveConversationDialog(
                        requireContext(),
                        (dialog, which) -> onPermissionOption1(dialog, which),
                        (dialog, which) -> onPermissionOption2(dialog, which),
                        (dialog, which) -> onPermissionOption3(dialog, which));
            } else {
                AndroidUtils.showArchiveRangeDialog(
                        requireContext(),
                        (dialog, which) -> onPermissionOption4(dialog, which),
                        (dialog, which) -> onPermissionOption5(dialog, which),
                        (dialog, which) -> onPermissionOption6(dialog, which));
            }
        }
    }

    /**
     * Case-insensitive order by contact name, so "alice" and "Alice" compare equal.
     */
    private static int compareMembersByName(BoardUserGroup a, BoardUserGroup b) {
        return UserNames.getContactName(a).compareToIgnoreCase(UserNames.getContactName(b));
    }

    /**
     * Collects the rows currently held by both adapters (at most five each after
     * updateMemberView), drops org-type entries and asks the presenter for presence on the rest.
     * Nothing happens before the presenter exists.
     */
    private void filterVisibleMembers() {
        if (presenter != null) {
            List<BoardUserGroup> filteredList = new ArrayList<>();
            filteredList.addAll(membersAdapter.getMembers());
            filteredList.addAll(guestsAdapter.getMembers());

            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is filtered in place.
            for (Iterator<BoardUserGroup> it = filteredList.listIterator(); it.hasNext(); ) {
                BoardUserGroup member = it.next();
                if (member.isOrgType()) it.remove();
            }
            presenter.queryPresence(filteredList);
        }
    }

    /**
     * Passes to activateBinder whether sending is blocked for the presenter's current binder
     * detail.
     */
    private void updateSharingEnabled() {
        if (presenter != null) {
            if (BinderUtil.isChannelSendBlocked(presenter.getBinderDetail())) {
                presenter.activateBinder(true);
            } else {
                presenter.activateBinder(false);
            }
        }
    }

    /**
     * Marks the status views as sending before the request starts. reason may be null when none
     * was collected.
     */
    private void sendInvitation(View resendButton, String reason) {
        if (pendingChatController != null) {
            pendingChatController.markSending();
        }
        if (presenter != null) {
            presenter.reactivateSocialConnection(resendButton, reason);
        }
    }

    /**
     * Despite its name, this only explains archiving: it has a single Dismiss button and does no
     * work. Client users see a different message.
     */
    private void showArchiveConfirmation() {
        Log.d(TAG, "showArchiveQuestionAlert: ");
        new AlertDialogBuilder(requireContext())
                        .setTitle(R.string.archiving_workspace)
                        .setMessage(
                                presenter.isClientUser()
                                        ? R.string.Archiving_conversations_message_client
                                        : R.string.Archiving_conversations_message)
                        .setPositiveButton(R.string.Dismiss, ConversationSettingsFragment::onIgnoreDialogClick)
                        .show();
    }

    private void showDeleteConfirmation() {
        // The whole Delete label is tinted with the theme's colorError to mark the action as
        // destructive.
        SpannableString label = new SpannableString(getString(R.string.Delete));
        label.setSpan(
                new ForegroundColorSpan(ThemeColors.getColor(requireContext(), R.attr.colorError, 0)),
                0,
                label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        new AlertDialogBuilder(requireContext())
                        .setTitle(R.string.Delete_Conversation)
                        .setMessage(R.string.You_wont_be_able_to_recover)
                        .setPositiveButton(label, this::onDeleteConfirmed)
                        .setNegativeButton(R.string.Cancel, null)
                        .show();
    }

    private void showLeaveConfirmation() {
        // Same tinting as the delete dialog, applied to the Leave label.
        SpannableString label = new SpannableString(getString(R.string.Leave));
        label.setSpan(
                new ForegroundColorSpan(ThemeColors.getColor(requireContext(), R.attr.colorError, 0)),
                0,
                label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        new AlertDialogBuilder(requireContext())
                        .setTitle(R.string.Leave_Conversation_x)
                        .setMessage(R.string.You_will_need_to_be_invited)
                        .setPositiveButton(label, this::onLeaveConfirmed)
                        .setNegativeButton(R.string.Cancel, null)
                        .show();
    }

    /**
     * Shown by onLeaveClick when the leave check finds the self user in the role map.
     */
    private void showCannotLeaveAlert() {
        new AlertDialogBuilder(requireContext())
                        .setTitle(R.string.Cannot_leave_conversation)
                        .setMessage(R.string.Before_leaving_please_reassign_your_pending_actions_to_another_one)
                        .setPositiveButton(R.string.Dismiss, null)
                        .show();
    }

    /**
     * Shown by onMemberRemoveClick when the member's role state is locked.
     */
    private void showCannotRemoveAssigneeAlert() {
        new AlertDialogBuilder(requireContext())
                        .setTitle(R.string.Cannot_remove_assignee)
                        .setMessage(R.string.Before_removing_please_reassign_their_pending_actions_to_another_one)
                        .setPositiveButton(R.string.Dismiss, null)
                        .show();
    }

    /**
     * The button is hidden for viewers, for users who cannot edit, and when adding is not allowed.
     * Otherwise it is made visible and is enabled only for a non-local binder. Owners get the
     * label Add_Viewer on user boards and Add_Guest elsewhere, then show(). Non-owners get the
     * animated hide() right after being set visible.
     */
    private void updateAddMemberView() {
        if (canAddUserInChat == null) {
            canAddUserInChat = BinderUtil.canAddUserToMeet(binder);
        }

        Log.d(TAG, "updateAddMemberView: mCanAddUserInChat={}", canAddUserInChat);

        if (isViewer()
                || !presenter.canEditBinder()
                || !canAddUserInChat) {
            addMembersFab.setVisibility(View.GONE);
        } else {
            addMembersFab.setVisibility(View.VISIBLE);
            addMembersFab.setEnabled(binder != null && !binder.isLocal());

            if (presenter.isOwner()) {
                addMembersFab.setText(
                        binder != null && binder.isUserBoard()
                                ? R.string.Add_Viewer
                                : R.string.Add_Guest);
                addMembersFab.show();
            } else {
                addMembersFab.hide();
            }
        }
    }

    /**
     * The divider appears when duplicate, leave or delete is visible, and either the more-members
     * row is not visible or the guest group is visible. For example, with only leave visible, the
     * more row shown and guests gone, the divider stays hidden.
     */
    private void updateButtonsDividerVisibility() {
        if (buttonsDivider == null) {
            return;
        }
        if ((isViewVisible(duplicateButton)
                        || isViewVisible(leaveButton)
                        || isViewVisible(deleteButton))
                && (!isViewVisible(membersMoreGroup) || isViewVisible(guestGroup))) {
            buttonsDivider.setVisibility(View.VISIBLE);
        } else {
            buttonsDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Before the presenter reports the binder loaded, only the argument UserBinder is checked.
     * After that, the check uses binderObject. Both onLeaveClick and onMemberRemoveClick depend on
     * this.
     */
    private boolean isLeaveAllowed() {
        if (presenter.isBinderLoaded()) {
            return BinderUtil.isEligibleForRestart(binderObject);
        } else {
            return BinderUtil.isPendingMeetInvite(binder);
        }
    }

    private void onMemberSecondaryActionSelected(BoardUserGroup item) {
        presenter.transferOwnership(item);
    }

    private void onMemberPrimaryActionSelected(BoardUserGroup item) {
        if (listener != null) {
            listener.onMemberPrimaryAction(item);
        }
    }

    /**
     * The checks run in order: restriction for local binders, ignore a null item, hand off to a
     * client-delegate remove callback, block members whose role state is locked, and otherwise
     * confirm. The role map is keyed here by effective id, while onLeaveClick looks it up by user
     * id.
     */
    private void onMemberRemoveClick(BoardUserGroup item) {
        if (listener != null && binder != null && binder.isLocal()) {
            listener.onRestricted();
            return;
        }
        if (item == null) {
            return;
        }

        EventCallback<ChatMember> callback =
                ((MEPClientDelegate) MEPClient.getClientDelegate())
                        .getRemoveChatMemberListener();

        if (callback != null) {
            Log.i(TAG, "callback to third-party for removing chat member");
            callback.onEvent(null, new ChatMemberImpl(item));
            return;
        }

        FormFieldState roleState = presenter.getRoleMap().get(item.getEffectiveId());
        if (isLeaveAllowed() && roleState != null && roleState.isLocked()) {
            showCannotRemoveAssigneeAlert();
        } else {
            MemberRemovalDialogs.showRemoveMemberConfirm(
                    requireContext(),
                    binderObject,
                    item,
                    selected -> onMemberRemoveConfirmed(item, selected));
        }
    }

    /**
     * Org entries open the team profile. Disabled or deleted users open nothing. Other users need
     * the profile-page flag and a live activity, and on inherited boards members that are
     * inherited and shared are skipped.
     */
    private void onMemberProfileClick(BoardUserGroup boardUserGroup) {
        if (boardUserGroup.isOrgType()) {
            Intent i =
                    TeamProfileDetailsActivity.createIntentWithBinder(
                            getActivity(), boardUserGroup.getMembership(), binderObject, true);
            startActivity(i);
        } else if (!(boardUserGroup.isDisabled() || boardUserGroup.isBoardUserDeleted())) {
            if (!FeatureFlags.getInstance().getBoolean(R.bool.enable_user_profile_page)) {
                return;
            }
            if (binder != null && binder.isInheritedBoard()) {
                if (boardUserGroup.isInheritedAndShared()) {
                    return;
                }
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            Intent intent =
                    ProfileDetailsActivity.getStartIntent(
                            activity, boardUserGroup, binderObject, true, true);
            startActivity(intent);
        }
    }

    /**
     * Copies the binder into a parcelable VO under the same "user_binder" key that onCreate reads,
     * so the duplicate screen receives it the same way.
     */
    private void openDuplicateConversation() {
        Bundle arguments = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        arguments.putParcelable(
                "user_binder",
                ParcelHelper.wrap(userBinderVO));
        Intent intent = new Intent(getActivity(), DuplicateConversationActivity.class);
        intent.putExtras(arguments);
        startActivity(intent);
    }

    /**
     * True only for user boards. A null binder counts as not a viewer.
     */
    private boolean isViewer() {
        return binder != null && binder.isUserBoard();
    }

    /**
     * The group opens the bots screen on tap. The text and avatar children are switched by
     * updateBotsView.
     */
    private void bindBotsViews(View view) {
        botsGroup = view.findViewById(R.id.conversation_settings_bots);

        botsGroup.setOnClickListener(item -> openWorkspaceBots(item));

        botText = view.findViewById(R.id.conversation_settings_bot_text);

        botAvatar = view.findViewById(R.id.bot_avatar);
    }

    /**
     * Null-safe, so the divider check can run before optional views are bound.
     */
    private boolean isViewVisible(View view) {
        if (view == null) {
            return false;
        }
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Only RESULT_OK continues. An empty "reason_to_connect" extra is treated like a missing one:
     * "" leads to sendInvitation(button, null).
     */
    private void onSendRequestResult(ActivityResult result) {
        Log.d(TAG, "mSendRequestLauncher result={}", result);

        if (result.getResultCode() == Activity.RESULT_OK) {
            Button resendButton = null;
            if (pendingChatController != null) {
                resendButton = pendingChatController.resendButton;
            }
            String reason =
                    (result.getData() != null)
                            ? result.getData().getStringExtra("reason_to_connect")
                            : null;
            if (!TextUtils.isEmpty(reason)) {
                sendInvitation(resendButton, reason);
            } else {
                sendInvitation(resendButton, null);
            }
        }
    }

    /**
     * Passes the board id and, when the fragment has arguments, forwards its
     * "extra_arg_is_from_timeline" flag, which defaults to false. PinFragment opens inside the
     * activity class Navigator returns for 8.
     */
    private void openBookmarks(View view) {
        Bundle args = new Bundle();
        args.putString("binderId", binder.getBoardId());
        if (getArguments() != null) {
            args.putBoolean(
                    "extra_arg_is_from_timeline",
                    getArguments().getBoolean("extra_arg_is_from_timeline", false));
        }
        UIDeviceHelper.startStackActivityWithTag(
                getActivity(),
                Navigator.getActivityClass(8),
                PinFragment.class.getName(),
                args,
                PinFragment.class.getSimpleName());
    }

    private void onActivateButtonClick(View view) {
        updateSharingEnabled();
    }

    /**
     * The removal dialog's Kotlin callback expects a Unit result, and this returns null. Only item
     * is removed. The second argument is not consulted.
     */
    private Unit onMemberRemoveConfirmed(BoardUserGroup item, BoardUserGroup selected) {
        presenter.removeMember(item);
        return null;
    }

    /**
     * Opens the bots fragment with the board id under "key_binder_id", using the same activity
     * class as the bookmarks screen.
     */
    private void openWorkspaceBots(View view) {
        Bundle args = new Bundle();
        args.putString("key_binder_id", binder.getBoardId());
        UIDeviceHelper.startStackActivityWithTag(
                getActivity(),
                Navigator.getActivityClass(8),
                FenroNorFragment.class.getName(),
                args,
                "WorkspaceBotsFragment");
    }

    /**
     * The listener may stay null. Every call site in this class checks it first.
     */
    public void setListener6(ConversationSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * The list argument is not read. Both adapters simply redraw their current rows.
     */
    @Override
    public void notifyMembersChanged(List<? extends User> list) {
        if (membersAdapter != null) {
            membersAdapter.notifyDataSetChanged();
        }
        if (guestsAdapter != null) {
            guestsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The divider depends on this button, so it is re-evaluated right after.
     */
    @Override
    public void updateDuplicateButton() {
        if (presenter.canDuplicate()) {
            duplicateButton.setVisibility(View.VISIBLE);
        } else {
            duplicateButton.setVisibility(View.GONE);
        }
        updateButtonsDividerVisibility();
    }

    /**
     * The edit icon is hidden when a non-viewer is in a social channel, a direct chat, a relation
     * or a chat with rename disabled, when the profile lacks edit permission, or when the binder
     * is a folder. A viewer with edit permission on a non-folder keeps it. The header and toolbar
     * then show either the cover pair or the avatar pair, and the badge text depends on the board
     * type.
     */
    @Override
    public void updateAbstractView() {
        Log.d(TAG, "updateAbstractView: ");
        if ((!isViewer()
                        && (presenter.isSocialChannel()
                                || presenter.isDirectChat()
                                || binder.isRelation()
                                || !FeatureConfig.isRenameChatEnabled()))
                || !MyProfileInteractorImpl.getInstance().getPermissions().canEditConversation()
                || binder.isFolderType()) {
            editIcon.setVisibility(View.GONE);
        } else {
            editIcon.setVisibility(View.VISIBLE);
        }
        nameText.setText(presenter.getTitle());
        emailGroup.setVisibility(presenter.canShowEmail() ? View.VISIBLE : View.GONE);
        // The cover pair is used when the binder has no cover of its own, is not a social-synced
        // meet and the self user is not in the board. Otherwise the avatar pair is used. Either
        // pair loads through a temporary Board that holds only the id.
        if (!binder.hasCover() && !BinderUtil.isSocialSyncedMeet(binder)
                && !RelationManager.isSelfInBoard(binder)) {
            coverView.setVisibility(View.VISIBLE);
            toolbarCoverView.setVisibility(View.VISIBLE);

            Board tmpObject = new Board();
            tmpObject.setObjectId(binder.getBoardId());

            CoverLoader.showChannelCover(coverView, tmpObject);
            CoverLoader.showChannelCover(toolbarCoverView, tmpObject);

            avatarView.setVisibility(View.GONE);
            toolbarAvatarView.setVisibility(View.GONE);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            toolbarAvatarView.setVisibility(View.VISIBLE);

            Board tmpObject = new Board();
            tmpObject.setObjectId(binder.getBoardId());

            CoverLoader.showChannelCover(avatarView, tmpObject);
            CoverLoader.showChannelCover(toolbarAvatarView, tmpObject);

            coverView.setVisibility(View.GONE);
            toolbarCoverView.setVisibility(View.GONE);
        }

        // Folders show no badge. User boards show the description, hidden when it is empty. Client
        // users see nothing. Everyone else sees Client with the badge for a session host, and
        // internal without it.
        if (binder.isFolderType()) {
            memberBadge.setVisibility(View.GONE);
            memberBadgeText.setVisibility(View.GONE);
        } else if (binder.isUserBoard()) {
            memberBadge.setVisibility(View.GONE);
            String description = binderObject.getDescription();
            memberBadgeText.setVisibility(
                    TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            memberBadgeText.setText(description);
        } else if (presenter.isClientUser()) {
            // show nothing
            memberBadge.setVisibility(View.GONE);
            memberBadgeText.setVisibility(View.GONE);
        } else {
            if (MeetUiUtil.isSessionHost(binder)) {
                memberBadge.setVisibility(View.VISIBLE);
                memberBadgeText.setText(R.string.Client);
            } else {
                memberBadge.setVisibility(View.GONE);
                memberBadgeText.setText(R.string.internal);
            }
            memberBadgeText.setVisibility(View.VISIBLE);
        }

        updateAddMemberView();
    }

    /**
     * Forwards the flag to the shared chat view model. It is skipped if the model does not exist
     * yet.
     */
    @Override
    public void setHasOptions(boolean hasOptions) {
        if (null != chatViewModel) {
            chatViewModel.setObservableFlag(hasOptions);
        }
    }

    /**
     * The view is shown only when visible is true and canShow holds. canShow is true when there is
     * no presenter yet. For example, visible with a presenter that cannot remove members still
     * hides it. Status views refresh only when visible.
     */
    @Override
    public void setPendingClientVisible(boolean visible) {
        if (pendingClientView != null) {
            boolean canShow = presenter == null || presenter.canRemoveMembers();
            Log.i(TAG, "onUserRelationPending: canShow={}", canShow);
            pendingClientView.setVisibility(!visible || !canShow ? View.GONE : View.VISIBLE);
        }
        if (visible) {
            if (pendingChatController != null) {
                pendingChatController.updateStatusViews();
            }
        }
    }

    /**
     * Writes the integer as decimal text. Despite the parameter name, no string resource is looked
     * up.
     */
    @Override
    public void showBookmarkCount(int titleRes) {
        if (bookmarkText != null) {
            bookmarkText.setText("" + titleRes);
        }
    }

    /**
     * The binder goes to the resend screen wrapped under the "UserBinderVO" key. Its result comes
     * back through resendInviteLauncher to onResendInviteResult.
     */
    @Override
    public void openResendInvite(final View view) {
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        args.putParcelable("UserBinderVO", ParcelHelper.wrap(vo));

        UIDeviceHelper.launchWithLauncher(
                getActivity(),
                resendInviteLauncher,
                MXStackActivity.class,
                ResendInviteFragment2.class.getName(),
                args);
    }

    /**
     * Status 30 combined with a user who cannot send requests directly first collects a reason
     * through ReasonToConnectFragment, and sending resumes in onSendRequestResult. Every other
     * case sends at once with no reason.
     */
    @Override
    public void onFollowResend(View view, int status) {
        if (status == 30
                && !MepCoreManager.getInstance().getUserManager().getCurrentUser().canSendRequestDirectly()) {
            UIDeviceHelper.launchWithLauncher(
                    requireContext(),
                    sendRequestLauncher,
                    Navigator.getActivityClass(8),
                    ReasonToConnectFragment.class.getName(),
                    null);
        } else {
            sendInvitation(view, null);
        }
    }

    /**
     * Uses the same 200 and 0 progress values that onResendInviteResult sets for success and
     * failure.
     */
    @Override
    public void updatePendingProgress(UserBinder item, boolean isPressed) {
        if (pendingChatController != null) {
            pendingChatController.setProgress(isPressed ? 200 : 0);
            pendingChatController.updateStatusViews();
        }
    }

    /**
     * Ignored while the presenter is refreshing. Otherwise it marks sending and asks the presenter
     * to resend.
     */
    @Override
    public void onInvite(View view) {
        if (presenter != null && presenter.isRefreshing()) {
            Log.i(TAG, "onSendInvitation: notify callback");
            return;
        }

        if (pendingChatController != null) {
            pendingChatController.markSending();
        }
        if (presenter != null) {
            presenter.resendInvitation(view);
        }
    }

    /**
     * After the checked-change listener is attached in onViewCreated, a call here that changes the
     * checked state runs onPinCheckedChanged, which writes the value back through setFavorite.
     */
    @Override
    public void updatePinSwitch(boolean visibility, boolean isPinChecked) {
        pinGroup.setVisibility(visibility ? View.VISIBLE : View.GONE);
        pinSwitch.setChecked(isPinChecked);
    }

    /**
     * Client users see the notification row only when the presenter enables client settings.
     * Everyone else sees it unless the config hides it or the binder is a folder. onViewCreated
     * set the first visibility from the config alone.
     */
    @Override
    public void updateMuteSettings() {
        if (presenter.isClientUser()) {
            notificationGroup.setVisibility(presenter.isClientNotificationSettingsEnabled() ? View.VISIBLE : View.GONE);
        } else {
            notificationGroup.setVisibility(
                    !FeatureConfig.isChatNotificationsSettingHidden()
                                    && (binder == null || !binder.isFolderType())
                            ? View.VISIBLE
                            : View.GONE);
        }

        int notificationLevel = presenter.getNotificationLevel();

        int jsonValue = MyProfileInteractorImpl.getInstance().getPermissions().getBoardNotificationLevel();

        boolean isMuted;
        boolean showMuteNotice;
        // Two cases force a muted state. A permissions value of 20 hides the switch and shows the
        // muted notice. A selected count of 20 shows the switch checked. The value 20 matches what
        // onMuteToggled writes through setNotificationLevel.
        if (jsonValue == 20) {
            isMuted = true;
            showMuteNotice = false;
        } else if (notificationLevel == 20) {
            isMuted = true;
            showMuteNotice = true;
        } else {
            isMuted = false;
            showMuteNotice = true;
        }

        // setChecked here does not call onMuteToggled, because that handler is a click listener,
        // so refreshing the screen never writes a level back.
        if (!showMuteNotice) {
            bellIcon.setImageResource(R.drawable.ic_notification_bell_mute);
            muteSwitch.setVisibility(View.GONE);
            muteTitleText.setText(R.string.Notifications_Muted);
            muteInfoText.setText(R.string.Notifications_Muted_info);
        } else {
            bellIcon.setImageResource(
                    isMuted ? R.drawable.ic_notification_bell_mute : R.drawable.ic_notification_bell);
            muteSwitch.setVisibility(View.VISIBLE);
            muteTitleText.setText(R.string.Mute_Workspace);
            muteInfoText.setText(R.string.Mute_Workspace_info);
            muteSwitch.setChecked(isMuted);
        }
    }

    @Override
    public void copyInvitationText(String link) {
        // The sender name comes from the permissions object held by the profile interactor.
        String plainName =
                UserNames.getPlainContactName(
                        MyProfileInteractorImpl.getInstance().getPermissions());
        // Copies the invitation text to the clipboard, built from the user's plain name, the
        // conversation title and the given link.
        String content = getString(R.string.Workspace_invitation_text, plainName, presenter.getTitle(), link);
        ((ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Acme", content));
        // The confirmation snackbar is anchored on the share group so it appears within this
        // screen.
        SnackbarUtils.showFromResource(shareWorkspaceGroup, R.string.Copied_Successfully, 0);
    }

    @Override
    public void showInviteSent() {
        UIDeviceHelper.showLongToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    @Override
    public void updateShareWorkspaceVisibility() {
        // The share group is visible only to the board owner.
        shareWorkspaceGroup.setVisibility(presenter.isBoardOwner() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showNetworkErrorDialog(int errorCode, DialogInterface.OnClickListener listener) {
        // Skipped when the fragment is no longer attached to an activity.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        AndroidUtils.showNetworkErrorDialog(activity, errorCode, listener);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void showJoinRequests(List<BoardUserGroup> list) {
        // An empty list hides the section but leaves the adapter's old rows in place. A non-empty
        // list replaces them and redraws everything. The list must not be null.
        if (list.isEmpty()) {
            requestingUsersGroup.setVisibility(View.GONE);
        } else {
            requestingUsersGroup.setVisibility(View.VISIBLE);
            requestingUsersAdapter.setUsers(list);
            requestingUsersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showRequestResult(int maxCount) {
        // Only the codes 100, 110 and 200 produce feedback: a snackbar, a deactivated-user dialog
        // and a snackbar. Any other value shows nothing.
        if (maxCount == 100) {
            Snackbar.make(requestingUsersGroup, R.string.Request_approved, Snackbar.LENGTH_SHORT)
                            .show();
        } else if (maxCount == 110) {
            new AlertDialogBuilder(requireContext())
                            .setTitle(R.string.Unable_to_approve)
                            .setMessage(R.string.This_user_has_been_deactivated_and_may_not_be_able_to_to_log_into_their_account_To_reactive_this_users_account_please_contact_your_org_admin)
                            .setPositiveButton(R.string.Dismiss, null)
                            .show();
        } else if (maxCount == 200) {
            Snackbar.make(requestingUsersGroup, R.string.Request_declined, Snackbar.LENGTH_SHORT)
                            .show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back and edit icons are registered with this handler in onViewCreated. Edit
        // opens NewWorkspaceFragment with a copy of the presenter's binder detail.
        final int viewId = v.getId();
        if (viewId == R.id.iv_conversation_settings_toolbar_back) {
            if (listener != null) {
                listener.onBackClick();
            }
        } else if (viewId == R.id.iv_conversation_settings_toolbar_edit) {
            Bundle arguments = new Bundle();
            BinderObjectVO binderDataVO = new BinderObjectVO();
            binderDataVO.copyFrom(presenter.getBinderDetail());
            arguments.putParcelable(
                    "BinderObjectVO", ParcelHelper.wrap(binderDataVO));
            UIDeviceHelper.startFragmentActivity(
                    requireActivity(),
                    MXStackActivity.class,
                    NewWorkspaceFragment.class,
                    arguments);
        }
    }

    @Override
    public void updateArchiveButton(boolean isArchive) {
        // Icon, text and click listener are all set from the same isArchive value, so the
        // listener's captured state always matches what the button shows.
        archiveButton.setIcon(
                getResources()
                        .getDrawable(
                                isArchive
                                        ? R.drawable.ic_unarchive_workspace
                                        : R.drawable.ic_archive_workspace));
        archiveButton.setText(
                isArchive ? R.string.Unarchive_Conversation : R.string.Archive_Conversation);
        archiveButton.setEnabled(true);
        archiveButton.setOnClickListener(view -> onArchiveClick(isArchive, view));
    }

    @Override
    public void showArchiveResult() {
        // The label and snackbar are read from the binder's archive state after the operation.
        // Nothing happens without a binder.
        if (binder != null) {
            archiveButton.setText(
                    binder.isArchive()
                            ? R.string.Unarchive_Conversation
                            : R.string.Archive_Conversation);
            SnackbarUtils.makeFromResource(
                            getView(),
                            binder.isArchive() ? R.string.Workspace_archived : R.string.Workspace_unarchived,
                            0)
                            .show();
        }
    }

    /**
     * The order matters: binder must be unwrapped before the presenter gets it and before
     * binderObject copies its id. The adapters and the view model both depend on binderObject.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatRepository = MepCoreManager.getInstance().getBoardManager();
        chatRepository.addRoleListener(roleListener);

        if (getArguments() != null) {
            // Only a UserBinderVO is accepted. Any other or missing value leaves binder null.
            Object o = ParcelHelper.unwrap(getArguments().getParcelable("user_binder"));
            if (o instanceof UserBinderVO) {
                binder = ((UserBinderVO) o).toUserBinder();
            }
        }
        presenter = new ConversationSettingsPresenter();
        presenter.setData(binder);
        whiteColor = getResources().getColor(R.color.mxWhite);

        binderObject = new Board();
        binderObject.setObjectId(binder.getBoardId());

        requestingUsersAdapter = new PendingRequestsAdapter(requireContext(), binderObject, memberRequestListener);
        membersAdapter = new MemberListAdapter(requireContext(), binderObject, false, memberActionListener);
        guestsAdapter = new MemberListAdapter(requireContext(), binderObject, true, memberActionListener);

        // The model comes from the activity's ViewModelProvider, so fragments of the same activity
        // share one instance. incrementRef records this fragment as a user of it.
        ChatViewModelFactory factory = new ChatViewModelFactory(BinderChatViewModel.getInstance(binderObject));
        chatViewModel = new ViewModelProvider(requireActivity(), factory).get(BinderChatViewModel.class);
        chatViewModel.incrementRef();

        EventBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in rootView, which onViewCreated pads for the soft keyboard.
        rootView = inflater.inflate(R.layout.mep_fragment_conversation_settings, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate registered: the presenter's view, the role listener and the
        // EventBus subscription.
        if (presenter != null) {
            presenter.detachView();
        }

        if (chatRepository != null) {
            chatRepository.removeRoleListener(roleListener);
        }
        super.onDestroy();
        EventBus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        // The keyboard helper and presenter are released with the view, since both belong to the
        // view built in onViewCreated.
        super.onDestroyView();
        layoutChangeHelper.detach();

        presenter.destroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment reports itself as not visible to the presenter.
        presenter.setVisible(!hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.setVisible(true);
    }

    @Subscribe
    public void onSubscribeEvent(Payload event) {
        // A payload of type 267 closes the whole host activity, not just this fragment.
        if (267 == event.getType()) {
            requireActivity().finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Uses the toolbar as the support action bar with no title and no up arrow, binds all
        // views and listeners, and attaches the presenter last so its first callbacks find every
        // view in place.
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padBottomForIme(rootView);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.conversation_settings_toolbar);
            toolbar.setTitle(null);
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        coverView = view.findViewById(R.id.conversation_settings_cover);
        avatarView = view.findViewById(R.id.conversation_settings_avatar);

        toolbarCoverView = view.findViewById(R.id.cover_conversation_settings_toolbar);
        toolbarAvatarView =
                (MXCoverView) view.findViewById(R.id.avatar_conversation_settings_toolbar);

        appBarLayout = view.findViewById(R.id.abl_conversation_settings);
        appBarLayout.addOnOffsetChangedListener(this);

        backIcon = view.findViewById(R.id.iv_conversation_settings_toolbar_back);
        editIcon = view.findViewById(R.id.iv_conversation_settings_toolbar_edit);
        backIcon.setOnClickListener(this);
        editIcon.setOnClickListener(this);

        expandCoverMask = view.findViewById(R.id.v_conversation_settings_expand_cover_mask);
        collapseCoverMask = view.findViewById(R.id.v_conversation_settings_collapse_cover_mask);
        collapseGroup = view.findViewById(R.id.fl_conversation_settings_collapse_group);

        requestingUsersGroup = view.findViewById(R.id.cl_requesting_users);
        requestingUsersRecycler = view.findViewById(R.id.rv_requesting_users);
        requestingUsersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        requestingUsersRecycler.setNestedScrollingEnabled(false);
        requestingUsersRecycler.setAdapter(requestingUsersAdapter);

        nameText = view.findViewById(R.id.conversation_settings_name);
        memberBadge = view.findViewById(R.id.conversation_settings_member_badge);
        memberBadgeText = view.findViewById(R.id.conversation_settings_member_badge_text);

        notificationGroup = view.findViewById(R.id.conversation_settings_notification_group);
        notificationGroup.setVisibility(
                FeatureConfig.isChatNotificationsSettingHidden() ? View.GONE : View.VISIBLE);
        // The detector must exist before touchListener receives a touch, so it is built before the
        // listener is set.
        gestureDetector = new GestureDetector(notificationGroup.getContext(), gestureListener);
        notificationGroup.setOnTouchListener(touchListener);
        // Registering the group is what lets the single-tap gesture open its context menu.
        registerForContextMenu(notificationGroup);

        bellIcon = view.findViewById(R.id.iv_mute);
        muteTitleText = view.findViewById(R.id.tv_mute_title);
        muteInfoText = view.findViewById(R.id.tv_mute_info);
        muteSwitch = view.findViewById(R.id.ms_mute);

        // A click listener is used rather than a checked-change listener, so programmatic
        // setChecked calls do not store a level.
        muteSwitch.setOnClickListener(this::onMuteToggled);

        bookmarkText = view.findViewById(R.id.conversation_settings_bookmark_text);
        // Visibility is decided once here from the presenter. Nothing else in this class changes
        // it.
        view.findViewById(R.id.conversation_settings_bookmark_group)
                .setVisibility(presenter.canShowBookmarks() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.conversation_settings_bookmark_group)
                .setOnClickListener(this::openBookmarks);

        emailGroup = view.findViewById(R.id.conversation_settings_email_group);
        // shown once the workspace has loaded (updateAbstractView): the presenter has its address then
        emailGroup.setVisibility(presenter.canShowEmail() ? View.VISIBLE : View.GONE);
        emailGroup.setOnClickListener(this::onEmailClick);
        bindBotsViews(view);
        pinSwitch = view.findViewById(R.id.ms_pin);
        pinGroup = view.findViewById(R.id.cl_pin_group);
        // Called before the pin listener is attached on the next lines, so this first value does
        // not reach setFavorite. The switch starts checked only for social-type binders.
        updatePinSwitch(
                TimelineUtils.canManageBinder(binder), binder != null && binder.isSocialType());
        pinSwitch.setOnCheckedChangeListener(this::onPinCheckedChanged);
        memberCountText = view.findViewById(R.id.conversation_settings_member_count);
        membersGroup = view.findViewById(R.id.conversation_settings_members_group);

        membersRecycler = view.findViewById(R.id.conversation_settings_members);
        membersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        membersRecycler.setNestedScrollingEnabled(false);
        membersRecycler.setAdapter(membersAdapter);

        guestCountText = view.findViewById(R.id.conversation_settings_guest_count);

        guestRecycler = view.findViewById(R.id.conversation_settings_guest);
        guestRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        guestRecycler.setNestedScrollingEnabled(false);
        guestRecycler.setAdapter(guestsAdapter);

        membersMoreGroup = view.findViewById(R.id.conversation_settings_members_more_group);
        membersMoreButton = view.findViewById(R.id.conversation_settings_members_more);
        membersMoreButton.setOnClickListener(this::onMembersMoreClick);
        guestMoreButton = view.findViewById(R.id.conversation_settings_guest_more);
        guestMoreButton.setOnClickListener(this::onGuestsMoreClick);
        guestGroup = view.findViewById(R.id.conversation_settings_guest_group);

        shareWorkspaceGroup = view.findViewById(R.id.share_workspace_group);
        view.findViewById(R.id.btn_copy_invitation).setOnClickListener(this::onCopyInvitationClick);
        addMembersFab = view.findViewById(R.id.layout_add_members);
        addMembersFab.setOnClickListener(this::onAddMembersClick);
        canAddGuestInfoText = view.findViewById(R.id.tv_can_add_guest_info);

        leaveButton = view.findViewById(R.id.conversation_settings_leave);
        leaveButton.setOnClickListener(this::onLeaveClick);
        deleteButton = view.findViewById(R.id.conversation_settings_delete);
        deleteButton.setOnClickListener(this::onDeleteClick);
        activateButton = view.findViewById(R.id.conversation_settings_activate);
        activateButton.setOnClickListener(this::onActivateButtonClick);

        // At this point binderObject holds only the id. onOptionsUpdated runs the same check again
        // later.
        updateActivateButton(binderObject);

        MaterialButton reportButton = view.findViewById(R.id.conversation_settings_report);
        reportButton.setOnClickListener(this::openReport);
        // The report button is only ever made visible here. Without the flag it keeps its layout
        // visibility.
        if (FeatureFlags.getInstance().getBoolean(R.bool.enable_tip_off)) {
            reportButton.setVisibility(View.VISIBLE);
        }

        scrollView = view.findViewById(R.id.conversation_settings_scroll);
        layoutChangeHelper =
                SoftKeyboardListener.attach(
                        getActivity(),
                        new SoftKeyboardListener.KeyboardCallback() {
                            @Override
                            public void onKeyboardShow2(int height) {
                                // Remembers where the page was so the position can be restored
                                // once the keyboard closes.
                                savedScrollY = scrollView.getScrollY();
                            }

                            @Override
                            public void onKeyboardHide2(int height) {
                                scrollView.smoothScrollTo(0, savedScrollY);
                            }
                        });

        pendingClientView = view.findViewById(R.id.layout_pending_client);
        pendingChatController = new ChatStatusBinder();

        // The controller shares the chat view model and reports resend taps back through this
        // fragment's ResendListener methods.
        pendingChatController.bind(
                getActivity(), chatViewModel, pendingClientView, binder.getSocialType(), this);
        // Kept hidden until setPendingClientVisible decides to show it.
        pendingClientView.setVisibility(View.GONE);
        buttonsDivider = view.findViewById(R.id.conversation_settings_buttons_divider);
        buttonsDivider.setVisibility(View.GONE);

        duplicateButton = view.findViewById(R.id.conversation_settings_duplicate);
        duplicateButton.setOnClickListener(this::openDuplicate);
        archiveButton = view.findViewById(R.id.conversation_settings_archive);
        questionMarkButton = view.findViewById(R.id.btn_question_mark);
        questionMarkButton.setOnClickListener(this::openQuestionMark);

        // With the presence flag off on a non-folder, archive and help appear only when the binder
        // is idle or already archived, and otherwise keep their layout visibility. With the flag
        // on, or for folders, both are hidden.
        if (!FeatureConfig.isPresenceFlag() && !binder.isFolderType()){
            if (WorkspaceStates.isIdle(binder) || binder.isArchive()) {
                archiveButton.setVisibility(View.VISIBLE);
                questionMarkButton.setVisibility(View.VISIBLE);
                updateArchiveButton(binder.isArchive());
            }
        }else{
            archiveButton.setVisibility(View.GONE);
            questionMarkButton.setVisibility(View.GONE);
        }

        // Attached last so presenter callbacks arrive only after every view field is bound.
        presenter.attachView(this);
    }

    private void onResendInviteResult(ActivityResult result) {
        Log.d(TAG, "mResendInvitedLauncher result={}", result);

        // Only an OK result with data changes anything. A missing "isSuccess" extra counts as
        // failure and sets progress to 0.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                if (pendingChatController != null) {
                    boolean isSuccess = data.getBooleanExtra("isSuccess", false);
                    pendingChatController.setProgress(isSuccess ? 200 : 0);
                    pendingChatController.updateStatusViews();
                }
            }
        }
    }

    /**
     * Called from roleListener, so any role change re-evaluates the leave and delete buttons.
     */
    private void onRefreshRequested() {
        updateLeaveDeleteButtons();
    }

    private void openQuestionMark(View view) {
        showArchiveConfirmation();
    }

    private void openDuplicate(View view) {
        openDuplicateConversation();
    }

    private void openReport(View view) {
        SupportActivity.launch(getActivity(), true);
    }

    @Override
    public void onOffsetChanged(AppBarLayout ablLayout, int offset) {
        // Offset is zero or negative as the bar collapses. For example, a total of 400 and an
        // offset of -100 give a ratio of 0.25 and an expanded-mask alpha of 63.
        int scroll = Math.abs(offset);
        int total = ablLayout.getTotalScrollRange();
        float scrollRatio = (float) scroll / (float) total;
        int alpha = (int) (scrollRatio * 255);
        Log.v(TAG, "scroll={}, alpha={}", scrollRatio, alpha);
        int color1 =
                Color.argb(
                        alpha,
                        Color.red(whiteColor),
                        Color.green(whiteColor),
                        Color.blue(whiteColor));

        // The collapsed mask alpha is twice the remaining scroll distance in pixels, not a ratio.
        // With a total of 400 and a scroll of 300 it is 200. Color.argb takes its alpha as an int
        // shifted into the top byte, so the value is capped at 255 here.
        int color2 =
                Color.argb(
                        Math.min(Math.max(total - scroll, 0) * 2, 255),
                        Color.red(whiteColor),
                        Color.green(whiteColor),
                        Color.blue(whiteColor));
        // The collapsed group appears only past half the range. With a total of 400, a scroll of
        // 200 keeps it invisible. A scroll of 201 shows it with alpha (400-201)*2 = 398, capped at
        // 255.
        if (scroll <= total / 2) {
            collapseGroup.setVisibility(View.INVISIBLE);
        } else {
            collapseGroup.setVisibility(View.VISIBLE);
            collapseCoverMask.setBackgroundColor(color2);
        }
        expandCoverMask.setBackgroundColor(color1);
    }

    private void onMuteToggled(View v) {
        // Runs after the click has already toggled the switch, so isChecked gives the new state.
        if (muteSwitch.isChecked()) {
            // Checked stores 20 and unchecked stores 0. updateMuteSettings reads 20 back as muted, so
            // these two values must stay in step.
            presenter.setNotificationLevel(20);
        } else {
            presenter.setNotificationLevel(0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards the legacy visibility hint to the presenter, alongside onStart and
        // onHiddenChanged.
        presenter.setVisible(isVisibleToUser);
    }

    @Override
    public void showActivateError(int errorCode, String errMessage) {
        Log.d(TAG, "showActivateError: errorCode={}, message={}", errorCode, errMessage);
        // Code 100 gets the activation-denied dialog. Every other code gets the generic error
        // dialog.
        if (errorCode == 100) {
            AndroidUtils.showActivateDeniedDialog(requireContext());
        } else {
            AndroidUtils.showGenericErrorDialog(requireContext());
        }
    }

    @Override
    public void requestReload() {
        // The host decides how to reload. Without a listener nothing happens.
        if (listener != null) {
            listener.onReload();
        }
    }

    @Override
    public void updateLeaveDeleteButtons() {
        // Deleting needs both the presenter's permission and, when the repository exists, its
        // approval. Each button is visible only when its own flag is true.
        boolean canLeave = presenter.canLeave();
        boolean canDelete = presenter.canDelete();
        if (chatRepository != null) {
            canDelete = canDelete && chatRepository.isDeleteAllowed();
        }
        if (!canLeave && !canDelete) {
            leaveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            leaveButton.setVisibility(canLeave ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
        }
        updateButtonsDividerVisibility();
    }

    /**
     * The parameter shadows the binder field. The check on board type, blocked sending and host
     * video uses the parameter, while ownership comes from the field. Non-owners still get the
     * label set, but the button stays hidden.
     */
    @Override
    public void updateActivateButton(Board binder) {
        if (binder.isBoardType() && BinderUtil.isChannelSendBlocked(binder) && !binder.isHostVideoOn()) {
            if (this.binder != null && this.binder.isOwner()) {
                activateButton.setVisibility(View.VISIBLE);
            } else {
                activateButton.setVisibility(View.GONE);
            }
            activateButton.setText(getString(R.string.Reactivate_Workspace));
        } else {
            activateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateBotsView(List<BoardUserGroup> list, int size) {
        Log.d(TAG, "updateBotsView: ");
        // The row is hidden when the user manager has no bots and the list is empty. Otherwise it
        // shows only while the presenter reports search as visible, then shows either avatars or
        // the text.
        if (MepCoreManager.getInstance().getUserManager().getBots(null).isEmpty() && list.isEmpty()) {
            botsGroup.setVisibility(View.GONE);
        } else {
            if (presenter != null && presenter.isSearchVisible()) {
                botsGroup.setVisibility(View.VISIBLE);
            } else {
                botsGroup.setVisibility(View.GONE);
                return;
            }

            if (null != list && !list.isEmpty()) {
                botText.setVisibility(View.GONE);
                botAvatar.setVisibility(View.VISIBLE);

                // Sorts the caller's list in place by contact name before the avatars are drawn.
                Collections.sort(list, (a, b) -> compareMembersByName(a, b));

                CoverLoader.showMemberAvatars(botAvatar, list);
            } else {
                botText.setVisibility(View.VISIBLE);
                botAvatar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateMemberView(List<BoardUserGroup> users, int memberCount, List<BoardUserGroup> guestUsers, int guestCount) {
        // A null users list leaves the screen unchanged, guests included.
        if (users == null) {
            return;
        }

        Log.d(TAG, "updateMemberView: ");

        members.clear();
        members.addAll(users);

        guests.clear();
        if (guestUsers != null) {
            guests.addAll(guestUsers);
        }

        memberCountText.setText(
                ApplicationDelegate.getQuantityString2(
                        binder.isUserBoard() ? R.plurals.x_Assignees : R.plurals.x_Members,
                        memberCount,
                        memberCount));
        // At most five rows are shown. Eight users give the adapter users 0 to 4 and show the more
        // row. Five users are all shown and the more row stays hidden. subList is a view of users,
        // not a copy.
        if (users.size() > 5) {
            membersAdapter.updateMembers(users.subList(0, 5), presenter.getRoleMap());
            membersMoreGroup.setVisibility(View.VISIBLE);
        } else {
            membersAdapter.updateMembers(users, presenter.getRoleMap());
            membersMoreGroup.setVisibility(View.GONE);
        }

        // Viewers and folders hide the count, and later the whole members group. Nothing in this
        // method makes them visible again.
        if (isViewer() || binder.isFolderType()) {
            memberCountText.setVisibility(View.GONE);
        }

        updateAddMemberView();

        // Guests are hidden for viewers and when the list is null or empty. Otherwise they follow
        // the same five-row rule, with user boards using the viewer plural.
        if (isViewer() || (guestUsers == null || guestUsers.isEmpty())) {
            guestCountText.setVisibility(View.GONE);
            guestGroup.setVisibility(View.GONE);
            guestMoreButton.setVisibility(View.GONE);
        } else {
            guestCountText.setVisibility(View.VISIBLE);
            guestGroup.setVisibility(View.VISIBLE);
            canAddGuestInfoText.setVisibility(View.GONE);
            guestCountText.setText(
                    ApplicationDelegate.getQuantityString2(
                            binder.isUserBoard() ? R.plurals.x_VIEWERS : R.plurals.x_Guests,
                            guestCount,
                            guestCount));
            if (guestUsers.size() > 5) {
                guestsAdapter.updateMembers(guestUsers.subList(0, 5), presenter.getRoleMap());
                guestMoreButton.setVisibility(View.VISIBLE);
            } else {
                guestsAdapter.updateMembers(guestUsers, presenter.getRoleMap());
                guestMoreButton.setVisibility(View.GONE);
            }
        }

        canAddGuestInfoText.setVisibility(View.GONE);

        if (isViewer() || binder.isFolderType()) {
            membersGroup.setVisibility(View.GONE);
        }

        updateButtonsDividerVisibility();

        // Posting defers the presence query until after the current frame, when the adapters
        // already hold the new rows.
        membersRecycler.post(() -> filterVisibleMembers());
    }

    /**
     * Callbacks the host supplies through setListener6. The fragment tolerates a null listener, so
     * each one is optional.
     */
    public interface ConversationSettingsListener {

        /** Go back to parent view on Back button click */
        void onBackClick();

        /**
         * Called when the add members button is clicked.
         *
         * @param users members currently shown
         */
        void onMembersSelected(List<BoardUserGroup> users);

        /**
         * Called from the reassign-actions row action and from onMemberPrimaryActionSelected.
         */
        void onMemberPrimaryAction(BoardUserGroup user);

        /**
         * Called from the view-members row action.
         */
        void onMemberSecondaryAction(BoardUserGroup user);

        /**
         * Called from the resend-invitation row action.
         */
        void onMemberAction(BoardUserGroup user);

        /** Called when the action is restricted. */
        void onRestricted();

        /** Called when the more members or more guests button is clicked. */
        void onMoreMembersClick(UserBinder binder, List<BoardUserGroup> members, boolean guests);

        /**
         * Called from requestReload when the presenter asks for a reload.
         */
        void onReload();

        /** Called when the email option is clicked. */
        void onEmailSelected(String email);
    }

    @Override
    public void onOptionsUpdated() {
        // Re-runs the activate-button check against binderObject after the presenter updates the
        // options.
        if (binderObject != null) {
            updateActivateButton(binderObject);
        }
    }

    @Override
    public void showOwnerDelegateNotice() {
        // A plain notice with one OK button and no action behind it.
        new AlertDialogBuilder(requireContext())
                .setMessage(R.string.owner_delegate_notice)
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
