/*
 * Reports the result of a user-list invite to the ApiCallback held by the InviteUsersCallback that
 * created it. Success completes with null, and a failure is logged and mapped to an SDK code and
 * message. With no callback set, the result is only logged.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.meetsdk.ErrorInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class InviteResultCallback implements MeetCallback<Void> {

    final InviteUsersCallback inviteCallback;

    InviteResultCallback(InviteUsersCallback inviteCallback) {
        this.inviteCallback = inviteCallback;
    }

    @Override
    public void onCompleted(Void unused) {
        Log.i(MeetSessionImpl.TAG, "inviteParticipants: success");
        ApiCallback callback = this.inviteCallback.apiCallback;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void onFailed(ErrorInfo error) {
        Log.e(MeetSessionImpl.TAG, "inviteParticipants: onFailed() called with: error = {}", error);
        if (this.inviteCallback.apiCallback != null) {
            int ret = ErrorCodeUtils.convertToSDKErrorCode(error);
            // ErrorInfo is converted to an SDK code first, and the message is then looked up from
            // that code.
            String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(ret);
            this.inviteCallback.apiCallback.onError(ret, errorMsg);
        }

    }
}
