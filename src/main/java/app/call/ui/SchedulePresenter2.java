package app.call.ui;

import android.text.TextUtils;

import app.binder.MeetInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserMeetsInteractor;
import app.collab.MepCoreManager;
import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;
import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.UserNames;
import app.model.BoardUserGroup;
import app.model.UserBinder;

import com.belrazo.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flow.Invitees;
import meetings.MeetOptionsMapper;

/**
 * Presenter of the schedule-meet editor (AbsScheduleMeetFragment, the built-in meeting service):
 * proposes a one-hour meet from the requested start time, schedules the meet the user filled in on
 * the server and then invites the chosen attendees. The view hears onScheduleSuccess and onClose,
 * or onError9 with the server's error.
 */
public class SchedulePresenter2 implements MeetSchedulerPresenter {
    private static final String TAG = "SchedulePresenter2";
    private static final long DEFAULT_DURATION = 60 * 60 * 1000L;

    private final MeetInteractor meetManager = new UserMeetsInteractor();
    private ScheduleView2 view;
    private long startTime;

    @Override
    public void setData(Long startTime) {
        this.startTime = startTime != null ? startTime : System.currentTimeMillis();
    }

    /**
     * Hands the view the proposed times; the view keeps a meet info restored from its saved state.
     * The user's first name is the source of the default title.
     */
    @Override
    public void attachView(ScheduleView2 view) {
        this.view = view;
        MeetInfo proposal = new MeetInfo();
        proposal.setStartTime(new Date(startTime));
        proposal.setEndTime(new Date(startTime + DEFAULT_DURATION));
        proposal.setVideoEnabled(MepCoreManager.getInstance().getBoardManager().isMeetVideoEnabled());
        view.loadMeetInfo(proposal, UserNames.getNickname(MyProfileInteractorImpl.getInstance().getPermissions()));
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
        view = null;
    }

    /**
     * Whether the user may schedule meetings at all (the invite picker is opened with it).
     */
    @Override
    public boolean isValid() {
        return MyProfileInteractorImpl.getInstance().getPermissions().canScheduleMeet();
    }

    /**
     * Schedules the meet. A meet scheduled from a workspace (binder given) keeps that workspace as
     * its original board when every member of it is still invited.
     */
    @Override
    public void scheduleMeet(MeetInfo meetInfo, List<ContactInfo<?>> contacts, UserBinder userBinder, List<BoardUserGroup> members) {
        if (ErrorHandler.handleMeetingDurationExceedsLimit(meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime())) {
            return;
        }
        String originalBoardId = null;
        if (userBinder != null && members != null && BinderUtil.containsAllContacts(members, contacts)) {
            originalBoardId = userBinder.getBoardId();
        }
        final Invitees invitees = MeetOptionsMapper.categorizeInvitees(contacts);
        final String boardId = originalBoardId;
        Map<String, String> properties = new HashMap<>();
        if (!MepCoreManager.getInstance().getBoardManager().isMeetVideoEnabled()) {
            properties.put("API_disable_video", "1");
        }
        if (meetInfo.isHostVideoOn()) {
            properties.put("API_host_video_on", "1");
        }
        if (meetInfo.isChatEnabled()) {
            properties.put("API_participant_video_on", "1");
        }
        if (meetInfo.isMuteParticipantsOnEntry()) {
            properties.put("API_mute_participants_upon_entry", "1");
        }
        if (view != null) {
            view.ensureFloatView();
        }
        meetManager.scheduleMeet2(meetInfo.getTitle(), meetInfo.getStartTime().getTime(), meetInfo.getEndTime().getTime(),
                meetInfo.getMeetingId(), boardId, meetInfo.getOwnerId(), meetInfo.isJoinMuted(), meetInfo.getMeetingKey(),
                meetInfo.getReminderInterval(), meetInfo.isPrivate(), meetInfo.isPassword(), meetInfo.isWaitingRoomEnabled(),
                meetInfo.getMaxParticipants(), properties, false, meetInfo.getSubject(),
                MeetOptionsMapper.toMeetingParams(meetInfo), new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder meet) {
                        Log.i(TAG, "scheduleMeet: scheduled {}", meet);
                        if (invitees == null || meet == null) {
                            onScheduled();
                            return;
                        }
                        meetManager.inviteToMeetDetailed(meet, null, invitees, false, false, false, boardId, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void result) {
                                onScheduled();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "inviteToMeet: errorCode={}, message={}", errorCode, message);
                                // The meet without its attendees is taken back.
                                meetManager.deleteMeet2(meet, null);
                                onFailed(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "scheduleMeet: errorCode={}, message={}", errorCode, message);
                        onFailed(errorCode, message);
                    }
                });
    }

    private void onScheduled() {
        if (view != null) {
            view.hideFloatingView();
            view.onScheduleSuccess();
            view.onClose();
        }
    }

    private void onFailed(int errorCode, String message) {
        if (view != null) {
            view.hideFloatingView();
            view.onError9(errorCode, TextUtils.isEmpty(message) ? String.valueOf(errorCode) : message);
        }
    }
}
