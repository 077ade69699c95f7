/*
 * Holds one participant's video-session state: ids, display name, window size and several flags,
 * first filled from a SessionRoster entry and then changed through setters, updateFromSession or
 * copyFrom. Identity and content are compared separately. equals and hashCode look only at the
 * user id, so a state can stand for its participant in sets and maps. matchesState compares the
 * displayed fields to tell whether anything visible changed.
 */
package app.meet2;

import app.model.SessionRoster;
import com.belrazo.meetsdk.VideoTrack;


public class VideoParticipantState
{
    private boolean presenter;
    private boolean muted;
    private boolean videoStarted;
    private boolean blocked;
    private boolean handRaised;
    private String userName;
    private String userId;
    private String rosterId;
    /**
     * Null until setWindowMode is called; the roster constructor leaves it unset.
     */
    private VideoTrack.Size windowMode;
    private boolean audioEnabled;
    /**
     * Fills the flags from the roster entry while muted, blocked and windowMode keep their
     * defaults of false, false and null; audioEnabled comes from the roster's host flag and
     * handRaised from isMyself2.
     */
    public VideoParticipantState(SessionRoster roster)
    {
        videoStarted = roster.isBroadcast();
        userName = roster.getDisplayName();
        audioEnabled = roster.isHost();
        presenter = roster.isPresenter();
        handRaised = roster.isMyself2();
        userId = roster.getUserId();
        rosterId = roster.getId();
    }

    public String getUserName()
    {
        return userName;
    }

    public String getUserId()
    {
        return userId;
    }

    /** The participant's roster (session member) id. */
    public String getRosterId()
    {
        return rosterId;
    }

    public VideoTrack.Size getWindowMode()
    {
        return windowMode;
    }

    public boolean isMuted()
    {
        return muted;
    }

    public boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    /**
     * Two states are equal only when both user ids are non-null and equal, so a state with a null
     * id equals nothing but itself and two id-less states never merge into one set entry.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        VideoParticipantState other = (VideoParticipantState) o;
        String userId1 = getUserId();
        String userId2 = other.getUserId();
        if (userId1 != null && userId2 != null)
        {
            return userId1.equals(userId2);
        }
        return false;
    }

    public boolean isHandRaised()
    {
        return handRaised;
    }

    public boolean isPresenter()
    {
        return presenter;
    }

    public boolean isBlocked()
    {
        return blocked;
    }

    /**
     * Agrees with equals: equal states share a non-null id and so a hash, while a null id hashes
     * to 0.
     */
    @Override
    public int hashCode() {
        String userId = getUserId();
        return (userId != null) ? userId.hashCode() : 0;
    }

    public boolean isVideoStarted()
    {
        return videoStarted;
    }

    public void setMuted(boolean muted)
    {
        this.muted = muted;
    }

    public void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
    }

    public void setWindowMode(VideoTrack.Size windowMode)
    {
        this.windowMode = windowMode;
    }

    public void setVideoStarted(boolean videoStarted)
    {
        this.videoStarted = videoStarted;
    }

    /**
     * Null-safe field comparison: user id and name must both be null or equal, window sizes must
     * both be null or share width and height, and the five flags must match; handRaised and
     * rosterId are not compared, so a change in them alone still reports a match.
     */
    public boolean matchesState(VideoParticipantState other)
    {
        if (other == null)
        {
            return false;
        }
        if (userId == null)
        {
            if (other.getUserId() != null)
            {
                return false;
            }
        } else if (!userId.equals(other.getUserId()))
        {
            return false;
        }
        if (userName == null)
        {
            if (other.getUserName() != null)
            {
                return false;
            }
        } else if (!userName.equals(other.getUserName()))
        {
            return false;
        }
        VideoTrack.Size wMode = other.getWindowMode();
        // Sizes are compared by width and height rather than by reference, so a new Size object
        // with the same dimensions counts as unchanged.
        if (windowMode != null && wMode != null)
        {
            if (windowMode.width != wMode.width || windowMode.height != wMode.height)
            {
                return false;
            }
        } else if (windowMode != null || wMode != null)
        {
            return false;
        }
        return videoStarted == other.isVideoStarted()
                && blocked == other.isBlocked() && muted == other.isMuted()
                && audioEnabled == other.isAudioEnabled()
                && presenter == other.isPresenter();
    }

    /**
     * Refreshes only the host-derived audio flag and the presenter flag; name, ids and the other
     * flags stay as they were.
     */
    public void updateFromSession(SessionRoster p)
    {
        audioEnabled = p.isHost();
        presenter = p.isPresenter();
    }

    /**
     * Copies all ten fields; windowMode is assigned by reference, so both states then point at one
     * Size object.
     */
    public void copyFrom(VideoParticipantState other)
    {
        videoStarted = other.isVideoStarted();
        userName = other.getUserName();
        audioEnabled = other.isAudioEnabled();
        presenter = other.isPresenter();
        handRaised = other.isHandRaised();
        userId = other.getUserId();
        rosterId = other.getRosterId();
        muted = other.isMuted();
        blocked = other.isBlocked();
        windowMode = other.getWindowMode();
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getUserName()).append(":").append(getUserId()).append(" videoStart=").append(isVideoStarted())
                .append(" isBlocked=").append(blocked).append(" isPresenter=").append(isPresenter());
        return stringBuilder.toString();
    }

    /**
     * Builds a state with the same field values by delegating to copyFrom; other must not be null.
     */
    public VideoParticipantState(VideoParticipantState other)
    {
        copyFrom(other);
    }
}
