/*
 * Lets a user pick users, teams, typed email addresses and typed phone numbers for an invitation,
 * on top of the shared contact list it extends. Picks are kept in four local lists, and
 * onSelectionChanged mirrors each change into an InviteViewModel scoped to the activity, whose
 * count drives the limit checks. onCreate must run first: it reads the invite type, the
 * already-invited members and role holders, and the filter flags from the arguments, seeds the
 * view model, and builds the excluded ids that onListUpdated uses to drop rows. onBeforeToggle can
 * veto a toggle before it happens. Each change is reported to the optional listener as a
 * ContactInfo, and getSelectedContacts gathers every pick.
 */
package app.invite;

import app.core2.ApplicationDelegate;

import app.common.InviteViewModel;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import contacts.ContactsFragment;
import contacts.PeopleItem;

import app.model.User;
import app.model.UserTeam;
import app.model.BizGroupMember;
import app.model.EntityBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.binder.ResultCallback2;
import app.binder.SessionManager;

import app.image.VideoLimit;
import app.image.ErrorHandler;
import app.image.ViewModelFactory;
import app.image.InputValidator;

import app.feed.model.ContactInfo;

import app.collab.MepCoreManager;

import dialog.AlertDialogBuilder;

import parcel.ParcelHelper;

public class InviteContactsFragment extends ContactsFragment implements ContactListContract {

    /**
     * Used as the tag for every Log call in this class.
     */
    public static final String TAG = "b";
    /**
     * Optional; every use is null-checked. It is told of each change through onContactChanged, and
     * it can veto a row through canSelect and client invites through canInviteClient.
     */
    private ContactListContract.OnContactClickListener listener;
    /**
     * The four selected lists are this fragment's own record of picks; getSelectedContacts builds
     * its result from them in the order users, teams, emails, phones.
     */
    private List<User> selectedUsers = new ArrayList<>();
    private List<UserTeam> selectedTeams = new ArrayList<>();
    private List<GoogleContact> selectedGoogleContacts = new ArrayList<>();
    private List<LocalContact> selectedLocalContacts = new ArrayList<>();
    /**
     * Stays null unless onCreate finds extra_invited_members or extra_invited_teams. It holds the
     * unwrapped parcel objects, and its size counts toward the limits for invite types 24, 29 and
     * 32.
     */
    private List<Object> invitedMembers = null;
    /**
     * Already-invited emails and phone numbers; the add methods reject duplicates of them, and
     * checkTotalLimit counts them.
     */
    private List<GoogleContact> invitedEmails = null;
    private List<LocalContact> invitedPhoneNums = null;
    /**
     * Filled at the end of onCreate from invitedMembers; onListUpdated drops any row whose user id
     * or group id is in these lists.
     */
    private List<String> excludedUserIds = new ArrayList<>();
    private List<String> excludedTeamIds = new ArrayList<>();
    /**
     * Obtained with requireActivity(), so other fragments in the same activity get the same
     * instance and the same selection count.
     */
    private InviteViewModel inviteViewModel;
    /**
     * Read from session_users_limitation_enabled; when false, shouldCheckLimit returns false and
     * every limit check and view-model update is skipped.
     */
    private boolean sessionUsersLimited = true;
    /**
     * Existing viewers or assignees that canSelect checks against for invite types 25 and 26.
     */
    private List<EntityVO> invitedRoleVOs = new ArrayList<>();
    private boolean excludeNoEmail = false;

    // invite type passed in the arguments, decides which limits apply
    int inviteType = 0;

    /**
     * Sets no invite_type, so inviteType stays 0 in onCreate and the default limit rules apply.
     */
    public static Fragment newInstance(int choiceMode, int contactType, boolean isFromDirectConversation) {
        Fragment fragment = new InviteContactsFragment();
        Bundle args = new Bundle();
        args.putInt("choiceMode", choiceMode);
        args.putInt("contact_type", contactType);
        args.putBoolean("is_from_direct_conversation", isFromDirectConversation);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reuses the caller's bundle, so extra keys such as invite_type or extra_invited_members reach
     * onCreate. choiceMode and contact_type overwrite any values already in it, and the bundle
     * itself is changed in place.
     */
    public static Fragment newInstanceWithArgs(Bundle args, int choiceMode, int contactType) {
        if (args == null) {
            args = new Bundle();
        }

        Fragment fragment = new InviteContactsFragment();
        args.putInt("choiceMode", choiceMode);
        args.putInt("contact_type", contactType);
        fragment.setArguments(args);
        return fragment;
    }


    private void refreshSelection(PeopleItem item) {
        updateSelection(item);
    }

    /**
     * Type 7 delegates to VideoLimit with the count minus one and shows nothing here. Special
     * types compare with the board maximum, where 0 means no cap: with a maximum of 50, a count of
     * 51 shows the dialog and returns true, while 50 returns false. Any other type returns false.
     */
    private boolean exceedsUserLimit(int selectedItemsCount) {
        Log.d(TAG, "checkUsersNumExceedMaximum(), usersNum={}", selectedItemsCount);
        if (isInviteTypeSeven()) {
            if (VideoLimit.isNewUserLimitExceeded(true, selectedItemsCount - 1)) {
                return true;
            }
            return false;
        }


        if (isSpecialInviteType()) {
            long boardUsersMax = ErrorHandler.getBoardUsersMax();
            Log.v(TAG, "boardUsersMax={}", boardUsersMax);
            if ((boardUsersMax != 0) && selectedItemsCount > boardUsersMax) {
                //show tips
                ErrorHandler.showMemberLimitDialog(getContext(), selectedItemsCount, boardUsersMax, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * The argument switch wins over the type. Otherwise only the listed types are checked, so for
     * a type such as 21 or 28 the view model is neither seeded nor updated.
     */
    private boolean shouldCheckLimit() {
        if (!sessionUsersLimited) {
            return false;
        }
        // invite types whose selections count against the users limit
        return inviteType == 0 || inviteType == 7
                || inviteType == 22
                || inviteType == 23
                || inviteType == 5
                || inviteType == 1
                || inviteType == 27
                || inviteType == 29
                || inviteType == 32
                || inviteType == 24
                || inviteType == 26
                || inviteType == 30
                || inviteType == 25
                || inviteType == 31;
    }

    /**
     * Expects the item's selected flag to be toggled already by the caller, and mirrors it into
     * the lists. Adding does no duplicate check. Removal first tries equals, then falls back to
     * matching both objectId and id, which covers a different instance of the same entity, and
     * removes every match. Entities other than User and UserTeam are ignored. A null adapter or
     * item does nothing, not even a redraw.
     */
    private void updateSelection(PeopleItem item) {
        if (adapter == null || item == null) {
            return;
        }
        boolean selected = item.isSelected();
        EntityBase entity = (EntityBase) item.getItem();
        if (selected) {
            if (entity instanceof User) {
                selectedUsers.add((User) entity);
            } else if (entity instanceof UserTeam) {
                selectedTeams.add((UserTeam) entity);
            }
        } else {
            if (entity instanceof User) {
                boolean removed = selectedUsers.remove(entity);
                if (!removed) {
                    Iterator<User> iterator = selectedUsers.iterator();
                    while (iterator.hasNext()) {
                        User u = iterator.next();
                        if (TextUtils.equals(u.getObjectId(), entity.getObjectId()) &&
                                TextUtils.equals(u.getId(), entity.getId())) {
                            iterator.remove();
                        }
                    }
                }
            } else if (entity instanceof UserTeam) {
                boolean removed = selectedTeams.remove(entity);
                if (!removed) {
                    Iterator<UserTeam> iterator = selectedTeams.iterator();
                    while (iterator.hasNext()) {
                        UserTeam t = iterator.next();
                        if (TextUtils.equals(t.getObjectId(), entity.getObjectId()) &&
                                TextUtils.equals(t.getId(), entity.getId())) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
        // Redraws so the rows reflect the changed lists.
        adapter.notifyDataSetChanged();
    }

    /**
     * The message ends with the counts, e.g. "(10/10)" when 10 of 10 are used.
     */
    private void showInviteLimitDialog(int invitedSize, int inviteLimitSize) {
        new AlertDialogBuilder(requireContext())
                .title(R.string.Unable_to_invite)
                .message(String.format(Locale.getDefault(), "%s (%d/%d)",
                        ApplicationDelegate.getString2(R.string.Already_invited_maximum_number_of_people_for_a_meeting),
                        invitedSize, inviteLimitSize))
                .setNegativeButton(R.string.Dismiss, null)
                .showDialog();
    }

    /**
     * The same literal 40 fills both format arguments, here and in the manager dialog below.
     */
    private void showGroupMemberLimitDialog() {
        new AlertDialogBuilder(requireContext())
                .title(R.string.Unable_to_select)
                .message(getString(R.string.group_member_maximum_message,
                        40,
                        40))
                .setNegativeButton(R.string.Dismiss, null)
                .showDialog();
    }

    private void showManagerLimitDialog() {
        new AlertDialogBuilder(requireContext())
                .title(R.string.Unable_to_select)
                .message(getString(R.string.group_managers_maximum_message,
                        40,
                        40))
                .setNegativeButton(R.string.Dismiss, null)
                .showDialog();
    }

    /**
     * Filters the list in place through its iterator before it is shown. Checks run in order:
     * social relation, missing email, pending status, excluded ids. The current selection's ids
     * are collected first so that rows keep their checked state when the list is rebuilt.
     */
    @Override
    public void onListUpdated(List<PeopleItem> items) {
        List<String> userIds = new ArrayList<>();
        for (User user : selectedUsers) {
            userIds.add(user.getUserId());
        }
        List<String> groupIds = new ArrayList<>();
        for (UserTeam userTeam : selectedTeams) {
            groupIds.add(userTeam.getGroupId());
        }
        for (Iterator<PeopleItem> iterator = items.iterator(); iterator.hasNext(); ) {
            PeopleItem item = iterator.next();
            EntityBase entity = (EntityBase) item.getItem();
            if (entity instanceof User) {
                User user = (User) entity;
                String email = user.getEmail();
                // When opened from social, any user without a chat relation is dropped.
                if (isOpenFromSocial() && MepCoreManager.getInstance().getChatManager().findRelation(user.getUserId()) == null) {
                    iterator.remove();
                    continue;
                }
                if (excludeNoEmail && TextUtils.isEmpty(email)) {
                    iterator.remove();
                    continue;
                }
                // With excludePending ("contact_exclude_pending"), business-group members are kept only
                // in status 40; other users pass through.
                if (excludePending) {
                    if (user instanceof BizGroupMember) {
                        BizGroupMember member = (BizGroupMember) user;
                        if (member.getStatus() != 40) {
                            iterator.remove();
                            continue;
                        }
                    }
                }
                // Excluded rows are marked selected and disabled and then removed, so
                // already-invited users never appear; the selection checks below run on them but
                // no longer affect the shown list.
                String userId = user.getUserId();
                if (excludedUserIds.contains(userId)) {
                    item.setSelected(true);
                    item.setEnabled(false);
                    iterator.remove();
                }
                if (userIds.contains(userId)) {
                    item.setSelected(true);
                }
                // Users with a social login stay visible but disabled, and onItemClick ignores
                // disabled rows.
                if (user.hasSocialLogin()) {
                    item.setEnabled(false);
                }
            } else if (entity instanceof UserTeam) {
                UserTeam userTeam = (UserTeam) entity;
                String groupId = userTeam.getGroupId();
                // Teams follow the same exclude-then-restore steps as users, keyed by group id.
                if (excludedTeamIds.contains(groupId)) {
                    item.setSelected(true);
                    item.setEnabled(false);
                    iterator.remove();
                }
                if (groupIds.contains(groupId)) {
                    item.setSelected(true);
                }
            }
        }
    }

    /**
     * Picks which empty view to show. A search with no hits shows noDataView for type 7 and the
     * "no matches" title for other types. Outside search, type 28 gets a blank title, and the
     * others choose between "no contacts yet" and "already added" by whether anything was invited.
     * The listener is told separately, using adapter.isListEmpty rather than the item count.
     */
    @Override
    protected void updateEmptyState() {
        if (adapter != null && adapter.getItemCount() == 0) {
            if (searchMode) {
                if (isInviteTypeSeven()) {
                    searchEmptyLayout.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    searchEmptyLayout.setVisibility(View.VISIBLE);
                    emptyTitle.setText(getString(R.string.No_Matches_Found));
                    noDataView.setVisibility(View.GONE);
                }
            } else {
                searchEmptyLayout.setVisibility(View.VISIBLE);
                if (inviteType == 28) {
                    emptyTitle.setText("");
                } else if (invitedMembers == null || invitedMembers.isEmpty()) {
                    emptyTitle.setText(getString(R.string.You_dont_have_any_contacts_yet_));
                } else {
                    emptyTitle.setText(getString(R.string.You_ve_already_add_of_your_contacts));
                }
                noDataView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            searchEmptyLayout.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (adapter != null && adapter.isListEmpty()) {
            if (listener != null) {
                listener.onListEmptyChanged(true);
            }
        } else {
            if (listener != null) {
                listener.onListEmptyChanged(false);
            }
        }
    }

    /**
     * Returns -1 when there are no arguments or no choiceMode; showItem acts only on modes 1 and
     * 0.
     */
    @Override
    public int getAdapterMode() {
        if (getArguments() == null) {
            return -1;
        }
        return getArguments().getInt("choiceMode", -1);
    }

    /**
     * An invalid address is silently ignored. A duplicate of an invited or selected address,
     * compared with sameAddress, makes the listener receive null and adds nothing. A new address
     * is stored as a GoogleContact, reported, and then counted in the view model through
     * onSelectionChanged, which receives the ContactInfo wrapper rather than the contact.
     */
    public void addEmailContact(String email) {
        if (!InputValidator.isValidEmail(email)) {
            return;
        }
        if (invitedEmails != null) {
            for (GoogleContact contact : invitedEmails) {
                if (InputValidator.sameAddress(contact.getEmail(), email)) {
                    // ignore!
                    if (listener != null) {
                        listener.onContactChanged(null);
                    }
                    return;
                }
            }
        }
        for (GoogleContact contact : selectedGoogleContacts) {
            if (InputValidator.sameAddress(contact.getEmail(), email)) {
                // ignore!
                if (listener != null) {
                    listener.onContactChanged(null);
                }
                return;
            }
        }

        GoogleContact contact = new GoogleContact();
        contact.setEmail(email);

        ContactInfo<GoogleContact> item = ContactInfo.createFromGoogleContact(contact);
        item.setSelected(true);
        selectedGoogleContacts.add(contact);
        if (listener != null) {
            listener.onContactChanged(item);
        }
        onSelectionChanged(item, true);
    }

    /**
     * Toggles the footer progress row of the adapter, if one exists.
     */
    public void setSwipeEnabled(boolean enabled) {
        if (adapter != null) {
            adapter.setShowFooterProgress(enabled);
        }
    }

    /**
     * The listener's veto is checked first. For types 25 and 26, a user matching an existing role
     * holder by user id, or a team matching by group id, gets an "Unable to assign" dialog and is
     * refused. The text depends on the type and, for teams, on whether it is a client team.
     */
    @Override
    public boolean canSelect(PeopleItem item) {
        if (listener != null && !listener.canSelect(item)) {
            return false;
        }
        if (inviteType == 25
                || inviteType == 26) {
            for (EntityVO roleVO : invitedRoleVOs) {
                // Reset on each role so a match always builds its own message.
                String contactListTips = "";
                EntityBase entity = (EntityBase) item.getItem();
                if (roleVO instanceof UserObjectVO && entity instanceof User) {
                    if (TextUtils.equals(((UserObjectVO) roleVO).toUserObject().getUserId(), ((User) entity).getUserId())) {
                        if (inviteType == 25) {
                            contactListTips = getString(R.string.You_ve_already_added_this_user_as_a_viewer);
                        } else if (inviteType == 26) {
                            contactListTips = getString(R.string.You_ve_already_added_this_user_as_a_assignee);
                        }
                        new AlertDialogBuilder(this.requireContext())
                                .title(R.string.Unable_to_assign)
                                .message(contactListTips)
                                .setNegativeButton(R.string.Dismiss, null)
                                .showDialog();
                        return false;
                    }
                }
                if (roleVO instanceof UserTeamVO && entity instanceof UserTeam) {
                    String vID = ((UserTeamVO) roleVO).toUserTeam().getGroupId();
                    if (TextUtils.equals(vID, ((UserTeam) entity).getGroupId())) {
                        boolean isClientTeam = ((UserTeam) entity).isClientTeam();
                        if (inviteType == 25
                                || inviteType == 31) {
                            if (isClientTeam) {
                                contactListTips = getString(R.string.You_ve_already_added_this_client_group_as_a_viewer);
                            } else {
                                contactListTips = getString(R.string.You_ve_already_added_this_team_as_a_viewer);
                            }
                        } else if (inviteType == 26
                                || inviteType == 30) {
                            if (isClientTeam) {
                                contactListTips = getString(R.string.You_ve_already_added_this_client_group_as_a_assignee);
                            } else {
                                contactListTips = getString(R.string.You_ve_already_added_this_team_as_a_assignee);
                            }
                        }
                        new AlertDialogBuilder(this.requireContext())
                                .title(R.string.Unable_to_assign)
                                .message(contactListTips)
                                .setNegativeButton(R.string.Dismiss, null)
                                .showDialog();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * With no listener, client invites are always allowed.
     */
    @Override
    public void onInviteClientClick() {
        if (listener == null || listener.canInviteClient()) {
            super.onInviteClientClick();
        }
    }

    /**
     * Returning true blocks the toggle. An empty team is always allowed. Types 29 and 32 cap
     * invited members plus selected users at 40: with 35 invited and 5 selected, the sum is 40 and
     * the next toggle is blocked with a dialog. Type 24 uses checkTotalLimit, type 7 uses
     * VideoLimit with the count minus one, and the remaining types use the default board check.
     */
    @Override
    public boolean onBeforeToggle(Object item, boolean selected) {
        if (!shouldCheckLimit()) {
            return false;
        }

        // Teams without members skip the limit check
        if (item instanceof PeopleItem) {
            PeopleItem peopleItem = (PeopleItem) item;
            if (peopleItem.getItem() instanceof UserTeam) {
                UserTeam userTeam = (UserTeam) peopleItem.getItem();
                if (userTeam.getMembersCount() == 0) {
                    return false;
                }
            }
        }
        // The count comes from the view model, so it only reflects picks that onSelectionChanged
        // has mirrored.
        final int selectedItemsCount = this.inviteViewModel.getSelectedCount();
        if (isInviteTypeSeven()) {
            if (VideoLimit.isNewUserLimitReached(true, selectedItemsCount - 1)) {
                return true;
            }
            return false;
        }

        if (inviteType == 29) {
            int invitedSize = invitedMembers != null ? invitedMembers.size() : 0;
            if (invitedSize + selectedUsers.size() >= 40) {
                showGroupMemberLimitDialog();
                return true;
            }
            return false;
        }

        if (inviteType == 32) {
            int invitedSize = invitedMembers != null ? invitedMembers.size() : 0;
            if (invitedSize + selectedUsers.size() >= 40) {
                showManagerLimitDialog();
                return true;
            }
            return false;
        }

        // check the total limit
        if (inviteType == 24) {
            return checkTotalLimit();
        }

        return ErrorHandler.checkBoardUsersLimitDefault(getContext(), selectedItemsCount);
    }

    @Override
    public void setOnContactClickListener(ContactListContract.OnContactClickListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a fresh list on each call; the lists are never null here, and the checks only skip
     * empty ones.
     */
    @Override
    public List<ContactInfo> getSelectedContacts() {
        List<ContactInfo> result = new ArrayList<>();
        if (selectedUsers != null && !selectedUsers.isEmpty()) {
            for (User user : selectedUsers) {
                result.add(ContactInfo.createFromUserObject(user));
            }
        }
        if (selectedTeams != null && !selectedTeams.isEmpty()) {
            for (UserTeam team : selectedTeams) {
                result.add(ContactInfo.createFromUserTeam(team));
            }
        }
        if (selectedGoogleContacts != null && !selectedGoogleContacts.isEmpty()) {
            for (GoogleContact contact : selectedGoogleContacts) {
                result.add(ContactInfo.createFromGoogleContact(contact));
            }
        }
        if (selectedLocalContacts != null && !selectedLocalContacts.isEmpty()) {
            for (LocalContact contact : selectedLocalContacts) {
                result.add(ContactInfo.createFromLocalContact(contact));
            }
        }
        return result;
    }

    /**
     * Hides the filter container whatever value is passed.
     */
    @Override
    protected void setFilterVisibleInternal(boolean visible) {
        if (filterContainer != null) {
            filterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a contact from the selection. Users and teams are first removed by equals, then by
     * matching getUserId2 against the user id or group id, removing only the first match. Matching
     * rows are then unchecked: contact items for users and pending items for teams. Emails and
     * phones are removed by equals only, with no redraw. Last, the ContactInfo is removed from the
     * view-model count.
     */
    @Override
    public void onContactRemoved(ContactInfo contact) {
        final Object item = contact.getItem();
        if (item instanceof User) {
            if (selectedUsers != null) {
                if (!selectedUsers.remove(item)) {
                    Iterator<User> iterator = selectedUsers.iterator();
                    while (iterator.hasNext()) {
                        User u = iterator.next();
                        if (u == item || TextUtils.equals(contact.getUserId2(), u.getUserId())) {
                            iterator.remove();
                            break;
                        }
                    }
                }

                if (adapter != null) {
                    for (PeopleItem p : adapter.getContactItems()) {
                        EntityBase entity = (EntityBase) p.getItem();
                        if (entity == item ||
                                (entity instanceof User && TextUtils.equals(((User) entity).getUserId(), ((User) item).getUserId()))) {
                            p.setSelected(false);
                        }
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (item instanceof UserTeam) {
            if (selectedTeams != null) {
                if (!selectedTeams.remove(item)) {
                    Iterator<UserTeam> iterator = selectedTeams.iterator();
                    while (iterator.hasNext()) {
                        UserTeam t = iterator.next();
                        if (t == item || TextUtils.equals(contact.getUserId2(), t.getGroupId())) {
                            iterator.remove();
                            break;
                        }
                    }
                }

                if (adapter != null) {
                    for (PeopleItem p : adapter.getPendingItems()) {
                        EntityBase entity = (EntityBase) p.getItem();
                        if (entity == item ||
                                (entity instanceof UserTeam && TextUtils.equals(((UserTeam) entity).getGroupId(), ((UserTeam) item).getGroupId()))) {
                            p.setSelected(false);
                        }
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (item instanceof GoogleContact) {
            selectedGoogleContacts.remove(item);
        } else if (item instanceof LocalContact) {
            selectedLocalContacts.remove(item);
        }
        onSelectionChanged(contact, false);
    }


    /**
     * Adds up invited members, emails and phone numbers plus the view-model count. The limit is
     * 10, lowered to the session maximum when that is nonzero. Example: 3 members, 2 emails and 5
     * selected give 10; with a session maximum of 0 the limit is 10, so 10 >= 10 shows "(10/10)"
     * and returns true. With a session maximum of 6 the limit would be 6.
     */
    public boolean checkTotalLimit() {
        int invitedSize = 0;
        if (invitedMembers != null) {
            invitedSize = invitedMembers.size();
        }
        if (invitedEmails != null) {
            invitedSize += invitedEmails.size();
        }
        if (invitedPhoneNums != null) {
            invitedSize += invitedPhoneNums.size();
        }
        if (inviteViewModel != null) {
            invitedSize += inviteViewModel.getSelectedCount();
        }
        long meetingUsersMax = ErrorHandler.getSessionUsersMax();
        int inviteLimitSize;
        if (meetingUsersMax != 0) {
            inviteLimitSize = Math.min(10, (int) ErrorHandler.getSessionUsersMax());
        } else {
            inviteLimitSize = 10;
        }
        if (invitedSize >= inviteLimitSize) {
            // exceeds max
            showInviteLimitDialog(invitedSize, inviteLimitSize);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The invite text is treated as a phone number only when the subtitle shows the phone prompt,
     * and as an email otherwise. The client and internal-user buttons call onBeforeToggle with a
     * null item so that only the count-based limits apply, and return before super when blocked.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.invite_text) {
            String addressPhone = emailText.getText().toString();
            if (TextUtils.equals(subtitleText.getText(), getResources().getString(R.string.Type_phone_number_to_invite))) {
                addPhoneContact(addressPhone);
            } else {
                addEmailContact(addressPhone);
            }
            return;
        } else if (id == R.id.tv_invite_client) {
            if (listener != null && !listener.canInviteClient()) {
                return;
            } else {
                if (onBeforeToggle(null, true)) {
                    return;
                }
            }
        } else if (id == R.id.tv_invite_internal_user) {
            if (onBeforeToggle(null, true)) {
                return;
            }
        }
        super.onClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (SessionManager.getInstance().getPermissions().isBizUserDisabled()) {
            // Clears bit 4 of the supported contact types when business users are disabled;
            // otherwise type 7 sets it.
            supportContactType &= ~4;
        } else if (isInviteTypeSeven()) {
            supportContactType |= 4;
        }

        inviteViewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(InviteViewModel.class);

        if (arguments != null) {
            if (arguments.containsKey("extra_invited_members")) {
                // super.getArguments() returns the same bundle as arguments.
                invitedMembers = (List<Object>) ParcelHelper.unwrap((Parcelable) super.getArguments().getParcelable("extra_invited_members"));
            }
            // Cleared so the role list is built only from this bundle's viewer entries.
            invitedRoleVOs.clear();
            // Viewer
            if (arguments.containsKey("extra_invited_roles_viewers")) {
                List<EntityVO> viewerVOs = (List<EntityVO>) ParcelHelper.unwrap((Parcelable) super.getArguments().getParcelable("extra_invited_roles_viewers"));
                invitedRoleVOs.addAll(viewerVOs);
            }
            if (arguments.containsKey("extra_invited_roles_viewers_teams")) {
                List<EntityVO> viewerVOs = (List<EntityVO>) ParcelHelper.unwrap((Parcelable) super.getArguments().getParcelable("extra_invited_roles_viewers_teams"));
                invitedRoleVOs.addAll(viewerVOs);
            }
            // Teams are appended to invitedMembers; when members were also passed, addAll changes
            // the unwrapped members list itself.
            if (arguments.containsKey("extra_invited_teams")) {
                List<Object> invitedTeams = (List<Object>) ParcelHelper.unwrap((Parcelable) super.getArguments().getParcelable("extra_invited_teams"));
                if (invitedMembers == null) {
                    invitedMembers = invitedTeams;
                } else {
                    invitedMembers.addAll(invitedTeams);
                }
            }
            if (arguments.containsKey("extra_invited_emails")) {
                invitedEmails = (List<GoogleContact>) ParcelHelper.unwrap((Parcelable) super.getArguments().getParcelable("extra_invited_emails"));
            }
            if (arguments.containsKey("extra_invited_phone_nums")) {
                invitedPhoneNums = (List<LocalContact>) ParcelHelper.unwrap((Parcelable) super.getArguments().getParcelable("extra_invited_phone_nums"));
            }
            if (arguments.containsKey("contact_exclude_noemail")) {
                excludeNoEmail = arguments.getBoolean("contact_exclude_noemail", false);
            }

            if (arguments.containsKey("arg_contacts_reserve_client_user_ids")) {
                ArrayList<String> clientIds = arguments.getStringArrayList("arg_contacts_reserve_client_user_ids");
                presenter.setFilterIds(clientIds);
            }

            // Both flags belong to the superclass; bots are excluded unless the argument says
            // otherwise.
            excludePending = arguments.getBoolean("contact_exclude_pending", false);
            excludeBots = getArguments().getBoolean("arg_contacts_exclude_bots", true);

            // inviteType has to be set before shouldCheckLimit and the type 21 and exclusion steps
            // below.
            if (arguments.containsKey("invite_type")) {
                inviteType = arguments.getInt("invite_type", 0);
            }

            if (arguments.containsKey("arg_contains_myself")) {
                boolean needContainsMyself = arguments.getBoolean("arg_contains_myself", false);
                if (presenter != null) {
                    presenter.setIncludeClients(needContainsMyself);
                }
            }

            if (arguments.containsKey("arg_include_disabled_user")) {
                boolean isDisabledUserLoaded = arguments.getBoolean("arg_include_disabled_user", false);
                if (presenter != null) {
                    presenter.setIncludeInactive(isDisabledUserLoaded);
                }
            }

            // Must be read before the shouldCheckLimit call that follows.
            sessionUsersLimited = arguments.getBoolean("session_users_limitation_enabled", true);

            // Seeds the view model with the starting members so the limits count them. VO entries
            // are converted to model objects, email and phone contacts are kept as is, and other
            // objects are dropped. Without initial_members an empty list is set.
            // refreshCount(null) recomputes without a callback.
            if (shouldCheckLimit()) {
                List<Object> compareContactList = new ArrayList<>();
                if (arguments.containsKey("initial_members")) {
                    ArrayList<Parcelable> parcelableList = arguments.getParcelableArrayList("initial_members");
                    for (Parcelable parcelable : parcelableList) {
                        Object object = ParcelHelper.unwrap(parcelable);
                        if (object instanceof BinderMemberVO) {
                            compareContactList.add(((BinderMemberVO) object).toBinderMember());
                        } else if (object instanceof UserObjectVO) {
                            User user = ((UserObjectVO) object).toUserObject();
                            compareContactList.add(user);
                        } else if (object instanceof UserTeamVO) {
                            UserTeam team = ((UserTeamVO) object).toUserTeam();
                            compareContactList.add(team);
                        } else if (object instanceof GoogleContact) {
                            compareContactList.add(object);
                        } else if (object instanceof LocalContact) {
                            compareContactList.add(object);
                        }
                    }
                }
                inviteViewModel.setInitialMembers(compareContactList, null);
                inviteViewModel.refreshCount(null);
            }
        }

        // For type 21, every invited member is removed from invitedMembers. User entries are
        // preselected and, if a listener is already set, reported as selected, so they are
        // selected instead of excluded by the loop below.
        if (inviteType == 21) {
            if (invitedMembers != null && !invitedMembers.isEmpty()) {
                Iterator<Object> it = invitedMembers.iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    if (object instanceof UserObjectVO) {
                        User user = ((UserObjectVO) object).toUserObject();
                        selectedUsers.add(user);
                        if (listener != null) {
                            // already invited!
                            ContactInfo<User> item = ContactInfo.createFromUserObject(user);
                            item.setSelected(true);
                            listener.onContactChanged(item);
                        }
                    }
                    it.remove();
                }
            }
        }

        // A user with member type 1 adds its group id to the team exclusions; any other user adds
        // its user id. Teams add their group id.
        if (invitedMembers != null) {
            for (Object object : invitedMembers) {
                if (object instanceof UserObjectVO) {
                    User user = ((UserObjectVO) object).toUserObject();
                    if (user.getMemberType() == 1) {
                        excludedTeamIds.add(user.getGroupId());
                    } else {
                        excludedUserIds.add(user.getUserId());
                    }
                } else if (object instanceof UserTeamVO) {
                    UserTeam userTeam = ((UserTeamVO) object).toUserTeam();
                    excludedTeamIds.add(userTeam.getGroupId());
                }
            }
        }
    }

    /**
     * Mirrors every selection change into the view model when limits apply. After the asynchronous
     * recount, only a selection calls exceedsUserLimit, which may show a dialog. Errors from the
     * recount are ignored.
     */
    @Override
    public void onSelectionChanged(Object object, boolean selected) {
        Log.d(TAG, "checkUsersNumLimitation(), isAdded={}", selected);
        if (!shouldCheckLimit()) {
            return;
        }
        if (selected) {
            inviteViewModel.addContact(object);
        } else {
            inviteViewModel.removeContact(object);
        }
        inviteViewModel.refreshCount(new ResultCallback2<Map<String, Object>>() {
            @Override
            public void onResult(Map<String, Object> context) {
                if (selected) {
                    int selectedItemSize = inviteViewModel.getSelectedCount();
                    exceedsUserLimit(selectedItemSize);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Unlike email, the number is not validated, duplicates are matched by exact string, and a
     * duplicate is dropped without telling the listener.
     */
    public void addPhoneContact(String phoneNum) {
        if (invitedPhoneNums != null) {
            for (LocalContact contact : invitedPhoneNums) {
                if (TextUtils.equals(contact.getPhoneNum(), phoneNum)) {
                    return;
                }
            }
        }
        for (LocalContact contact : selectedLocalContacts) {
            if (TextUtils.equals(contact.getPhoneNum(), phoneNum)) {
                // ignore!
                return;
            }
        }

        LocalContact contact = new LocalContact();
        contact.setPhoneNum(phoneNum);

        ContactInfo<LocalContact> item = ContactInfo.createFromLocalContact(contact);
        item.setSelected(true);
        selectedLocalContacts.add(contact);
        if (listener != null) {
            listener.onContactChanged(item);
        }
        onSelectionChanged(item, true);
    }

    /**
     * Disabled rows do nothing. Type 28 allows a single pick: both lists are cleared and only the
     * clicked entity is kept, whatever its selected flag. The listener then gets a ContactInfo
     * carrying the row's selected flag, with pinned rows flagged as newly invited.
     */
    @Override
    public void onItemClick(PeopleItem item) {
        if (!item.isEnabled()) {
            return;
        }

        if (inviteType == 28) {
            selectedUsers.clear();
            selectedTeams.clear();
            EntityBase entity = (EntityBase) item.getItem();
            if (entity instanceof User) {
                selectedUsers.add((User) entity);
            } else if (entity instanceof UserTeam) {
                selectedTeams.add((UserTeam) entity);
            }
            adapter.notifyDataSetChanged();
        }

        if (listener != null) {
            ContactInfo contact = ContactInfo.createFromUser((EntityBase) item.getItem());
            contact.setSelected(item.isSelected());
            contact.setNewlyInvited(item.isPinned());
            listener.onContactChanged(contact);
        }
    }

    /**
     * Wraps a user as a pinned row. In mode 1 it is selected, put at the top and recorded through
     * onItemSelected. In mode 0, only flow-invitation types click it and make it the adapter's
     * selected item. In every mode the row is then added to the view-model count.
     */
    @Override
    public void showItem(User user) {
        PeopleItem item = PeopleItem.wrap(user);

        item.setPinned(true);

        boolean isFlowInvitation = inviteType == 25
                || inviteType == 31
                || inviteType == 26
                || inviteType == 30
                || inviteType == 27
                || inviteType == 28;

        Log.d(TAG, "notifyNewInviteContactsAdded: isFlowInvitation={}", isFlowInvitation);
        switch (getAdapterMode()) {
            case 1:
                item.setSelected(true);
                if (adapter != null) {
                    adapter.addItemAtTop(item);
                }
                onItemSelected(item, true);
                break;
            case 0:
                if (isFlowInvitation) {
                    onItemClick(item);
                    if (adapter != null) {
                        adapter.setSelectedItem(item);
                    }
                }
                break;
        }

        onSelectionChanged(item, true);
    }

    /**
     * Updates the local lists and then reports the row; unlike onItemClick, no newly-invited flag
     * is set.
     */
    @Override
    public void onItemSelected(PeopleItem item, boolean selected) {
        refreshSelection(item);
        if (listener != null) {
            ContactInfo contact = ContactInfo.createFromUser((EntityBase) item.getItem());
            contact.setSelected(item.isSelected());
            listener.onContactChanged(contact);
        }
    }
}
