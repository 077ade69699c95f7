/*
 * Waits for a meeting's binder to finish syncing and then starts the meeting. When onUpToDate
 * fires, a call-type config (audio or UC) receives the binder's name and id. That config is
 * started only after updateUserSettings succeeds, through StartMeetCallback. Any other meeting is
 * started at once from a fresh config. Load failures and errors disconnect the binder service and
 * pass the code and message to the start callback, while the remaining events are only forwarded
 * to BinderCallbackLogs along with this listener.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.util.Log;

import app.binder.BinderCallbackLogs;
import app.binder.BinderService;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import meet.session.SessionApi;

import java.util.HashMap;
import java.util.List;

/**
 * Listener that starts the scheduled meet once its binder is up to date.
 */
class ScheduledMeetListener implements BinderService.BinderEventListener {
    /**
     * These fields are package-visible finals so that StartMeetCallback can reach the manager, the
     * config, the binder service and the start callback.
     */
    final BinderService binderService;
    final SessionApi.SessionConfig sessionConfig;
    final UserBinder userBinder;
    final boolean isRestart;
    final LiveMeetManager.StartCallback startCallback;
    final LiveMeetManager meetManager;

    ScheduledMeetListener(LiveMeetManager meetManager, BinderService binderService, SessionApi.SessionConfig sessionConfig, UserBinder userBinder, boolean isRestart, LiveMeetManager.StartCallback startCallback) {
        this.meetManager = meetManager;
        this.binderService = binderService;
        this.sessionConfig = sessionConfig;
        this.userBinder = userBinder;
        this.isRestart = isRestart;
        this.startCallback = startCallback;
    }

    @Override
    public void onItemsAdded(List list) {
        BinderCallbackLogs.onBinderMembersDeleted(this, list);
    }

    @Override
    public void onSyncStarted() {
        BinderCallbackLogs.onBinderUpdated(this);
    }

    @Override
    public void onItemUpdated(BinderService.ItemState itemState) {
        BinderCallbackLogs.onUserEnterBinder(this, itemState);
    }

    @Override
    public void onItemsRemoved(List list) {
        BinderCallbackLogs.onBinderMembersUpdated(this, list);
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
        // Disconnects first and then reports; each step is skipped when its object is null.
        if (binderService != null) {
            binderService.disconnect();
        }
        if (startCallback != null) {
            startCallback.onError(errorCode, errorMsg);
        }
    }

    @Override
    public void onBinderLoaded() {
        BinderCallbackLogs.onBinderSessionsUpdated(this);
    }


    @Override
    public void onBinderUpdated() {
        BinderCallbackLogs.onBinderThumbnailUpdated(this);
    }

    @Override
    public void onBinderDeleted() {
        BinderCallbackLogs.onBinderDeleted(this);
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
        BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, errorMsg);
        // After being forwarded, load failures take the same disconnect-and-report path as
        // onError2.
        onError2(errorCode, errorMsg);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogs.onBinderUpToDate(this);
    }

    @Override
    public void onMemberTyping(BoardUserGroup typing, long timestamp) {
        BinderCallbackLogs.onBinderMemberTyping(this, typing, timestamp);
    }

    @Override
    public void onMembersCreated(List members) {
        BinderCallbackLogs.onBinderMembersCreated(this, members);
    }

    @Override
    public void onUpToDate(boolean firstTime) {

        // The check below sends a null config, or one that is neither an audio call nor a UC call,
        // to the plain start branch.
        Log.i("LiveMeetManager", "startScheduledMeet(), auto record enabled? " + binderService.isSyncing());

        // check the meet type, if it is a call, set session config.
        if (sessionConfig != null && (sessionConfig.isAudioCall || sessionConfig.isUCCall)) {
            Log.i("LiveMeetManager", "startScheduledMeet: start audio call");

            // The field config is filled in place. StartMeetCallback later starts the meeting with
            // this same object, so these writes must happen before updateUserSettings is called.
            sessionConfig.topic = userBinder.getDisplayName();
            sessionConfig.meetBinderId = userBinder.getBoardId();
            sessionConfig.autoRecordEnabled = binderService.isSyncing();
            sessionConfig.isRestart = isRestart;

            HashMap<String, String> properties = new HashMap<>();
            // The flag value is sent as the string "true".
            properties.put("API_MXCallFlag", String.valueOf(true));
            // The binder service stays connected here; StartMeetCallback disconnects it once the
            // settings update returns.
            binderService.updateUserSettings(properties, new StartMeetCallback(this));

        } else {
            // This local config shadows the field, so only the topic, binder id, auto-record and
            // restart values are set, and nothing else from the field config carries over.
            SessionApi.SessionConfig sessionConfig = new SessionApi.SessionConfig();
            sessionConfig.topic = userBinder.getDisplayName();
            sessionConfig.meetBinderId = userBinder.getBoardId();
            sessionConfig.autoRecordEnabled = binderService.isSyncing();
            sessionConfig.isRestart = isRestart;
            meetManager.startMeetWithConfig(sessionConfig, null, startCallback);
            // The service is disconnected right after the start request is made, without waiting
            // for its outcome.
            binderService.disconnect();
        }
    }

    @Override
    public void onUpToDateFailed(int error, String errorMsg) {
        Log.e("LiveMeetManager", "startScheduledMeet(), meet binder load failed, error code is "
                + error + ", error message is " + errorMsg);

        // Takes the same disconnect-and-report steps as onError2, after logging its own line.
        if (binderService != null) {
            binderService.disconnect();
        }
        if (startCallback != null) {
            startCallback.onError(error, errorMsg);
        }
    }

    @Override
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    @Override
    public void onPermissionChanged(int perm) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, perm);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }
}
