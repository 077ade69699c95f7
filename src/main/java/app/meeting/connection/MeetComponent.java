package app.meeting.connection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.feed.model.MeetInfo;
import app.fenvaria.CreateFenvaRia;
import app.fenvaria.MeetInputData;
import app.model.Board;
import app.model.User;
import app.model.UserBinder;
import app.signing.model.ConnectionApi;
import flow.Invitees;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * The meeting service a meet is held with (the built-in one, Zoom, Microsoft Teams or in person):
 * the views it adds to the meet screens (its link or location, its options, its connect prompt),
 * the options it saves into a meet, and what it does on the vendor's side when a meet is
 * scheduled, changed or deleted. MeetComponentFactory picks the service's component; the built-in
 * service has nothing to do on any vendor's side, so the vendor steps succeed at once here.
 */
public abstract class MeetComponent {

    /** Which screen uses the component (the views differ). */
    public enum MeetComponentFrom {
        START_MEET,
        SCHEDULE_MEET,
        EDIT_MEET,
        MEET_DETAIL,
        MEET_REQUEST_INPUT,
        MEET_REQUEST_DETAIL,
        MEET_REQUEST_PREVIEW,
        MEET_REQUEST_PREPARE_ACCOUNT,
        MEET_REQUEST_CREATE_EDIT_ACCOUNT
    }

    /** Told when the user picks a service, or picks one that cannot be used yet (not connected). */
    public interface ServiceListener {
        void onServiceSelected(String service);

        void onServiceUnavailable(String service);
    }

    protected final Context context;
    protected final MeetComponentFrom componentFrom;
    /** The meet shown (detail screens), once bound. */
    protected UserBinder meet;

    protected MeetComponent(Context context, MeetComponentFrom componentFrom) {
        this.context = context;
        this.componentFrom = componentFrom;
    }

    public Context getContext() {
        return context;
    }

    /** The service's name as shown (null for the built-in one). */
    public String getTitle() {
        return null;
    }

    public String getHint() {
        return "";
    }

    /** The service type ("SERVICE_DEFAULT", "SERVICE_ZOOM", "SERVICE_MSTEAM", "SERVICE_OFFLINE"). */
    public String getSubtitle() {
        return "SERVICE_DEFAULT";
    }

    /** Whether the service can be used now (its account is connected). */
    public boolean isAvailable() {
        return true;
    }

    public boolean isEditable() {
        return true;
    }

    /** The vendor's meeting settings of a meet request (null when the service has none). */
    public CreateFenvaRia.VendorAuthInfo getMeetOptions() {
        return null;
    }

    /** Adds the meet's link (or location) view to the container. */
    public void showContent(ViewGroup container, View.OnClickListener clickListener) {
    }

    public void showDetail(ViewGroup container) {
    }

    /** Adds the service's options (recording, video, security...) to the container. */
    public void initOptionsView(ViewGroup container, View.OnClickListener clickListener) {
    }

    /** Adds the service's start prompt (connect the account, then start) to the container. */
    public void showStartView(ViewGroup container, ServiceListener clickListener) {
    }

    public void showJoinView(ViewGroup container, ServiceListener clickListener) {
    }

    public void initAlertView(ViewGroup container) {
    }

    public void setEditable(boolean editable) {
    }

    public void updateSubtitleView() {
    }

    public void updateSubtitleViewForFenvaRia(boolean isEdit, String location) {
    }

    public void updateConnectedUi() {
    }

    public void setConnectionStatus(boolean success) {
    }

    public void refresh() {
    }

    public void refreshState() {
    }

    public void refreshStatusViews() {
    }

    /** Shows the meet's options (and its security type) in the options views. */
    public void updateOptionsView(MeetInfo meetInfo, boolean ignoreOrgConfig) {
    }

    public void setSecurityOption(MeetInfo meetInfo, boolean ignoreOrgConfig) {
    }

    /** The details screen shows the meet: a component binds it here (updateDetailView) or in bindMeet (Teams). */
    public void updateDetailView(UserBinder meet) {
        bindMeet(meet);
    }

    public void bindMeet(UserBinder meet) {
        this.meet = meet;
    }

    public void updateSessionDetailView(CreateFenvaRia.Session session) {
    }

    /** Whether the meet can be held with this service in that binder. */
    public boolean isValidForBinder(MeetInfo meetInfo, Board binderObject) {
        return true;
    }

    /** Writes the options chosen in the views into the meet. */
    public void saveOptions(MeetInfo meetInfo) {
        meetInfo.setServiceType(getSubtitle());
    }

    /** The meet options as chosen in the views (a new MeetInfo). */
    public MeetInfo buildMeetInfo(MeetInfo meetInfo) {
        return meetInfo;
    }

    /** Writes the options chosen in the views into a meet request's input. */
    public void saveInputOptions(MeetInputData meetInputData) {
        if (meetInputData != null) {
            meetInputData.setMeetType(getSubtitle());
        }
    }

    /** Reads (and shows) whether the service's account is connected. */
    public void connect(boolean showProgress) {
    }

    public void connectAccount(String userId, String authId, Function1<MeetComponent, Unit> onSuccess,
                               Function3<MeetComponent, String, String, Unit> onFailure) {
        if (onSuccess != null) {
            onSuccess.invoke(this);
        }
    }

    /** Re-reads the account link of userId, with no progress shown; the component updates its own views. */
    public void queryAccountAuth(String userId) {
        queryAccountAuth(userId, false, null, null);
    }

    public void queryAccountAuth(String userId, boolean showProgress, Function1<MeetComponent, Unit> onSuccess,
                                 Function3<MeetComponent, String, String, Unit> onFailure) {
        if (onSuccess != null) {
            onSuccess.invoke(this);
        }
    }

    public void queryAccountToken(Function1<ConnectionApi.AccountToken, Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        if (onFailure != null) {
            onFailure.invoke(404, "no account for " + getSubtitle());
        }
    }

    public void getAccessToken(Function1<ConnectionApi.AccountToken, Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        queryAccountToken(onSuccess, onFailure);
    }

    public void clear() {
    }

    public void reset() {
    }

    public void release() {
    }

    private static void done(Function0<Unit> onSuccess) {
        if (onSuccess != null) {
            onSuccess.invoke();
        }
    }

    /**
     * Creates the vendor's meeting of a scheduled meet (its link goes into meetInfo). The schedule
     * screen calls schedule; a component overrides schedule (Zoom) or scheduleMeet (Teams).
     */
    public void schedule(MeetInfo meetInfo, Invitees invitees, String originalBoardId,
                         Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        scheduleMeet(meetInfo, invitees, originalBoardId, onSuccess, onFailure);
    }

    public void scheduleMeet(MeetInfo meetInfo, Invitees invitees, String originalBoardId,
                             Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        done(onSuccess);
    }

    /** The start screen's Start: a component overrides this (Zoom, in person) or startMeet (Teams). */
    public void scheduleWithPeer(MeetInfo meetInfo, Invitees invitees, UserBinder meet, String originalBoardId,
                                 User peerUser, Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        startMeet(meetInfo, invitees, meet, originalBoardId, peerUser, onSuccess, onFailure);
    }

    public void createMeet(MeetInfo meetInfo, Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        done(onSuccess);
    }

    /** Starts a meet now with this service. */
    public void startMeet(MeetInfo meetInfo, Invitees invitees, UserBinder meet, String meetId, User peerUser,
                          Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        schedule(meetInfo, invitees, meetId, onSuccess, onFailure);
    }

    /** Changes the vendor's meeting of an edited meet: a component overrides updateMeet (Teams) or createMeet (Zoom). */
    public void updateMeet(MeetInfo meetInfo, Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        createMeet(meetInfo, onSuccess, onFailure);
    }

    public void deleteMeet(String meetId, Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        done(onSuccess);
    }

    public void cancelMeet(String meetId, Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        deleteMeet(meetId, onSuccess, onFailure);
    }

    /** Deletes one occurrence (or the series from it, by selectSaveType) of a recurring vendor meet. */
    public void deleteRecurringMeet(int selectSaveType, String meetId, long startTime,
                                    Function0<Unit> onSuccess, Function2<Integer, String, Unit> onFailure) {
        deleteMeet(meetId, onSuccess, onFailure);
    }
}
