/*
 * Joins a meeting in one of two ways, chosen by whether the client is linked. A linked client
 * joins with the access token. Otherwise the user joins anonymously with a display name, email and
 * password. On the anonymous path a successful join clears branding and fetches the organization,
 * then opens the live meeting screen and reports success whether or not the fetch worked. Join
 * failures are translated to MeetingError codes, and every report is skipped when the stored
 * callback is null.
 */
package chat.session;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.branding.BrandingManager;
import app.core.ErrorMapper;
import app.core2.ApplicationDelegate;
import app.events3.Callback;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.meet.client.MeetingError;
import app.meetings.error.SdkError;
import app.model.GroupObject;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

public class MeetJoiner extends CallbackTask<MeetJoiner.MeetJoinParams, Void> {
    private Callback<Void> callback2;

    public MeetJoiner(Callback<Void> callback) {
        super(null);
        this.callback2 = callback;
    }

    @Override
    public void run(MeetJoinParams params) {
        // The linked path reads only meetId and accessToken, and maps any server error code
        // straight to a MeetingError.
        if (MEPClient.isLinked()) {
            MEPClientInternal.joinMeet(ApplicationDelegate.getContext(), params.meetId, params.accessToken, false, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void v) {
                    if (callback2 != null) {
                        callback2.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    MeetingError error = MEPClientInternal.mapServerError(errorCode);
                    if (callback2 != null) {
                        callback2.onError(error.getErrorCode(), error.getErrorMessage());
                    }
                }
            });
        } else {
            LiveMeetManager.getInstance().joinSessionAsAnonymous(params.meetId, params.displayName, params.email, params.password, new LiveMeetManager.JoinCallback() {
                @Override
                public void onSuccess(String meetId) {
                    Log.i("LinkWithAccessToken", "onMeetJoined: meetId={}", meetId);
                    BrandingManager.getInstance().cleanup();
                    // The fetched organization is never read. Both outcomes navigate to the live
                    // meeting and report success, so a failed fetch never fails the join.
                    MyProfileInteractorImpl.getInstance().fetchOrganization(null, new ResultCallback2<GroupObject>() {
                        @Override
                        public void onResult(GroupObject org) {
                            Navigator.navigateToLiveMeet(ApplicationDelegate.getContext(), null);
                            if (callback2 != null) {
                                callback2.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            Log.e("LinkWithAccessToken", "fetchMockOrgId: errorCode={}, message={}", errorCode, msg);
                            Navigator.navigateToLiveMeet(ApplicationDelegate.getContext(), null);
                            if (callback2 != null) {
                                callback2.onSuccess(null);
                            }
                        }
                    });
                }

                // Waiting updates are ignored, so a user held in waiting gets no report until
                // success or failure arrives.
                @Override
                public void onWaiting(LiveMeetManager.WaitingStatus waitingStatus) {
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    // Three codes map to specific MeetingError values with their own messages:
                    // 60020 to meet ended, 60030 to incorrect password and 60050 to meet locked.
                    if (errorCode == 60020) {
                        if (callback2 != null) {
                            callback2.onError(MeetingError.MEPMeetEndedError.getErrorCode(), MeetingError.MEPMeetEndedError.getErrorMessage());
                        }
                    } else if (errorCode == 60030) {
                        if (callback2 != null) {
                            callback2.onError(MeetingError.MEPIncorrectMeetPasswordError.getErrorCode(), MeetingError.MEPIncorrectMeetPasswordError.getErrorMessage());
                        }
                    } else if (errorCode == 60050) {
                        if (callback2 != null) {
                            callback2.onError(MeetingError.MEPMeetLockedError.getErrorCode(), MeetingError.MEPMeetLockedError.getErrorMessage());
                        }
                    } else {
                        // Codes 2082, 2083 and 2085 become a permission error but keep the
                        // server's message, unlike the three cases above.
                        if (errorCode == 2085 || errorCode == 2082 || errorCode == 2083) {
                            if (callback2 != null) {
                                callback2.onError(MeetingError.MEPPermissionError.getErrorCode(), errorMessage);
                            }
                        } else {
                            if (callback2 != null) {
                                // Any other code becomes an SdkError, which is mapped to an
                                // exception code and then to the client error type, again keeping
                                // the server message.
                                int mapped = ErrorMapper.mapException(SdkError.fromCode(errorCode));
                                callback2.onError(MEPClientInternal.mapErrorType(mapped), errorMessage);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Input for run. The anonymous path reads every field except accessToken.
     */
    public static class MeetJoinParams {
        public String meetId;
        public String password;
        public String accessToken;
        public String displayName;
        public String email;
    }
}
