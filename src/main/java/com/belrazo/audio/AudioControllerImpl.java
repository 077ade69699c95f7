/*
 * Wraps the native audio engine behind the AudioController calls. The constructor creates the
 * engine and keeps its handle. Each call checks the handle: 0 means the engine is gone, which
 * gives INVALID_STATE, NotJoin or no action. Otherwise the call goes to the matching native method
 * with the handle. Result codes and engine events are both posted to the main looper, so callbacks
 * and the listener always run on the main thread, even when the native call has already returned.
 * After releaseMe the handle is 0 and later calls fall into that path.
 */
package com.belrazo.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.Arrays;

/**
 * The audio engine behind AudioController: each call goes to the native "mxaudio" engine through
 * the native methods below, and the engine reports back through the onNative* methods (from any
 * thread; they are handed to the listener on the main thread). A native call returns the
 * engine's error code, 0 on success; ApiCallback hears it on the main thread.
 */
final class AudioControllerImpl extends AudioController {
    private static final String TAG = "AudioControllerImpl";

    private final Context context;
    private final OnACEventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Engine handle from nativeCreate; 0 after releaseMe.
     */
    private long nativeHandle;

    AudioControllerImpl(Context context, OnACEventListener listener) {
        this.context = context;
        this.listener = listener;
        this.nativeHandle = nativeCreate();
        Log.i(TAG, "created, handle={}", nativeHandle);
    }

    /** Frees the native engine; the controller is not used afterwards. */
    void releaseMe() {
        // Setting the handle to 0 makes a second releaseMe a no-op and stops any later native call
        // from using freed memory.
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    public long getSSRC() {
        // Returns 0 when the engine is gone.
        return nativeHandle == 0 ? 0 : nativeGetSSRC(nativeHandle);
    }

    @Override
    public boolean isMuted() {
        return nativeHandle != 0 && nativeIsMuted(nativeHandle);
    }

    @Override
    public void joinAudio(AudioConfig cfg, NetworkProxy networkInfo, ApiCallback callback) {
        // Safe to log with a null cfg; both parts are guarded.
        Log.i(TAG, "joinAudio: tpConfig={}, muted={}", cfg != null ? cfg.tpConfig : null, cfg != null && cfg.bJoinMuted);
        // A null cfg is rejected with INVALID_PARAM before the handle is checked.
        if (cfg == null) {
            deliver(callback, AudioErrorCode.INVALID_PARAM.getValue());
            return;
        }
        deliver(callback, nativeHandle == 0 ? AudioErrorCode.INVALID_STATE.getValue() : nativeJoinAudio(nativeHandle, cfg, networkInfo));
    }

    @Override
    public void leaveAudio(ApiCallback callback) {
        deliver(callback, nativeHandle == 0 ? AudioErrorCode.INVALID_STATE.getValue() : nativeLeaveAudio(nativeHandle));
    }

    @Override
    public AudioStatus getAudioStatusById(String partId) {
        // The engine's int is mapped with AudioStatus.valueOf; a released engine reports NotJoin.
        return nativeHandle == 0 ? AudioStatus.NotJoin : AudioStatus.valueOf(nativeGetAudioStatusById(nativeHandle, partId));
    }

    @Override
    public AudioStatus getAudioStatusBySSRC(long ssrc) {
        return nativeHandle == 0 ? AudioStatus.NotJoin : AudioStatus.valueOf(nativeGetAudioStatusBySSRC(nativeHandle, ssrc));
    }

    @Override
    public void muteSelf(ApiCallback callback) {
        deliver(callback, nativeHandle == 0 ? AudioErrorCode.INVALID_STATE.getValue() : nativeMuteSelf(nativeHandle, true));
    }

    @Override
    public void unmuteSelf(ApiCallback callback) {
        deliver(callback, nativeHandle == 0 ? AudioErrorCode.INVALID_STATE.getValue() : nativeMuteSelf(nativeHandle, false));
    }

    @Override
    public void mutePeer(String partId, ApiCallback callback) {
        // The peer is given either by id with ssrc 0, or by ssrc with a null id.
        deliver(callback, nativeHandle == 0 ? AudioErrorCode.INVALID_STATE.getValue() : nativeMutePeer(nativeHandle, partId, 0, true));
    }

    @Override
    public void mutePeer(Long SSRC, ApiCallback callback) {
        // A null SSRC is answered with INVALID_STATE without calling the engine.
        deliver(callback, nativeHandle == 0 || SSRC == null ? AudioErrorCode.INVALID_STATE.getValue() : nativeMutePeer(nativeHandle, null, SSRC, true));
    }

    @Override
    public void unmutePeer(String partId, ApiCallback callback) {
        deliver(callback, nativeHandle == 0 ? AudioErrorCode.INVALID_STATE.getValue() : nativeMutePeer(nativeHandle, partId, 0, false));
    }

    @Override
    public void unmutePeer(Long SSRC, ApiCallback callback) {
        deliver(callback, nativeHandle == 0 || SSRC == null ? AudioErrorCode.INVALID_STATE.getValue() : nativeMutePeer(nativeHandle, null, SSRC, false));
    }

    @Override
    public void muteAll(ApiCallback callback) {
        deliver(callback, nativeHandle == 0 ? AudioErrorCode.INVALID_STATE.getValue() : nativeMuteAll(nativeHandle));
    }

    @Override
    public void sendDTMF(char digit, ApiCallback callback) {
        deliver(callback, nativeHandle == 0 ? AudioErrorCode.INVALID_STATE.getValue() : nativeSendDTMF(nativeHandle, digit));
    }

    @Override
    public void setNSStatus(boolean ns) {
        // No callback: with the engine gone the setting is silently dropped.
        if (nativeHandle != 0) {
            nativeSetNSStatus(nativeHandle, ns);
        }
    }

    @Override
    public void setAECMode(int mode) {
        if (nativeHandle != 0) {
            nativeSetAECMode(nativeHandle, mode);
        }
    }

    /**
     * A null callback means the caller ignores the result; the native call has still been made.
     * Code 0 (NONE) leads to onSuccess; any other code, say 3, goes to
     * onFailed(AudioErrorCode.valueOf(3)).
     */
    private void deliver(ApiCallback callback, int code) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            if (code == AudioErrorCode.NONE.getValue()) {
                callback.onSuccess();
            } else {
                callback.onFailed(AudioErrorCode.valueOf(code));
            }
        });
    }

    private void post(Runnable event) {
        // Without a listener, events are dropped. This check also keeps the posted lambdas from
        // using a null listener.
        if (listener != null) {
            mainHandler.post(event);
        }
    }

    // Called by the native engine.

    private void onNativeStatus(int state) {
        // The engine calls these methods through JNI by name and signature, so renaming them or
        // changing their parameters cuts off its events.
        post(() -> listener.onACStatusNotification(this, AudioSessionState.valueOf(state)));
    }

    private void onNativeRostersUpdated(AudioRoster[] rosters, long rosterVersion) {
        // Arrays.asList wraps the native array without copying it.
        post(() -> listener.onACRostersUpdated(this, Arrays.asList(rosters), rosterVersion));
    }

    private void onNativeRostersLeft(AudioRoster[] rosters) {
        post(() -> listener.onACRostersLeft(this, Arrays.asList(rosters)));
    }

    private void onNativeMuteByHost() {
        post(() -> listener.onACMuteByHost(this));
    }

    private void onNativeError(int code) {
        post(() -> listener.onACError(this, AudioErrorCode.valueOf(code)));
    }

    private void onNativeVolumeLevel(long ssrc, long volumeLevel) {
        post(() -> listener.onACDeviceVolumeLevel(this, ssrc, volumeLevel));
    }

    /**
     * The participants array is passed on as it is, not wrapped.
     */
    private void onNativeNetworkInfo(AudioRosterNetwork[] participants) {
        post(() -> listener.onACRosterNetworkInfo(this, participants));
    }

    private void onNativeActiveSpeakers(long[] ssrcs, String[] participants) {
        post(() -> listener.onACActiveSpeakers(this, ssrcs, participants));
    }

    private void onNativeVoiceActivityStart() {
        post(() -> listener.onACVoiceActivityStart(this));
    }

    private native long nativeCreate();

    private native void nativeDestroy(long handle);

    private native long nativeGetSSRC(long handle);

    private native boolean nativeIsMuted(long handle);

    private native int nativeJoinAudio(long handle, AudioConfig cfg, NetworkProxy proxy);

    private native int nativeLeaveAudio(long handle);

    private native int nativeGetAudioStatusById(long handle, String partId);

    private native int nativeGetAudioStatusBySSRC(long handle, long ssrc);

    private native int nativeMuteSelf(long handle, boolean mute);

    private native int nativeMutePeer(long handle, String partId, long ssrc, boolean mute);

    private native int nativeMuteAll(long handle);

    private native int nativeSendDTMF(long handle, char digit);

    private native void nativeSetNSStatus(long handle, boolean ns);

    private native void nativeSetAECMode(long handle, int mode);
}
