/*
 * Keeps one controller's join and mute state in fields and answers its engine calls from them.
 * Joining reads the roster id, meet id and join-muted flag from the config by reflection and uses
 * the handle as the SSRC. It then reports JOINING, JOINED and a one-entry roster back to the
 * controller. Mute, leave and peer-status calls go through Core's audio and boolValue. Handles
 * come from one counter shared by all instances and guarded by the class lock. Leave, self-mute,
 * peer-mute, mute-all and DTMF return INVALID_STATE unless joined.
 */
package standin.shadows;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;

/**
 * Stands in for the native audio engine behind com.belrazo.audio.AudioControllerImpl (library
 * mxaudio): it joins and leaves the meeting's audio and keeps this device's own mute state, but
 * no sound is captured or played and no other participant's audio reaches it. The engine's
 * reports (session state, this device's roster) go to the controller's own onNative* methods;
 * the meet's audio service (standin.core.Core.audio) hears this device join, mute and leave, and
 * mute another participant, and tells the engine the other participants' audio state (their rosters on the server).
 */
@Implements(className = "com.belrazo.audio.AudioControllerImpl", isInAndroidSdk = false)
public class ShadowAudioControllerImpl {

    private static final int NO_ERROR = 0;
    private static final int INVALID_STATE = 1;
    /** AudioSessionState values. */
    private static final int JOINING = 1;
    private static final int JOINED = 2;
    private static final int LEFT = 4;
    /** AudioStatus values. */
    private static final int NOT_JOINED = 0;
    private static final int MUTED = 1;
    private static final int UNMUTED = 2;
    private static long nextHandle = 1;

    @RealObject
    private Object controller;
    private long ssrc;
    private String confId;
    private String rosterId;
    private boolean joined;
    private boolean muted;

    @Implementation
    protected long nativeCreate() {
        synchronized (ShadowAudioControllerImpl.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected void nativeDestroy(long handle) {
        joined = false;
    }

    @Implementation
    protected long nativeGetSSRC(long handle) {
        return joined ? ssrc : 0;
    }

    @Implementation
    protected boolean nativeIsMuted(long handle) {
        return muted;
    }

    @Implementation
    protected int nativeJoinAudio(long handle, @ClassName("com.belrazo.audio.AudioConfig") Object cfg,
            @ClassName("com.belrazo.mxtp.NetworkProxy") Object proxy) {
        if (joined) {
            return INVALID_STATE;
        }
        Object tp = ReflectionHelpers.getField(cfg, "tpConfig");
        rosterId = tp == null ? null : ReflectionHelpers.getField(tp, "rosterId");
        confId = tp == null ? null : ReflectionHelpers.getField(tp, "meetId");
        muted = ReflectionHelpers.getField(cfg, "bJoinMuted");
        ssrc = handle;
        joined = true;
        standin.core.Core.get().audio(confId, rosterId, true, muted);
        status(JOINING);
        status(JOINED);
        Object rosters = Array.newInstance(ReflectionHelpers.loadClass(controller.getClass().getClassLoader(),
                "com.belrazo.audio.AudioRoster"), 1);
        Array.set(rosters, 0, roster());
        ReflectionHelpers.callInstanceMethod(controller, "onNativeRostersUpdated",
                ClassParameter.from(rosters.getClass(), rosters), ClassParameter.from(long.class, 1L));
        return NO_ERROR;
    }

    @Implementation
    protected int nativeLeaveAudio(long handle) {
        if (!joined) {
            return INVALID_STATE;
        }
        joined = false;
        standin.core.Core.get().audio(confId, rosterId, false, false);
        status(LEFT);
        return NO_ERROR;
    }

    @Implementation
    protected int nativeGetAudioStatusById(long handle, String partId) {
        if (!joined || partId == null) {
            return NOT_JOINED;
        }
        if (partId.equals(rosterId)) {
            return muted ? MUTED : UNMUTED;
        }
        standin.core.Core core = standin.core.Core.get();
        return !core.boolValue(confId, partId, "is_in_voip_session") ? NOT_JOINED
                : core.boolValue(confId, partId, "is_voip_muted") ? MUTED : UNMUTED;
    }

    @Implementation
    protected int nativeGetAudioStatusBySSRC(long handle, long ssrc) {
        return joined && ssrc == this.ssrc ? (muted ? MUTED : UNMUTED) : NOT_JOINED;
    }

    @Implementation
    protected int nativeMuteSelf(long handle, boolean mute) {
        if (!joined) {
            return INVALID_STATE;
        }
        muted = mute;
        standin.core.Core.get().audio(confId, rosterId, true, muted);
        return NO_ERROR;
    }

    /** The meet's audio service mutes (or unmutes) another participant in its audio, as their own device would. */
    @Implementation
    protected int nativeMutePeer(long handle, String partId, long ssrc, boolean mute) {
        if (joined && partId != null && standin.core.Core.get().boolValue(confId, partId, "is_in_voip_session")) {
            standin.core.Core.get().audio(confId, partId, true, mute);
        }
        return joined ? NO_ERROR : INVALID_STATE;
    }

    @Implementation
    protected int nativeMuteAll(long handle) {
        return joined ? NO_ERROR : INVALID_STATE;
    }

    @Implementation
    protected int nativeSendDTMF(long handle, char digit) {
        return joined ? NO_ERROR : INVALID_STATE;
    }

    @Implementation
    protected void nativeSetNSStatus(long handle, boolean ns) {
    }

    @Implementation
    protected void nativeSetAECMode(long handle, int mode) {
    }

    private Object roster() {
        return ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(controller.getClass().getClassLoader(),
                "com.belrazo.audio.AudioRoster"), ClassParameter.from(long.class, ssrc),
                ClassParameter.from(String.class, rosterId), ClassParameter.from(boolean.class, muted));
    }

    private void status(int state) {
        ReflectionHelpers.callInstanceMethod(controller, "onNativeStatus", ClassParameter.from(int.class, state));
    }
}
