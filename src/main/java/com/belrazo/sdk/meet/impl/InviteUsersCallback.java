/*
 * Runs after the meet capability check when inviting a list of User objects. It applies the same
 * member limit as the org-based path. It then splits the users by org id and passes both groups to
 * MeetManager in a single invite call. InviteResultCallback reports that call's result through
 * this object's apiCallback. A failed capability check is mapped to an SDK error, and nothing is
 * sent.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.ContactName;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MeetUtils;
import com.belrazo.meetsdk.MeetRosterItem;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import external.common.util.text.strings.OrgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InviteUsersCallback implements ResultCallback<Void> {

    /**
     * A raw list that is read as User objects below. Its size counts toward the member limit.
     */
    final List users;
    final MeetManager meetManager;
    final ApiCallback apiCallback;

    InviteUsersCallback(MeetSessionImpl session, List users, MeetManager meetManager, ApiCallback apiCallback) {
        this.users = users;
        this.meetManager = meetManager;
        this.apiCallback = apiCallback;
    }

    @Override
    public void onCompleted(Void unused) {
        long maxInvitation = MeetUtils.getMaxMeetMembers();
        // The count starts at the number of users to invite and adds one for each roster entry
        // that is a ContactName with JOINED status. Example: 4 users and 7 joined members give 11.
        int invitedCount = this.users.size();
        for (MeetRosterItem item : this.meetManager.getRosters()) {
            if (item != null && item instanceof ContactName) {
                final ContactName roster = (ContactName) item;
                if (roster.getStatus() == ContactName.Status.JOINED) {
                    invitedCount ++;
                }
            }
        }

        // A limit of zero or less skips the check. When the count is over the limit, error 4 goes
        // to the caller and the invite is not sent.
        if (maxInvitation > 0 && invitedCount > maxInvitation) {
            Log.e(MeetSessionImpl.TAG, "inviteParticipants: number of meet members exceeded.");
            if (this.apiCallback != null) {
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(4);
                this.apiCallback.onError(4, errorMsg);
            }
            return;
        }


        final Map<String, List<String>> orgUser = new HashMap<String, List<String>>();
        final List<String> localUser = new ArrayList<String>();
        // The raw list is cast, so it must hold only User objects. Example: A and B in org1 and C
        // with no org give orgUser {org1: [A, B]} and localUser [C].
        for (User user: (List<User>)this.users) {
            // An org id becomes a key only in the last branch, which ids that OrgUtils.isEmpty
            // reports empty never reach. Users without an org therefore always land in localUser.
            if (orgUser.keySet().contains(user.getOrgId())) {
                orgUser.get(user.getOrgId()).add(user.getUniqueId());
            } else if (OrgUtils.isEmpty(user.getOrgId())){
                localUser.add(user.getUniqueId());
            } else {
                List<String> uniqueIds = new ArrayList<String>();
                uniqueIds.add(user.getUniqueId());
                orgUser.put(user.getOrgId(), uniqueIds);
            }
         }

        // Users without an org go in the user list and the rest go in the per-org map. The other
        // arguments are passed as null or an empty string.
        MeetManager.getInstance().invite(null, null, null, null, localUser, orgUser, "", new InviteResultCallback(this));

    }

    @Override
    public void onError(int errorCode, String message) {
        // A failed capability check is logged, then mapped to an SDK code and message for the
        // caller.
        Log.e(MeetSessionImpl.TAG, "inviteParticipants: onError() called with: errorCode = {}, message = {}", errorCode, message);
        if (this.apiCallback != null) {
            int ret = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
            String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(ret);
            this.apiCallback.onError(ret, errorMsg);
        }

    }
}
