/*
 * Runs after the meet capability check for an invite by org and unique IDs. On success it adds the
 * number of invitees to the roster members whose status is JOINED, and it rejects the request with
 * code 4 when that total is above a positive limit. Otherwise it asks MeetManager to invite the
 * IDs under a single org. InviteOrgCallback then reports the result through this object's
 * apiCallback.
 */
package com.belrazo.sdk.meet.impl;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.ContactName;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MeetUtils;
import com.belrazo.meetsdk.MeetRosterItem;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InviteByOrgCallback implements ResultCallback<Void> {

    /**
     * The invitees' unique IDs, counted against the limit and sent as one org's list.
     */
    final List uniqueIds;
    final MeetManager meetManager;
    final ApiCallback apiCallback;
    final String orgId;

    InviteByOrgCallback(MeetSessionImpl session, List uniqueIds, MeetManager meetManager, ApiCallback apiCallback, String orgId) {
        this.uniqueIds = uniqueIds;
        this.meetManager = meetManager;
        this.apiCallback = apiCallback;
        this.orgId = orgId;
    }

    @Override
    public void onCompleted(Void unused) {
        long maxInvitation = MeetUtils.getMaxMeetMembers();
        int invitedCount = this.uniqueIds.size();
        for (MeetRosterItem item : this.meetManager.getRosters()) {
            if (item != null && item instanceof ContactName) {
                final ContactName roster = (ContactName) item;
                if (roster.getStatus() == ContactName.Status.JOINED) {
                    invitedCount ++;
                }
            }
        }

        // A limit of zero or less turns the check off. Example: with a limit of 10, 3 joined
        // members and 8 invitees, the total is 11, which is above 10, so error 4 is reported and
        // no invite is sent.
        if (maxInvitation > 0 && invitedCount > maxInvitation) {
            Log.e(MeetSessionImpl.TAG, "inviteParticipants: number of meet members exceeded.");
            if (this.apiCallback != null) {
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(4);
                this.apiCallback.onError(4, errorMsg);
            }
            return;

        }

        Map<String, List<String>> invitees = new HashMap<String, List<String>>();
        // Every ID goes under one key: the given org, or the current user's roster org when orgId
        // is null or empty.
        invitees.put(TextUtils.isEmpty(this.orgId)?meetManager.getMyRoster().getOrgId():orgId,this.uniqueIds);
        MeetManager.getInstance().invite(null, null, null, null, null, invitees, "", new InviteOrgCallback(this));

    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(MeetSessionImpl.TAG, "inviteParticipants: onError() called with: errorCode = {}, message = {}", errorCode, message);
        if (this.apiCallback != null) {
            // A failed capability check is mapped to an SDK code and message before it reaches the
            // caller, and nothing is invited.
            int ret = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
            String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(ret);
            this.apiCallback.onError(ret, errorMsg);
        }

    }
}
