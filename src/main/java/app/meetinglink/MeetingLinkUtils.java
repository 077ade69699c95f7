/*
 * Turns a meeting link or meeting binder into the right screen: a direct call, the waiting room,
 * the pre-join page, the meeting info page or a dialog. handleMeetingLink and
 * handleJoinMeetingViaBinder are the entry points; for a linked client they show a spinner,
 * optionally re-read the meeting through queryMeetBinder2, and hand off to doHandleMeetingBinder2,
 * which weighs the user's role against the meeting's privacy, password and waiting-room settings.
 * enterWaitingRoom then asks the server for the user's roster status before queuing, blocking or
 * admitting them. getMeetingUri and getUriFromTask rebuild a meeting link from saved state.
 */
package app.meetinglink;

import com.belrazo.mepsdk.R;
import app.common.MeetUtil;
import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.image.BinderUtil;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.meet4.CallStarter;
import app.task.DeviceHelper;
import app.task.PendingTask;
import app.update.JoinStatus;
import app.update.WaitingRoomAudience;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.binder.BinderService;
import app.binder.Callback;
import app.binder.MyProfileInteractorImpl;
import joinmeeting.JoinMeetingData;

import parcel.ParcelUtils;

import dialog.AlertDialogBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Stateless static helpers; the only state they share is the progress HUD, which showProgress and
 * hideProgress drive through ProgressHudManager.
 */
public class MeetingLinkUtils {

    /**
     * Package-visible alias of hideProgress, so other classes in this package can clear the
     * spinner; the context is not used.
     */
    static void dismissLoading(Context context) {
        hideProgress(context);
    }

    /**
     * Routes the user into the meeting based on invitation, privacy, password and waiting-room settings.
     */
    private static void doHandleMeetingBinder2(Context context, String domain, Uri uri, UserBinder userBinder) {
        // isHost is true only when findHost returns an entry and that entry reports host; a null
        // result counts as not host.
        SessionRoster myRoster = MeetUtil.findHost(userBinder.getBoardBinder().getRosters());
        boolean isHost = myRoster != null && myRoster.isHost();
        boolean isBinderOwner = userBinder.isOwner();
        boolean isParticipant = MeetUtil.isCurrentUserParticipant(userBinder);
        boolean isPrivate = MeetUtil.isJoinRestrictedForMeet(userBinder);
        boolean isPasswordRequired = MeetUtil.isPasswordRequiredForMeet(userBinder);
        boolean isWaitingRoomEnabled = userBinder.isWaitingRoomEnabled();
        int waitingRoomAudience = userBinder.getWaitingRoomAudience();
        Log.d(
            "MeetingLinkUtils",
            "doHandleMeetingBinder(), isHost={}, isBinderOwner={}, invited={}, privateMeeting={}, isWaitingRoomEnabled={}, waitingRoomAudience={}, passwordMeeting={}",
            Boolean.valueOf(isHost),
            Boolean.valueOf(isBinderOwner),
            Boolean.valueOf(isParticipant),
            Boolean.valueOf(isPrivate),
            Boolean.valueOf(isWaitingRoomEnabled),
            Integer.valueOf(waitingRoomAudience),
            Boolean.valueOf(isPasswordRequired));
        // Invited participants skip the privacy and password checks; only the waiting room can
        // hold them, and only when its audience is WAITING_ROOM_AUDIENCE_ALL.
        if (isParticipant) {
            hideProgress(context);
            // With the waiting room on but any other audience value, participants fall to the else
            // branch below and join directly.
            if (isWaitingRoomEnabled && waitingRoomAudience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.getValue()) {
                // Hosts and binder owners bypass the waiting room here and in the non-participant
                // branch.
                if (isHost || isBinderOwner) {
                    new CallStarter(context, userBinder).startOrJoinCall();
                } else {
                    // Other participants must also pass the start-time check, which gets the
                    // meeting's unscheduled state and a true flag.
                    boolean canJoinMeeting = BinderUtil.canStartMeetNow(
                        userBinder, BinderUtil.isUnscheduled(userBinder), true);
                    Log.d("MeetingLinkUtils", "canJoinMeeting={}", Boolean.valueOf(canJoinMeeting));
                    if (canJoinMeeting) {
                        enterWaitingRoom(context, userBinder);
                    } else {
                        // Cannot join yet: re-read the meeting and show its info
                        MEPClientInternal.queryMeeting(userBinder.getMeetSessionKey(), null, false, new Callback<UserBinder>() {
                            @Override
                            public void onResult(UserBinder userBinder) {
                                // This parameter shadows the outer binder, so the info page shows
                                // the freshly read meeting data.
                                MeetInfoActivity.start(context, userBinder, null, domain);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                // Only logs; the spinner was already hidden when the participant
                                // branch began, so the user stays on the current screen.
                                Log.w("MeetingLinkUtils", "re-read meeting onError, errorCode={}, message={}", Integer.valueOf(errorCode), message);
                            }
                        });
                    }
                }
            } else {
                new CallStarter(context, userBinder).startOrJoinCall();
            }
        } else {
            // A restricted meeting stops a non-participant here, before the password and
            // waiting-room checks.
            if (isPrivate) {
                hideProgress(context);
                showInfoDialog(context);
                return;
            }
            if (isPasswordRequired) {
                hideProgress(context);
                // The fifth argument is true here and false for the unlinked path in
                // handleJoinMeetingViaBinder, so the pre-join page is told a password is needed.
                PreJoinMeetingActivity.start(context, domain, uri, userBinder, true, false);
            } else {
                // Without a password, the waiting room applies to every non-participant whatever
                // its audience setting, except hosts and owners.
                if (isWaitingRoomEnabled) {
                    hideProgress(context);
                    if (isHost || isBinderOwner) {
                        new CallStarter(context, userBinder).startOrJoinCall();
                    } else {
                        enterWaitingRoom(context, userBinder);
                    }
                } else {
                    hideProgress(context);
                    new CallStarter(context, userBinder).startOrJoinCall();
                }
            }
        }
    }

    /**
     * Decides from the user's roster status whether to queue, block or admit them; every path that
     * opens the waiting room passes the same JoinMeetingData, built from the profile display name
     * and email.
     */
    private static void enterWaitingRoom(Context context, UserBinder binder) {
        String displayName = MyProfileInteractorImpl.getInstance().getPermissions().getDisplayName();
        String loginName = MyProfileInteractorImpl.getInstance().getPermissions().getEmail();
        String sessionkey = binder.getMeetSessionKey();
        JoinMeetingData data = new JoinMeetingData(sessionkey);
        data.setDisplayName(displayName);
        data.setEmail(loginName);
        // binderService stays in use until a final callback; each outcome below calls disconnect
        // after it navigates or gives up.
        BinderService binderService = InteractorFactory.getInstance().getContactInteractor();
        // The spinner is shown again because doHandleMeetingBinder2 hides it before calling here;
        // the outcomes below dismiss it.
        showProgress(context);
        binderService.fetchPagesOf(binder.getBoardBinder().getObjectId(),
            new Callback<List<SessionRoster>>() {
                @Override
                public void onResult(List<SessionRoster> participants) {
                    // Uses the same findHost lookup as doHandleMeetingBinder2; null means no
                    // matching entry exists yet.
                    SessionRoster myRoster = MeetUtil.findHost(participants);
                    Log.d("MeetingLinkUtils", "myRoster={}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);
                    // No entry: register a waiting-room user first, and open the waiting room only
                    // after the server confirms creation.
                    if (myRoster == null) {
                        // To create Session Roster
                        binderService.createWaitingRoomUser(binder.getBoardBinder().getObjectId(), displayName, loginName, new Callback<Void>() {
                            @Override
                            public void onResult(Void result) {
                                Log.d("MeetingLinkUtils", "createWaitingRoomUser() onCompleted");
                                dismissLoading(context);
                                WaitingRoomActivity.startWaitingRoom(context, data, binder);
                                binderService.disconnect();
                            }

                            @Override
                            public void onError(int i, String s) {
                                Log.w("MeetingLinkUtils", "createWaitingRoomUser() onError, errorCode={}, message={}", Integer.valueOf(i), s);
                                // On failure the user stays on the current screen; only the
                                // spinner and the service are released.
                                dismissLoading(context);
                                binderService.disconnect();
                            }
                        });
                    } else if (myRoster.getWaitingUserStatus() == JoinStatus.pending) {
                        dismissLoading(context);
                        WaitingRoomActivity.startWaitingRoom(context, data, binder);
                        binderService.disconnect();
                    } else if (myRoster.getWaitingUserStatus() == JoinStatus.blocked) {
                        dismissLoading(context);
                        MeetUtil.showRemovedByHostDialog(context, null);
                        binderService.disconnect();
                    } else if (myRoster.getWaitingUserStatus() == JoinStatus.approved) {
                        dismissLoading(context);
                        new CallStarter(context, binder).startOrJoinCall();
                        binderService.disconnect();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    // A failed fetch is treated like a missing entry: it tries to create the
                    // waiting-room user, with the same success and failure handling as above.
                    Log.w("MeetingLinkUtils", "fetchWaitingRoomUsers() onError, errorCode={}, message={}", Integer.valueOf(i), s);
                    binderService.createWaitingRoomUser(binder.getBoardBinder().getObjectId(), displayName, loginName, new Callback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            Log.d("MeetingLinkUtils", "createWaitingRoomUser() onCompleted");
                            dismissLoading(context);
                            WaitingRoomActivity.startWaitingRoom(context, data, binder);
                            binderService.disconnect();
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.w("MeetingLinkUtils", "createWaitingRoomUser() onError, errorCode={}, message={}", Integer.valueOf(i), s);
                            dismissLoading(context);
                            binderService.disconnect();
                        }
                    });
                }
            });
    }

    /**
     * Prefers an explicit arg_uri; otherwise rebuilds a link from the wrapped meet binder's
     * session key and the domain string, so a bundle holding only meet and domain yields the
     * buildMeetLink result for that session. Returns null for a null bundle or one with neither
     * usable entry.
     */
    public static Uri getMeetingUri(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Uri uri = bundle.getParcelable("arg_uri");
        if (uri != null) {
            return uri;
        }
        UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(bundle.getParcelable("meet"));
        UserBinder ub = null;
        if (userBinderVO != null) {
            ub = userBinderVO.toUserBinder();
        }
        if (ub == null) {
            return uri;
        }
        // A missing domain entry reads as null and is passed to buildMeetLink as such.
        String subtitle = bundle.getString("domain");
        return Uri.parse(DeviceHelper.buildMeetLink(subtitle, ub.getMeetSessionKey(), DeviceHelper.isTablet()));
    }

    /**
     * Same preference as getMeetingUri, reading the uri, the binder and the domain (the subtitle)
     * from a PendingTask instead of a Bundle.
     */
    public static Uri getUriFromTask(PendingTask task) {
        if (task == null) {
            return null;
        }
        Uri uri = task.getUri();
        if (uri != null) {
            return uri;
        }
        UserBinder document = task.getDocument();
        if (document == null) {
            return uri;
        }
        String subtitle = task.getSubtitle();
        return Uri.parse(DeviceHelper.buildMeetLink(subtitle, document.getMeetSessionKey(), DeviceHelper.isTablet()));
    }

    /**
     * Optionally re-queries the meeting binder, then routes the user into the meeting.
     */
    public static void handleJoinMeetingViaBinder(
        Context context,
        String domain,
        Uri uri,
        UserBinder userBinder,
        boolean needQueryBinder) {
        Log.d("MeetingLinkUtils", "handleJoinMeetingViaBinder(), domain={}, uri={}, meetingBinder={}", domain, uri, userBinder);
        // A null binder ends the call silently, with no spinner and no dialog.
        if (userBinder == null) {
            return;
        }
        // Linked clients are routed here; unlinked clients always go to the pre-join page with the
        // password flag false.
        if (MEPClient.isLinked()) {
            String sessionKey = userBinder.getMeetSessionKey();
            // When the binder has no session key, the link's sessioncode query parameter is used,
            // e.g. a link ending ?sessioncode=123 supplies 123; with no uri the empty key is
            // queried as it is.
            if (TextUtils.isEmpty(sessionKey) && uri != null) {
                sessionKey = uri.getQueryParameter("sessioncode");
            }
            // This spinner is later hidden by doHandleMeetingBinder2 or by the error branch below.
            showProgress(context);
            if (needQueryBinder) {
                queryMeetBinder2(sessionKey, new Callback<UserBinder>() {
                    @Override
                    public void onResult(UserBinder result) {
                        // Success only gates routing; doHandleMeetingBinder2 receives the binder
                        // passed to this method, not result.
                        doHandleMeetingBinder2(context, domain, uri, userBinder);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        dismissLoading(context);
                        // Code 2083 gets the same private-meeting dialog as a restricted meeting;
                        // any other code gets the generic could-not-join dialog.
                        if (errCode == 2083) {
                            showInfoDialog(context);
                        } else {
                            showErrorDialog(context);
                        }
                    }
                });
            } else {
                doHandleMeetingBinder2(context, domain, uri, userBinder);
            }
        } else {
            PreJoinMeetingActivity.start(context, domain, uri, userBinder, false, false);
        }
    }

    /**
     * task must be non-null. A binder takes priority over a bare uri, and the binder path always
     * re-queries the meeting; with neither, nothing happens.
     */
    public static void handleMeetingLink(Activity activity, PendingTask task) {
        Log.d("MeetingLinkUtils", "handleMeetingLink(), pendingTask={}", task);
        Uri uri = task.getUri();
        UserBinder userBinder = task.getDocument();
        if (userBinder != null) {
            handleJoinMeetingViaBinder(activity, task.getSubtitle(), uri, userBinder, true);
        } else if (uri != null) {
            Log.d("MeetingLinkUtils", "handleMeetingUri()");
            // The task's completed and enabled flags become the fragment's two boolean arguments.
            MeetingLinkFragment.start(activity, uri, task.getCompleted(), task.getEnabled());
        }
    }

    /**
     * The context is ignored; the HUD is dismissed through its static manager.
     */
    private static void hideProgress(Context context) {
        ProgressHudManager.dismiss2();
    }

    /**
     * No-op listener wired to the OK button of showErrorDialog.
     */
    private static void onDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Reads the meeting either as the linked user or anonymously and forwards the outcome to
     * callback, which may be null.
     */
    private static void queryMeetBinder2(String sessionKey, Callback<UserBinder> callback) {
        Log.d("MeetingLinkUtils", "queryMeetBinder(), meetId = {}", sessionKey);
        if (MEPClient.isLinked()) {
            InteractorFactory.getInstance().getNotificationInteractor().queryMeetBinder(sessionKey, "", null, true, new Callback<UserBinder>() {
                @Override
                public void onResult(UserBinder userBinder) {
                    Log.d("MeetingLinkUtils", "queryMeetBinder() onCompleted userBinder = {}" + userBinder);
                    if (callback != null) {
                        callback.onResult(userBinder);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e("MeetingLinkUtils", "queryMeetBinder() errCode {} errMsg {} ", Integer.valueOf(i), s);
                    if (callback != null) {
                        callback.onError(i, s);
                    }
                }
            });
        } else {
            // Anonymous path: first fetches the anonymous user id, then passes that string as the
            // third argument of queryMeetAnonymous.
            MyProfileInteractorImpl.getInstance().fetchAnonymousUserId(new Callback<String>() {
                @Override
                public void onResult(String timeZone) {
                    InteractorFactory.getInstance().getNotificationInteractor().queryMeetAnonymous(sessionKey, null, timeZone, null, false, new Callback<UserBinder>() {
                        @Override
                        public void onResult(UserBinder userBinder) {
                            Log.d("MeetingLinkUtils", "queryMeetAnonymous userBinder = {}", userBinder);
                            if (callback != null) {
                                callback.onResult(userBinder);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            // The mapped code and message are for the log only; callback receives
                            // the raw server code and message, so the 2083 check in
                            // handleJoinMeetingViaBinder compares against raw codes.
                            int newCode = ErrorMapper.mapServerCode(i);
                            String newMsg = ErrorMapper.getErrorMessage(newCode);
                            Log.e("MeetingLinkUtils", "queryMeetAnonymous errCode {} errMsg {} ", Integer.valueOf(newCode), newMsg);
                            if (callback != null) {
                                callback.onError(i, s);
                            }
                        }
                    });
                }

                @Override
                public void onError(int i, String s) {
                    Log.e("MeetingLinkUtils", "getAnonymousUser errCode {} errMsg {} ", Integer.valueOf(i), Integer.valueOf(i));
                }
            });
        }
    }

    /**
     * Used for any meeting query failure other than 2083; the OK button is wired to the no-op
     * onDialogClick.
     */
    public static void showErrorDialog(Context context) {
        AndroidUtils.showConfigurableDialog(
            context,
            R.string.Would_Not_Be_Able_To_Join_The_Meeting,
            R.string.The_Meeting_session_may_have_ended,
            R.string.shared_dialog_button_ok,
            MeetingLinkUtils::onDialogClick,
            0,
            null,
            false);
    }

    private static void showProgress(Context context) {
        ProgressHudManager.showSpinner(context);
    }

    /**
     * Marked non-cancelable, so it closes only through its OK button, whose listener does nothing
     * further.
     */
    public static void showInfoDialog(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.title(R.string.Meeting_VIA_Link_Private)
            .message(R.string.This_meeting_session_may_have_ended)
            .cancelable(false)
            .setPositiveButton(R.string.shared_dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        builder.showDialog();
    }
}
