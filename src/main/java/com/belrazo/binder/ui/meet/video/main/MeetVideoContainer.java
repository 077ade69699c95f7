/*
 * Shows one large active video and a strip of thumbnails, and turns meeting video events into view
 * changes. Events such as a track being added or removed, a size change, a block, a spotlight or
 * an active-speaker change are routed through two maps keyed by participant id, one for
 * participants with a live video track and one for joined participants. Those maps feed
 * addVideoRoster, removeVideoRoster and updateVideoRoster. Each of these updates the thumbs view
 * and then calls refreshActiveRoster, which uses changeActiveRoster to release the old HD render
 * and request a new one. A three-value spotlight state (none, local pin, remote spotlight) decides
 * whether active-speaker events may switch the active view, while thumbnails request low-quality
 * video when shown and release it when hidden. The window mode picks between a full layout with
 * the active view and a presenting layout sized to the thumbnail strip alone.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.branding.BrandingManager;
import app.meet2.VideoParticipantState;
import app.meet2.VideoWindowMode;
import app.model.SessionRoster;
import app.video.VideoProvider;

import java.util.Collection;
import java.util.HashMap;

/**
 * Manages the active view and thumb view.
 */
public class MeetVideoContainer extends FrameLayout
        implements MXVideoThumbsContainerView.ThumbsChangeListener,
        MXVideoActiveView.SwitchBackListener, MeetVideo.VideoListener {

    private static final String LOG_TAG = "a";
    /**
     * Spotlight states, whose numbers only tell them apart: NONE lets active-speaker events switch
     * the active view, LOCAL is set by pinRoster after a thumbnail tap, and REMOTE is set by
     * applySpotlightRoster when a spotlight arrives from the video provider.
     */
    private static final int SPOTLIGHT_STATE_NONE = 1;
    private static final int SPOTLIGHT_STATE_LOCAL = 0;
    private static final int SPOTLIGHT_STATE_REMOTE = 2;

    private MXVideoThumbsContainerView thumbsView;
    private MXVideoActiveView activeView;
    private int counter;

    private ViewGroup ownerView;
    /**
     * Gap in pixels between the bottom edge and the thumbnail strip, read by onLayout; it is set
     * through onThumbsMarginChanged and replaced by 0 in presenting mode.
     */
    private int thumbsBottomMargin = 20;
    private VideoWindowMode videoWindowMode = VideoWindowMode.kAVVideoWindowModeNormal;
    private int spotlightState = SPOTLIGHT_STATE_NONE;
    /**
     * Last active speaker whose hand was not raised, kept even while a spotlight blocks switching,
     * so that switchToPreferredRoster can return to it once the spotlight ends.
     */
    private VideoParticipantState pendingActiveRoster = null;

    private int deviceRotation;

    /**
     * Participants that currently have a video track, keyed by SessionRoster id; entries are added
     * in onVideoTrackAdded and removed in onVideoTrackRemoved, and SDK callbacks ignore ids that
     * are not in this map.
     */
    private HashMap<String, VideoParticipantState> videoRosters = new HashMap<>();
    /**
     * Participants in the JOINED state, with or without video; removeVideoRoster uses it to tell a
     * participant who only stopped video apart from one who left.
     */
    private HashMap<String, VideoParticipantState> joinedParticipants = new HashMap<>(); //Map of Id to Participant

    public MeetVideoContainer(@NonNull Context context) {
        super(context);
        // Inflates the layout and loads the participants already joined, so every handler below
        // can rely on activeView and thumbsView being set.
        initView(context);
    }

    /**
     * Remove a video roster.
     */
    private void removeVideoRoster(@NonNull VideoParticipantState roster) {
        Log.d(LOG_TAG, "removeVideoRoster roster=" + roster.toString());
        // The pending preferred roster is dropped only when its owner is no longer a joined
        // participant; someone who merely stopped video stays the target for switching back.
        if (pendingActiveRoster != null && pendingActiveRoster.equals(roster) && !joinedParticipants.containsKey(roster.getRosterId())) {
            pendingActiveRoster = null;
        }
        // If activeView is displaying the roster, update the activeView as well
        if (activeView.isActiveRoster(roster)) {
            // Re-set so the active view holds the updated state (video stopped) instead of the
            // stale instance.
            activeView.setActiveRoster(roster);
        }
        thumbsView.updateRoster(roster);
        VideoParticipantState activeRoster = activeView.getActiveRoster();
        // A new active roster is needed when nothing is active or when the removed roster was the
        // one on screen.
        if (activeRoster == null || activeRoster.equals(roster)) {
            // cancel any pending preferred roster switch
            if (spotlightState == SPOTLIGHT_STATE_LOCAL) {
                // A local pin is released here, and because LOCAL is not REMOTE control then
                // reaches the else branch, which switches to the preferred roster and resets the
                // state to NONE.
                activeView.unlockActiveVideo();
            }
            if (spotlightState == SPOTLIGHT_STATE_REMOTE) {
                // If not a meet participant, unlock mActiveview and switch to previously preferred roster.
                if (!joinedParticipants.containsKey(roster.getRosterId())) {
                    activeView.unpin();
                    switchToPreferredRoster();
                    spotlightState = SPOTLIGHT_STATE_NONE;
                }
            } else {
                switchToPreferredRoster();
                spotlightState = SPOTLIGHT_STATE_NONE;
            }
        }
        // In normal mode one remaining roster is already shown in the active view, so the strip
        // hides at 0 or 1 rosters; in presenting mode the strip is the only view, so it hides only
        // when empty.
        if (thumbsView.getRosterCount() <= 1 && videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
        }
        if (thumbsView.getRosterCount() < 1 && videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
        }
        // Runs after the thumbs view has been updated so that thumbsView.getActiveRoster() no
        // longer reflects the removed video.
        refreshActiveRoster();
    }

    /**
     * Adds a video roster and shows the active view and thumbnails as needed.
     *
     * @param roster roster whose video has started
     */
    private void addVideoRoster(@NonNull VideoParticipantState roster) {
        Log.d(LOG_TAG, "addVideoRoster roster=" + roster);
        // In presenting mode the active view stays hidden and only the thumbnail strip is shown.
        if (activeView.getVisibility() == View.GONE && videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            activeView.setVisibility(View.VISIBLE);
        }
        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting && thumbsView.getVisibility() != View.VISIBLE) {
            thumbsView.setVisibility(View.VISIBLE);
        }
        if (activeView.isActiveRoster(roster)) {
            // When the roster is already active, changeActiveRoster releases the old render and
            // requests HD now that its video has started.
            changeActiveRoster(roster);
        }
        refreshActiveRoster();
        // Joined participants already have a thumbnail from addJoinedParticipant, so it is
        // updated; a roster with video but no joined record gets a new one.
        if (joinedParticipants.containsKey(roster.getRosterId())) {
            thumbsView.updateRoster(roster);
        } else {
            Log.d(LOG_TAG, "addVideoRoster: how did a non-participant start video?");
            thumbsView.addRoster(roster);
        }
        // Show thumbnails
        if (videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting
                && thumbsView.getRosterCount() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
            thumbsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the active video roster in mActiveView.
     */
    private void changeActiveRoster(@NonNull VideoParticipantState roster) {
        // Must run before setActiveRoster, because unrequestActiveVideo looks up the track through
        // the current active roster; swapping the order would release against the new roster's
        // track and leave the old render attached.
        unrequestActiveVideo();

        VideoParticipantState lastActiveRoster = activeView.getActiveRoster();
        activeView.setActiveRoster(roster);
        if (lastActiveRoster != null) {
            // The outgoing roster's muted flag is reset to false when it leaves the active view.
            lastActiveRoster.setMuted(false);
        }

        thumbsView.updateRoster(lastActiveRoster);
        thumbsView.updateRoster(roster);
        // The progress bar is hidden first; requestActiveVideo shows it again only when the new
        // roster's video has started and no render exists.
        activeView.getSurfaceContainer().showProgressBar(false);
        requestActiveVideo();
    }

    /**
     * Updates an existing video roster in mActiveView and refreshes the layout.
     */
    private void updateVideoRoster(@NonNull VideoParticipantState roster) {
        Log.d(LOG_TAG, "updateVideoRoster roster=" + roster);
        // Only the active view's copy is replaced; refreshActiveRoster then decides whether the
        // render must change.
        if (activeView.isActiveRoster(roster)) {
            activeView.setActiveRoster(roster);
        }
        refreshActiveRoster();
        thumbsView.updateRoster(roster);
    }

    /**
     * Switch the active video.
     *
     * @param roster the roster need to set active video
     */
    private void switchActiveVideo(@NonNull VideoParticipantState roster) {
        // switchToPreferredRoster can pass thumbsView.getActiveRoster(), so a null roster is
        // tolerated here despite the annotation.
        if (roster == null) {
            return;
        }

        Log.d(LOG_TAG, "switchActiveVideo tap roster=" + roster.toString()
                + " mVideoWindowMode=" + videoWindowMode);

        // Switching to the roster already on screen is skipped, which avoids releasing and
        // re-requesting the same HD stream.
        if (!activeView.isActiveRoster(roster)) {
            changeActiveRoster(roster);
        } else {
            Log.d(LOG_TAG, "switchActiveVideo Same roster, skip");
        }
    }

    /**
     * Switch active video roster to the one that was previously detected as active speaker or so.
     */
    private void switchToPreferredRoster() {
        // The remembered active speaker is preferred; without one the thumbs view chooses the
        // roster.
        if (pendingActiveRoster != null) {
            switchActiveVideo(pendingActiveRoster);
        } else {
            switchActiveVideo(thumbsView.getActiveRoster());
        }
    }

    /**
     * Called when the active speaker changes.
     *
     * @param roster Roster of the active speaker
     */
    public void onActiveSpeaker(@NonNull VideoParticipantState roster) {
        if (roster == null) {
            Log.d(LOG_TAG, "onActiveSpeaker roster=null");
            return;
        }
        Log.d(LOG_TAG, "onActiveSpeaker roster=" + roster.toString());
        // A speaker with a raised hand neither becomes the preferred roster nor takes over the
        // active view.
        if (!roster.isHandRaised()) {
            pendingActiveRoster = roster;
        }
        // The preferred roster has already been recorded above, so the active view can return to
        // it once the spotlight clears.
        if (spotlightState != SPOTLIGHT_STATE_NONE) {
            // Local or remote spotlight is active , not auto-switching
            return;
        }
        if (!roster.isHandRaised()) {
            switchActiveVideo(roster);
        }
        // Runs only when auto-switching is allowed, because the early return above skips it.
        thumbsView.refreshCollapsedView();
    }

    /**
     * If there is a change in margin to adjust the thumbnail container vertically
     *
     * @param marginBottom in pixels
     */
    public void onThumbsMarginChanged(int marginBottom) {
        Log.d(LOG_TAG, "onUIContainerChanged thumbsBottomMargin=" + marginBottom);
        thumbsBottomMargin = marginBottom;
        // onLayout reads thumbsBottomMargin, so a new layout pass is requested to move the strip.
        thumbsView.requestLayout();
    }

    /**
     * Participant Left.
     */
    public void onParticipantLeft(SessionRoster participant) {
        // The participant is removed from the joined map first, so removeVideoRoster treats them
        // as gone: it clears them as preferred roster and unpins a remote spotlight on them.
        joinedParticipants.remove(participant.getId());
        VideoParticipantState roster = new VideoParticipantState(participant);
        thumbsView.removeRoster(roster);
        removeVideoRoster(roster);
        thumbsView.refreshCollapsedStatus();
        // The thumbnail count may have changed, so the active view's one-on-one flag is
        // recomputed.
        activeView.set1On1Mode(isOneOnOneMode());
    }

    /**
     * Participant Joined, add, update or remove.
     */
    public void onParticipantJoined(SessionRoster participant) {
        VideoParticipantState roster = new VideoParticipantState(participant);
        if (participant.getState() == SessionRoster.InviteState.JOINED) {
            joinedParticipants.put(participant.getId(), roster);
            // A participant who already has video keeps their video roster state in the thumbs
            // view instead of being replaced by a state built from the session without video.
            if (!videoRosters.containsKey(participant.getId())) {
                thumbsView.updateRoster(roster);
            }
            if (roster.isHandRaised()) {
                activeView.refreshPinControls();
            }
        } else if (joinedParticipants.remove(participant.getId()) != null) {
            thumbsView.removeRoster(roster);
        }
    }

    // Update an existing participant
    // - current reference of the participant is already saved locally, can just update information about the participant
    public void updateParticipant(SessionRoster participant) {
        String id = participant.getId();
        // Only participants with a live video track are updated here; everyone else is ignored.
        if (!videoRosters.containsKey(id)) {
            Log.w(LOG_TAG, "updateParticipant, does not contain this video roster(id={})", id);
            return;
        }
        VideoParticipantState roster = videoRosters.get(id);
        if (null != roster) {
            //Update the reference of the roster to the latest (reference already stored in list)
            //if it's currently displayed in active or one of the thumbnails
            roster.updateFromSession(participant);
            updateVideoRoster(roster);
        }
    }

    /**
     * UnSpotlight
     */
    @Override
    public void onUnlocked() {
        // Only the host clears a remote spotlight when the active view is unlocked; setGlobalPin
        // with pin=false sends a null track to the provider.
        if (spotlightState == SPOTLIGHT_STATE_REMOTE && LiveMeetManager.getInstance().isHost()) {
            setGlobalPin(null, false);
        }
    }

    /**
     * Called when spotlight changes.
     */
    @Override
    public void onSpotlightChanged(MeetVideo source, VideoTrack new_spotlight_track) {
        SessionRoster spotlighted_roster = null;
        // A null track means the spotlight was cleared, which leaves roster null and makes
        // applySpotlightRoster unpin.
        if (new_spotlight_track != null) {
            spotlighted_roster = (SessionRoster) new_spotlight_track.getParticipant();
        }
        Log.d(LOG_TAG, "onSpotlightTrackChanged, rosterID=" + (spotlighted_roster == null ? "null" : spotlighted_roster.getId()) + " name=" + (spotlighted_roster == null ? "null" : spotlighted_roster.getDisplayName()));
        VideoParticipantState roster = null;
        if (spotlighted_roster != null) {
            // A spotlight on a participant without a known video roster is ignored, and the
            // current spotlight state is left as it is.
            if (!videoRosters.containsKey(spotlighted_roster.getId())) {
                Log.w(LOG_TAG, "onSpotlightTrackChanged, does not contain this video roster");
                return;
            }
            roster = videoRosters.get(spotlighted_roster.getId());
        }
        // spotlightActiveRoster/ Cancel spotlight remotely
        applySpotlightRoster(roster);
        if (thumbsView != null) {
            thumbsView.setSpotlight(roster);
        }
    }

    /**
     * Called when spotlight changes.
     */
    private void applySpotlightRoster(final VideoParticipantState roster) {
        // Clearing affects only a remote spotlight; a local pin made from a thumbnail tap
        // survives.
        if (roster == null) {
            if (spotlightState == SPOTLIGHT_STATE_REMOTE) {
                activeView.unpin();
                spotlightState = SPOTLIGHT_STATE_NONE;
                Log.d(LOG_TAG, "OnSetSpotlightRoster unlock spotlightroster");
            }
        } else {
            if (spotlightState == SPOTLIGHT_STATE_LOCAL) {
                // cancel any pending preferred roster switch
                activeView.unlockActiveVideo();
            }
            activeView.pin();
            spotlightState = SPOTLIGHT_STATE_REMOTE;
            // spotlightActiveRoster
            switchActiveVideo(roster);
            Log.d(LOG_TAG, "OnSetSpotlightRoster spotlightroster and roster is " + roster.toString());
        }
    }

    public void onSessionClosed(MeetVideo source) {
        // Closing the session and handling its errors are left to LiveMeetManager.
        LiveMeetManager.getInstance().handleSessionClosed();
    }

    @Override
    public void onError(MeetVideo source, MeetError error) {
        LiveMeetManager.getInstance().handleSessionError(error);
    }

    @Override
    public void onJoined(MeetVideo source) {
    }

    /**
     * Called when video VideoTrack's dimension is changed.
     */
    @Override
    public void onVideoSizeChanged(MeetVideo source, VideoTrack track, VideoTrack.Size dimension) {
        SessionRoster sessionRoster = (SessionRoster) track.getParticipant();
        Log.d(LOG_TAG, "onVideoDimensionChanged, rosterID=" + sessionRoster.getId() + " width=" + dimension.width + " height=" + dimension.height + " name=" + sessionRoster.getDisplayName());
        if (!videoRosters.containsKey(sessionRoster.getId())) {
            Log.w(LOG_TAG, "onVideoDimensionChanged, does not contain this video roster");
            return;
        }
        VideoParticipantState roster = videoRosters.get(sessionRoster.getId());
        if (roster != null) {
            // The roster's window mode is taken from the track's current size, while the views
            // receive the dimension passed with the event.
            roster.setWindowMode(track.getSize());
            if (activeView.isActiveRoster(roster)) {
                activeView.onVideoSizeChanged(dimension.width, dimension.height);
            }
            thumbsView.setItemPosition(roster, dimension.width, dimension.height);
        }
    }

    /**
     * Called when mute a VideoTrack (video).
     */
    @Override
    public void onVideoBlockStatusChanged(MeetVideo source, VideoTrack track, boolean isBlocked) {
        SessionRoster sessionRoster = (SessionRoster) track.getParticipant();
        Log.d(LOG_TAG, "onVideoBlockStatusChanged, rosterID=" + sessionRoster.getId() + " isBlocked=" + isBlocked + " name=" + sessionRoster.getDisplayName());
        if (!videoRosters.containsKey(sessionRoster.getId())) {
            Log.w(LOG_TAG, "onVideoBlockStatusChanged, does not contain this video roster");
            return;
        }
        VideoParticipantState roster = videoRosters.get(sessionRoster.getId());
        if (roster != null) {
            // setRosterVideo ignores an event whose blocked flag is unchanged.
            setRosterVideo(roster, isBlocked);
        }
    }

    /**
     * Called when video VideoTrack added(start video).
     */
    @Override
    public void onVideoTrackAdded(MeetVideo source, VideoTrack videoTextElement) {
        SessionRoster participant = (SessionRoster) videoTextElement.getParticipant();
        String id = participant.getId();
        Log.d(LOG_TAG, "onVideoTrackAdded, rosterID=" + id + " name=" + participant.getDisplayName());
        // A second track for the same participant id is ignored, so the first one stays
        // registered.
        if (videoRosters.containsKey(id)) {
            Log.w(LOG_TAG, "onVideoTrackAdded, already has this video roster");
            return;
        }
        VideoParticipantState roster = new VideoParticipantState(participant);
        roster.setWindowMode(videoTextElement.getSize());
        // The state is marked started before addVideoRoster so that refreshActiveRoster and
        // requestActiveVideo treat its video as available.
        roster.setVideoStarted(true);
        videoRosters.put(id, roster);
        addVideoRoster(roster);
    }

    /**
     * Called when video VideoTrack closed(stop video)
     */
    @Override
    public void onVideoTrackRemoved(MeetVideo source, VideoTrack videoTextElement) {
        SessionRoster participant1 = (SessionRoster) videoTextElement.getParticipant();
        String id = participant1.getId();
        Log.d(LOG_TAG, "onVideoTrackRemoved, rosterID=" + id + " name=" + participant1.getDisplayName());
        if (!videoRosters.containsKey(participant1.getId())) {
            Log.w(LOG_TAG, "onVideoTrackRemoved, does not contain this video roster");
            return;
        }
        VideoParticipantState roster = videoRosters.get(id);
        if (roster != null) {
            // The views get a copy with started=false so they release the render; the map entry is
            // removed only after the views have been updated.
            VideoParticipantState temp = new VideoParticipantState(roster);
            temp.setVideoStarted(false);
            removeVideoRoster(temp);
            videoRosters.remove(id);
        }
    }

    /**
     * Called when active speaker VideoTrack changed.
     */
    @Override
    public void onActiveSpeakerChanged(MeetVideo source, VideoTrack track, String currentRoster) {
        Log.d(LOG_TAG, "onActiveSpeakerTrackChanged, rosterID=" + currentRoster);
        VideoParticipantState roster;
        // Lookup order: the video roster map, then a state built from the track's participant,
        // then the joined map; an id found nowhere with a null track is ignored.
        if (!videoRosters.containsKey(currentRoster)) {
            if (track != null) {
                SessionRoster participant = (SessionRoster) track.getParticipant();
                roster = new VideoParticipantState(participant);
            } else {
                if (!joinedParticipants.containsKey(currentRoster)) {
                    Log.w(LOG_TAG, "onActiveSpeakerTrackChanged, does not contain this video roster");
                    return;
                }
                roster = joinedParticipants.get(currentRoster);
            }
        } else {
            roster = videoRosters.get(currentRoster);
        }
        onActiveSpeaker(roster);
    }

    @Override
    public void setGlobalPin(final VideoParticipantState roster, final boolean pin) {
        // A true pin means spotlight this roster's track, and false means clear with
        // a null track. Local state changes only after the provider reports
        // success.
        LiveMeetManager.getInstance().getVideoProvider().setSpotlightTrack(pin ? findVideoTrack(roster) : null, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError err) {
                // On failure the error is only logged, and the local spotlight state stays
                // unchanged.
                Log.e(LOG_TAG, "setSpotlightVideoTrack errorCode={}", err.getErrorCode());
            }

            @Override
            public void onSuccess(Void result) {
                // On success the same local steps run as for a spotlight reported through
                // onSpotlightChanged.
                applySpotlightRoster(pin ? roster : null);
                if (null != thumbsView) {
                    thumbsView.setSpotlight(pin ? roster : null);
                }
            }
        });
    }

    public MXVideoThumbsContainerView.ViewMode getViewMode() {
        // Returns null before the thumbs view exists.
        if (null != thumbsView) {
            return thumbsView.getViewMode();
        } else {
            return null;
        }
    }

    public void setViewMode(MXVideoThumbsContainerView.ViewMode viewMode) {
        if (thumbsView != null) {
            thumbsView.setViewMode(viewMode);
        }
    }

    /**
     * Request the video of a roster.
     */
    private void requestSourceVideo(VideoParticipantState roster, VideoTrack.VideoQuality videoQuality, MXVideoSurfaceContainerView surfaceView) {
        VideoTrack mediaTextElement = findVideoTrack(roster);
        if (mediaTextElement != null) {
            // A new RenderViewGroup is attached to the surface container before the track is asked
            // to render into it; without a track nothing is attached and getRenderView() stays
            // null.
            RenderViewGroup renderViewer = new RenderViewGroup(getContext());
            surfaceView.setRenderView(renderViewer);
            mediaTextElement.requestVideo(renderViewer, videoQuality);
            surfaceView.layoutRenderView();
            Log.d(LOG_TAG, "requestSourceVideo, rosterID=" + roster.getRosterId() + " name=" + roster.getUserName());
        }
    }

    /**
     * Release the video of a roster.
     */
    private void unRequestSourceVideo(VideoParticipantState roster, MXVideoSurfaceContainerView surfaceView) {
        VideoTrack mediaTextElement = findVideoTrack(roster);
        if (mediaTextElement != null) {
            mediaTextElement.releaseVideo(surfaceView.getRenderView());
            Log.d(LOG_TAG, "unRequestSourceVideo, rosterID=" + roster.getRosterId() + " name=" + roster.getUserName());
        }
        // The render view is detached whether or not a track was found, so the container counts as
        // having no render afterwards.
        surfaceView.removeRenderView();
    }

    /**
     * Request the high definition video of the active roster if it has no render yet.
     */
    private void requestActiveVideo() {
        MXVideoSurfaceContainerView surfaceContainer = activeView.getSurfaceContainer();
        VideoParticipantState roster = activeView.getActiveRoster();
        // Requests only when no render exists, so repeated calls (from changeActiveRoster,
        // setOwnerView or normal window mode) never stack renders.
        if (roster != null && surfaceContainer.getRenderView() == null) {
            if (roster.isVideoStarted()) {
                activeView.getSurfaceContainer().showProgressBar(true);
                Log.d(LOG_TAG, "requestActiveVideo, request new active view");
                requestSourceVideo(roster, VideoTrack.VideoQuality.HD, surfaceContainer);
                Log.d(LOG_TAG, "Request HD video");
            } else {
                activeView.getSurfaceContainer().showProgressBar(false);
                Log.d(LOG_TAG, "requestActiveVideo, video isn't start for new active");
            }
        }
    }

    private void unrequestActiveVideo() {
        // With no active roster there is no track to release against, so any render is left as it
        // is.
        VideoParticipantState activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }
        // if last have render, unrequest it.
        MXVideoSurfaceContainerView surfaceContainer = activeView.getSurfaceContainer();
        if (surfaceContainer.getRenderView() != null) {
            Log.d(LOG_TAG, "unrequestActiveVideo already have render, unrquest it");
            unRequestSourceVideo(activeRoster, surfaceContainer);
        }
    }

    /**
     * Updates the blocked state of a roster's video.
     */
    private void setRosterVideo(VideoParticipantState roster, boolean isMuted) {
        Log.d(LOG_TAG, "setRosterVideo roster=" + roster.toString() + " isBlocked=" + isMuted);
        // isMuted is the new blocked flag; an unchanged value returns early so that repeated
        // events don't refresh the views.
        if (roster.isBlocked() == isMuted) {
            Log.w(LOG_TAG, "setRosterVideo nothging changed!");
            return;
        }
        roster.setBlocked(isMuted);
        if (activeView != null && activeView.isActiveRoster(roster)) {
            // The active view shows its progress bar while the roster is blocked and hides it when
            // unblocked.
            activeView.getSurfaceContainer().showProgressBar(isMuted);
        }
        thumbsView.updateRoster(roster);
    }

    /**
     * Find the video text element of a roster.
     *
     * @param roster corresponding roster whose media video is to be found.
     */
    private VideoTrack findVideoTrack(VideoParticipantState roster) {
        VideoTrack textElement = null;
        // Returns null when there is no provider, no track list or no matching track; otherwise
        // the first track whose participant's roster id equals the roster's is returned.
        VideoProvider cm = LiveMeetManager.getInstance().getVideoProvider();
        if (cm == null) {
            Log.e(LOG_TAG, "Video not joined, get video track failed!");
            return null;
        }
        if (LiveMeetManager.getInstance().getVideoProvider() != null) {
            Collection<VideoTrack> videoTracks = LiveMeetManager.getInstance().getVideoProvider().getVideoTracks();
            if (videoTracks == null) {
                return null;
            }
            for (VideoTrack track : videoTracks) {
                if (track.getParticipant().getRosterId().equals(roster.getRosterId())) {
                    textElement = track;
                    break;
                }
            }

        }
        if (textElement == null) {
            Log.w(LOG_TAG, "getVideoTrack, can not get the video track!");
        }
        return textElement;
    }

    /**
     * Check the necessity to refresh the active rosters.
     */
    private void refreshActiveRoster() {
        // Three cases lead to a change: nothing active; an active roster with a raised hand while
        // more than one participant is joined and no spotlight is set; or a render whose presence
        // disagrees with the started flag.
        VideoParticipantState activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            changeActiveRoster(thumbsView.getActiveRoster());
            return;
        }
        if (activeRoster.isHandRaised() && joinedParticipants.size() > 1 && spotlightState == SPOTLIGHT_STATE_NONE) {
            changeActiveRoster(thumbsView.getActiveRoster());
            return;
        }
        boolean hasRender = activeView.getSurfaceContainer().getRenderView() != null;
        // For example, when video stops the render still exists but isVideoStarted() is false, so
        // changeActiveRoster on the same roster releases it and leaves the progress bar hidden; in
        // the reverse case it requests HD.
        if (hasRender != activeRoster.isVideoStarted()) {
            changeActiveRoster(activeView.getActiveRoster());
        }
    }

    private void initActiveView() {
        // Runs before thumbsView is assigned, so isOneOnOneMode() returns false here;
        // addJoinedParticipant sets the flag again later.
        activeView = (MXVideoActiveView) super.findViewById(R.id.active_view);
        activeView.setSwitchBackToActiveSpeakerListener(this);
        activeView.setVisibility(View.GONE);
        activeView.set1On1Mode(isOneOnOneMode());
        super.requestLayout();
    }

    private void initView(Context context) {
        int themeRes = BrandingManager.getInstance().getThemeRes(context);
        Log.d(LOG_TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
        // The layout is inflated with the branding theme, so its views take the branded styles.
        LayoutInflater.from(new ContextThemeWrapper(context, themeRes)).inflate(R.layout.partial_main_screen_view, this);
        super.setBackgroundColor(Color.BLACK);
        initActiveView();
        thumbsView = (MXVideoThumbsContainerView) super.findViewById(R.id.thumbs);
        thumbsView.setVideoWindowMode(videoWindowMode);
        thumbsView.setOnItemChangedListener(this);
        thumbsView.setVisibility(View.GONE);
        thumbsView.setActiveView(activeView);
        /** add all participant view from meeting service*/
        for (MeetParticipant partici : LiveMeetManager.getInstance().getParticipants()) {
            SessionRoster Roster = (SessionRoster) partici;
            //send valid Participants only
            if (Roster.getState() == SessionRoster.InviteState.JOINED) {
                addJoinedParticipant(Roster);
            }
        }
        counter = 0;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(LOG_TAG, "onLayout changed=" + changed + " left=" + left + " top=" + top
                + " right=" + right + " bottom=" + bottom);
        int w = right - left;
        int h = bottom - top;
        int tw = thumbsView.computeItemWidth(w);
        if (activeView != null) {
            // The active view always fills the whole container.
            activeView.layout(0, 0, w, h);
        }
        int th = thumbsView.getExpectedHeight();
        // The strip is centred at the bottom in expand mode with a non-zero width, or in
        // presenting mode; for example w=1080 and tw=600 give x=240, spanning 240 to 840;
        // otherwise it is right-aligned.
        if (((tw != 0
                && thumbsView.getViewMode() == MXVideoThumbsContainerView.ViewMode.EXPAND_MODE))
                || videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            int x = (w - tw) / 2;
            int margins = thumbsBottomMargin;
            if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
                margins = 0;
            }
            thumbsView.layout(x, h - th - margins, x + tw, h - margins);
        } else {
            thumbsView.layout(w - tw, h - th - thumbsBottomMargin, w,
                    h - thumbsBottomMargin);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In normal mode the usual FrameLayout measuring applies; in other modes the container
        // takes the width and height of the thumbnail strip, and the strip is measured with the
        // original specs.
        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            width = thumbsView.computeItemWidth(width);
            int height = thumbsView.getExpectedHeight();
            setMeasuredDimension(width, height);
            thumbsView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void pinRoster(VideoParticipantState roster) {
        // A roster without video can be pinned only in one-on-one mode.
        if (!roster.isVideoStarted()
                && !isOneOnOneMode()) { // video is not started.
            return;
        }
        if (spotlightState == SPOTLIGHT_STATE_REMOTE) {
            // if remotely spotlighted, taping from the thumbView cannot change the active view.
            return;
        }
        // if Presenting View mode, can not switch active view.
        if (videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            // A thumbnail tap switches and locks the active view and sets the state to LOCAL, so
            // active-speaker events stop moving it until onSwitchBackRequested or a remote
            // spotlight.
            switchActiveVideo(roster);
            if (activeView != null) {
                activeView.lockActiveVideo();
            }
            spotlightState = SPOTLIGHT_STATE_LOCAL;
        }
    }

    public void setDeviceRotation(int orientation) {
        this.deviceRotation = orientation;
    }

    public void setOwnerView(Object ownerView) {
        Log.d(LOG_TAG, "setOwnerView ownerView=" + ownerView + " mywidth="
                + getWidth() + " mOwnerView=" + this.ownerView);

        // The view is detached from its previous parent first, because Android's addView throws
        // when the child already has a parent.
        if (this.ownerView != null) {//last have mOwnerView
            if (this.ownerView.indexOfChild(this) != -1) {
                this.ownerView.removeView(this);
                Log.d(LOG_TAG, "setOwnerView, remove from OwnerView, mOwnerView childCnt="
                        + this.ownerView.getChildCount());
            }
            this.ownerView = null;
        }
        this.ownerView = (ViewGroup) ownerView;
        if (this.ownerView != null) {
            this.ownerView.addView(this);
            Log.d(LOG_TAG, "setOwnerView, is attached to ownerView this. thisVisibity="
                    + this.getVisibility() + " thumbsViewVisibility=" + thumbsView.getVisibility());
            // On reattach the HD render is restored and the thumbs visibility thresholds are
            // applied again: at least one roster in presenting mode, at least two in normal mode.
            if (activeView != null) {
                requestActiveVideo();
            }
            if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
                if (thumbsView.getRosterCount() > 0 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
            } else if (videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
                if (thumbsView.getRosterCount() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            Log.w(LOG_TAG, "setOwnerView ownerView is null now!");
            // With no owner the HD render is released and both views are hidden.
            if (activeView != null) {
                unrequestActiveVideo();
                activeView.setVisibility(View.GONE);
            }
            if (thumbsView != null) {
                thumbsView.setVisibility(View.GONE);
            }
        }
    }

    private boolean isOneOnOneMode() {
        // Returns false before initView has created the thumbs view.
        if (thumbsView == null) {
            return false;
        }
        return thumbsView.isOneOnOne();
    }

    public void setVideoWindowMode(VideoWindowMode mode) {
        this.videoWindowMode = mode;
        thumbsView.setVideoWindowMode(mode);
        switch (videoWindowMode) {
            // In normal mode the active view appears once any roster exists, the thumbs view shows
            // only with two or more, HD video is requested, and the background is black.
            case kAVVideoWindowModeNormal:
                if (thumbsView.getRosterCount() > 0) {
                    activeView.setVisibility(View.VISIBLE);

                }
                if (thumbsView.getRosterCount() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.getRosterCount() < 2 && thumbsView.getVisibility() == View.VISIBLE) {
                    thumbsView.setVisibility(View.GONE);
                }
                requestActiveVideo();
                setBackgroundColor(Color.BLACK);
                break;
            // In presenting mode the active view is hidden and its HD render released, the
            // background turns transparent, and the strip shows whenever at least one roster
            // exists; other modes only store the mode.
            case kAVVideoWindowModePresenting:
                activeView.setVisibility(View.GONE);
                setBackgroundColor(Color.TRANSPARENT);
                unrequestActiveVideo();
                if (thumbsView.getRosterCount() > 0 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.getRosterCount() == 0 && thumbsView.getVisibility() == View.VISIBLE) {
                    thumbsView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Called when an item is displayed in thumbView.
     */
    @Override
    public void onItemShown(MXVideoThumbItemView item) {
        if (item == null) {
            return;
        }
        RenderViewGroup renderView = item.getSurfaceContainer().getRenderView();
        VideoParticipantState roster = item.getRoster();
        VideoParticipantState lastRoster = item.getLastRoster();
        Log.d(LOG_TAG, "onItemDisplay renderView=" + renderView);
        if (roster != null) {
            if (roster.isVideoStarted()) {
                // A recycled item can still hold the render of its previous roster, which is
                // released and forgotten before the new roster's video is requested.
                if (renderView != null) {
                    if (lastRoster != null) {
                        Log.d(LOG_TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                        unRequestSourceVideo(lastRoster, item.getSurfaceContainer());
                        item.clearLastRoster();
                    }
                }
                // Low quality is requested only when no render is attached; an existing render of
                // the same roster is kept.
                if (item.getSurfaceContainer().getRenderView() == null) {
                    Log.d(LOG_TAG, "onItemDisplay, need request video,rosterId=" + roster.getRosterId());
                    requestSourceVideo(roster, VideoTrack.VideoQuality.Low, item.getSurfaceContainer());
                    //the view on the top layer in a ViewGroup, not the most top parent ViewGroup.
                    item.getSurfaceContainer().setZOrderOnTop(true);
                }
                // The progress bar covers the thumbnail while the roster's video is blocked.
                item.showProgressBar(roster.isBlocked());
            } else {
                if (renderView != null) {
                    Log.d(LOG_TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    // The roster that owns the render is used to release here: the previous one
                    // for a recycled item, otherwise the item's own roster, whose video has stopped.
                    unRequestSourceVideo(lastRoster != null ? lastRoster : roster, item.getSurfaceContainer());
                }
                item.showProgressBar(false);
            }
        }
    }

    /**
     * Called when an item is hidden in thumbView.
     */
    @Override
    public void onItemHidden(MXVideoThumbItemView item) {
        Log.d(LOG_TAG, "onItemHidden item=" + item);
        // Items without a render have nothing to release; otherwise the render is released only
        // when the item's roster has an id to look up its track.
        if (item == null) {
            return;
        }
        RenderViewGroup renderView = item.getSurfaceContainer().getRenderView();
        if (renderView == null) {
            Log.w(LOG_TAG, "onItemHidden No render");
            return;
        }
        VideoParticipantState roster = item.getRoster();
        Log.d(LOG_TAG, "onItemHidden renderHandle=" + renderView + " roster=" + roster);
        if (roster != null && roster.getRosterId() != null) {
            Log.d(LOG_TAG, "onItemHidden unrequest sourceVideo");
            unRequestSourceVideo(roster, item.getSurfaceContainer());
        }
        Log.d(LOG_TAG, "onItemHidden end");
    }

    @Override
    public void onSwitchBackRequested() {
        // Switching back only ends a local pin; a remote spotlight is not affected.
        if (spotlightState == SPOTLIGHT_STATE_LOCAL) {
            switchToPreferredRoster();
            spotlightState = SPOTLIGHT_STATE_NONE;
        }
    }

    // Add a joined participant, yet not showing video
    public void addJoinedParticipant(SessionRoster participant) {
        // Only JOINED participants are added, each stored and given a thumbnail before the
        // one-on-one flag and active roster are refreshed.
        if (participant.getState() == SessionRoster.InviteState.JOINED) {
            VideoParticipantState roster = new VideoParticipantState(participant);
            joinedParticipants.put(participant.getId(), roster);
            thumbsView.addRoster(roster);
            thumbsView.refreshCollapsedStatus();
            activeView.set1On1Mode(isOneOnOneMode());
            refreshActiveRoster();
        }
        // This check runs for every call: once more than one participant has joined, the strip is
        // shown in any window mode.
        if (joinedParticipants.size() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
            thumbsView.setVisibility(View.VISIBLE);
        }
    }
}
