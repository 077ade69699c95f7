/*
 * Holds a participant's camera track state (type, participant, size, blocked flag), filled in
 * through the setters, and forwards view requests to the owner's AVProvider keyed by the
 * participant's roster id. requestVideo and releaseVideo do nothing once release has dropped the
 * owner, or while the participant or view is missing. Engine results are only logged.
 */
package app.video;

import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.mxvideo.AVProvider.AVErrorCode;
import com.belrazo.util.Log;

import app.meet2.VideoWindowMode;

/**
 * The video track VideoProviderImp keeps for a participant (the name the provider gives it): the
 * participant's camera, drawn by the video engine into the views it is asked for in.
 */
public class AccountEvent implements VideoTrack {
    private static final String TAG = "VideoTrack";

    private VideoProvider owner;
    /**
     * A track counts as remote until setTrackType says otherwise.
     */
    private TrackType trackType = TrackType.Remote;
    private MeetParticipant participant;
    /**
     * Starts as an empty Size, so getSize returns a non-null value until setSize is called with
     * null.
     */
    private Size size = new Size();
    private boolean blocked;

    public AccountEvent(VideoProvider owner) {
        this.owner = owner;
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    public void setParticipant(MeetParticipant participant) {
        this.participant = participant;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /** The track is gone: it no longer asks the engine for anything. */
    public void release() {
        // With the owner gone, requestVideo and releaseVideo find no engine and return at their
        // first check.
        owner = null;
    }

    @Override
    public TrackType getTrackType() {
        return trackType;
    }

    @Override
    public MeetParticipant getParticipant() {
        return participant;
    }

    @Override
    public Size getSize() {
        return size;
    }

    @Override
    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public VideoWindowMode getWindowMode() {
        return VideoWindowMode.kAVVideoWindowModeNormal;
    }

    @Override
    public void requestVideo(RenderViewGroup view, VideoQuality quality) {
        AVProvider engine = owner != null ? owner.getAVProvider() : null;
        // A missing engine, participant or view makes the request a silent no-op, with no log and
        // no callback.
        if (engine == null || participant == null || view == null) {
            return;
        }
        // The mapping goes by ordinal, so both quality enums must list their constants in the same
        // order. For example, the app's second constant selects the engine's second.
        AVProvider.VideoQuality engineQuality = AVProvider.VideoQuality.values()[quality.ordinal()];
        engine.requestVideo(participant.getRosterId(), engineQuality, view, logger("requestVideo"));
    }

    @Override
    public void releaseVideo(RenderViewGroup view) {
        AVProvider engine = owner != null ? owner.getAVProvider() : null;
        if (engine == null || participant == null || view == null) {
            return;
        }
        // Passes the same roster id and view that requestVideo gave the engine for this
        // participant.
        engine.unRequestVideo(participant.getRosterId(), view, logger("releaseVideo"));
    }

    /**
     * The callback only logs under the given label, so a failure never reaches the caller of
     * requestVideo or releaseVideo.
     */
    private AVProvider.ApiCallback logger(String what) {
        return new AVProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "{}: done", what);
            }

            @Override
            public void onFailed(AVErrorCode errorCode) {
                Log.w(TAG, "{}: error={}", what, errorCode);
            }
        };
    }

    @Override
    public String toString() {
        return "VideoTrack{type=" + trackType + ", participant=" + participant + ", size=" + size + ", blocked=" + blocked + '}';
    }
}
