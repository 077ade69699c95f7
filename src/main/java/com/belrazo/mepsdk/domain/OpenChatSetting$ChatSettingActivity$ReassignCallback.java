/*
 * Receives the contact picked to take over a member's actions, checks it against that member's
 * stored field state, then asks a BinderInteractor to transfer the actions and reports back
 * through ReassignResultCallback. Either side of the transfer can be a user or a team: group ids
 * are sent for team sides and user ids for user sides. A refused choice or a failure ends in a
 * dialog. The retry dialog relaunches the picker for the activity's selectedMember, which must
 * still be set when onResult runs.
 */
package com.belrazo.mepsdk.domain;

import android.content.DialogInterface;

import com.belrazo.binder.ui.util.AndroidUtils;

import java.util.Map;

import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserTeam;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;

import app.image.BinderActionUtil;
import app.image.ErrorHandler;
import app.image.FormFieldState;

class OpenChatSetting$ChatSettingActivity$ReassignCallback implements ResultCallback2<User> {

    final OpenChatSetting.ChatSettingActivity activity;

    OpenChatSetting$ChatSettingActivity$ReassignCallback(OpenChatSetting.ChatSettingActivity chatSettingActivity) {
        this.activity = chatSettingActivity;
    }

    /**
     * Positive-button handler of the retry dialog: it relaunches the reassign picker for the
     * member still held by the activity, whichever button index is given.
     */
    private void onReassignConfirmed(DialogInterface w, int which) {
        activity.launchReassign(activity.selectedMember);
    }

    /**
     * isCloseDlg is true when the triggering error code was 3000 and is passed unchanged to the
     * retry dialog.
     */
    final void showReassignDialog(boolean isCloseDlg) {
        AndroidUtils.showRetryDialog(
                activity, isCloseDlg,
                this::onReassignConfirmed,
                null
        );
    }

    @Override
    public void onResult(User user) {
        // A new interactor is built over the activity's board for each picked contact.
        BinderService repo = new BinderInteractor(activity.binderObject);
        BoardUserGroup reviewer = null;
        // A picked group is used as it is; for a plain user the matching board member is looked up
        // by group id, and that lookup may give null.
        if (user instanceof BoardUserGroup) {
            reviewer = (BoardUserGroup) user;
        } else {
            reviewer = activity.binderObject.getMemberByGroupId(user.getGroupId());
        }
        UserTeam team = null;
        if (reviewer != null && reviewer.isOrgType()) {
            team = reviewer.getMembership();
        }
        // External status comes from the team when one was found, otherwise from the user's guest
        // flag.
        boolean isExternalUser = team != null ? team.isExternal() : user.isGuest();
        // The old reviewer is treated as a team when the member being replaced is org type; this
        // chooses which ids are sent below.
        boolean isUserBinder = activity.selectedMember.isOrgType();
        boolean isNewReviewerTeam = team != null;
        Map<String, FormFieldState> roleFieldStateMap = BinderActionUtil.getBinderUserStates(activity.binderObject);
        final FormFieldState originReviewerState = roleFieldStateMap.get(activity.selectedMember.getEffectiveId());
        // If the old reviewer has no stored state, no restriction is checked and the transfer goes
        // ahead.
        if (originReviewerState != null) {
            final boolean isTeamInvalid = !originReviewerState.isValidFor(false);
            final boolean isExternalForbidden = !originReviewerState.isEnabled();
            // Refuse when a team is picked for a slot that fails isValidFor(false), or an external
            // reviewer for a slot that is not enabled. The error dialog gets both flags plus
            // whether the team is external, and no transfer is sent.
            if (((isTeamInvalid && team != null) || (isExternalForbidden && isExternalUser))) {
                AndroidUtils.showReassignErrorDialog(activity, isTeamInvalid, isExternalForbidden, team != null && team.isExternal());
                return;
            }
        }
        // Exactly one id of each pair is non-null. For example, a user member replaced by a team
        // sends (member's userId, null, null, team's groupId).
        repo.transferActions(
                isUserBinder ? null : activity.selectedMember.getUserId(),
                isNewReviewerTeam ? null : user.getUserId(),
                isUserBinder ? activity.selectedMember.getGroupId() : null,
                isNewReviewerTeam ? user.getGroupId() : null,
                new OpenChatSetting$ChatSettingActivity$ReassignCallback$ReassignResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Error 120 gets the max-participants dialog; every other error offers a retry.
        if (errorCode == 120) {
            ErrorHandler.showMaxParticipantsDialog(activity);
        } else {
            showReassignDialog(errorCode == 3000);
        }
    }
}
