/*
 * Keeps a meet brief view in sync with the live meet state held by LiveMeetManager. attachView
 * stores the view and draws it once through updateBriefView, which is the only place that chooses
 * between the screen-sharing message, a one-to-one participant display, and the title with sharing
 * details. EventBus handlers marked with @Subscribe then redraw either the whole view or a single
 * part of it, depending on the event class and type code. The view field is shared by all handlers
 * and is null before attachView and after destroy, so every handler checks it before use.
 */
package meet.brief;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.Board;
import app.model.BinderPage;
import app.model.SessionRoster;

import meet.config.MeetConfigState;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * The presenter class for LiveMeet Brief.
 */
public class BriefPresenterImpl implements BriefPresenter {

    private static final String TAG = "c";

    /**
     * Null until attachView and again after destroy, so each event handler checks it before
     * calling the view.
     */
    private BriefView view;

    @Override
    public void attachView(BriefView briefView) {
        this.view = briefView;
        updateBriefView();
    }

    @Override
    public void setData(Void data) {
        EventBusHelper.unregister(this);
    }

    @Override
    public void detachView() {
        EventBusHelper.register(this);
    }

    @Override
    public void destroy() {
        this.view = null;
    }
    private void updateBriefView() {
        LiveMeetManager.getInstance();
        // Nothing is drawn when no meet is in progress or no view is attached; the view keeps
        // whatever it showed last.
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "updateBriefView(), <mSessionProvider> cannot be null!");
            return;
        }

        if (view == null) {
            Log.w(TAG, "updateBriefView(), <mView> cannot be null!");
            return;
        }

        List<MeetParticipant> participants = LiveMeetManager.getInstance().getAllRosters();

        boolean isShareScreen = LiveMeetManager.getInstance().isScreenSharing();
        // Screen sharing takes priority over every participant-based layout, but the org id, chat
        // badge, audio and recording state below are still refreshed.
        if (isShareScreen) {
            view.showMessage(R.string.screen_is_sharing);
        } else {
            boolean isSingle = false;
            // The one-to-one layout is used only when the roster has exactly two entries. A null
            // roster falls through to the title path.
            if (participants != null && 2 == participants.size()) {
                SessionRoster other = null;
                for (MeetParticipant participant : participants) {
                    if (!participant.isMyself()) {
                        // The cast assumes roster entries are SessionRoster instances; any other
                        // MeetParticipant type would throw ClassCastException here.
                        other = (SessionRoster) participant;
                        break;
                    }
                }
                // If both entries report isMyself, other stays null and isSingle stays false. The
                // title is then shown, but the sharing block below is skipped because the size is
                // still 2.
                if (other != null) {
                    isSingle = true;
                    view.showSingleParticipant(other);
                }
            }
            if (!isSingle) {
                String title = null;
                // The title is left null when the policy flag hides the meet id, and
                // setSessionTitle receives that null.
                if (!MeetConfigState.getPolicy().getFlags().hideMeetId) {
                    title = LiveMeetManager.getInstance().getMeetId();
                }
                view.setSessionTitle(title);

                // with exactly two participants only the title is shown
                if (participants == null || 2 != participants.size()) {
                    // Example: three participants, not screen sharing, and this user presenting a
                    // file. The title is set, and page_is_sharing is shown as a message instead of
                    // a page preview.
                    if (LiveMeetManager.getInstance().isPresenter()) {
                        if (LiveMeetManager.getInstance().isScreenSharing()) {
                            if (view != null)
                                view.showMessage(R.string.screen_is_sharing);
                        } else if (LiveMeetManager.getInstance().isFilePresenting()) {
                            if (view != null)
                                view.showMessage(R.string.page_is_sharing);
                        }
                    } else if (LiveMeetManager.getInstance().isScreenSharing() || LiveMeetManager.getInstance().isFilePresenting()) {
                        // Viewers who are not presenting get the shared page itself rather than a
                        // message.
                        view.setSelfSharing(LiveMeetManager.getInstance().isPresenter());
                        BinderPage page = LiveMeetManager.getInstance().getSharingPage();
                        view.showCurrentPage(page);
                    }
                }
            }
        }

        Board board = LiveMeetManager.getInstance().getBinderObject();
        // The org id is only set when the board and its owner both exist; otherwise the view keeps
        // its previous org id.
        if (board != null && board.getOwner() != null) {
            view.setOrgId(board.getOwner().getUserGroupId());
        }

        view.setChatBadge(LiveMeetManager.getInstance().getChatMessageCount());
        view.updateAudioState(LiveMeetManager.getInstance().getMyRoster());
        view.setRecordingState(LiveMeetManager.getInstance().getRecordingStatus());
    }

    /*********************************************** View Model Events **********************************************/

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.QuadEvent quadEvent) {
        // These five type codes each trigger a full redraw. Any other type code is ignored.
        switch (quadEvent.getType()) {
            case 514:
            case 517:
            case 518:
            case 519:
            case 520:
                updateBriefView();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onProcessMeetSelfEvent(EventBusHelper.DualValueEvent event) {
        switch (event.getType()) {
            // Only this type code refreshes the self view; it does not trigger a full redraw.
            case 257:
                if (view != null) {
                    view.refreshSelfView();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.SingleValueEvent event) {
        switch (event.getType()) {
            // Updates the chat badge alone, reading the current count from LiveMeetManager rather
            // than from the event.
            case 2058:
                if (view != null)
                    view.setChatBadge(LiveMeetManager.getInstance().getChatMessageCount());
                break;
            default:
                break;
        }

    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.RecordingEvent event) {
        switch (event.getType()) {
            // The event value is cast to RecordingStatusEnum, so this type code must carry that
            // enum. There is no default branch, so other codes do nothing.
            case 1281:
                if (view != null)
                    view.setRecordingState((MeetRecordingEvents.RecordingStatusEnum) event.getValue());
                break;
        }

    }
}
