package com.belrazo.audio;

import android.content.Context;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXTracer;

import java.util.List;

/**
 * Audio Controller Interface.
 * <p>
 * User first needs to get {@link AudioController} instance by {@link #getInstance(Context, OnACEventListener)},
 * then joins audio session by {@link #joinAudio(AudioConfig, NetworkProxy, ApiCallback)}.
 * After session is joined, user can query the joined rosters and their properties via
 * {@link OnACEventListener#onACRostersUpdated(AudioController, List, long)}.
 * <p>
 * The volume level of this device is reported by
 * {@link OnACEventListener#onACDeviceVolumeLevel(AudioController, long, long)}.
 * <p>
 * The active voice speakers will be identified by {@link OnACEventListener#onACActiveSpeakers(AudioController, long[], String[])}.
 */
public abstract class AudioController {

    private static AudioController smAudioController = null;

    static {
        // Runs once when the class loads. The tracer is set up before the native library loads,
        // and a failed load throws on first use of this class.
        MXTracer.init();
        System.loadLibrary("mxaudio");
    }

    /**
     * Get Audio Controller instance.
     *
     * @param context    Application context.
     * @param evtHandler The event listener.
     * @return the instance
     * @throws Exception if the instance cannot be created
     */
    public static AudioController getInstance(Context context, OnACEventListener evtHandler) throws Exception {
        // Only the first call creates the instance. Later calls return it unchanged and ignore
        // their context and evtHandler, until releaseInstance clears it.
        if (smAudioController == null) {
            smAudioController = new AudioControllerImpl(context, evtHandler);
        }
        return smAudioController;
    }

    /**
     * Release Audio Controller instance
     */
    public static void releaseInstance() {
        if (smAudioController != null) {
            // The cast holds because getInstance only ever stores an AudioControllerImpl. The
            // instance is released before the reference is cleared, so the next getInstance builds
            // a fresh one. Calling this with no instance does nothing.
            AudioControllerImpl impl = (AudioControllerImpl) smAudioController;
            impl.releaseMe();
            smAudioController = null;
        }
    }

    /**
     * Get the value of SSRC for this device.
     *
     * @return The SSRC of this device.
     */
    public abstract long getSSRC();

    /**
     * Check whether the audio device is muted.
     *
     * @return true means muted, otherwise false.
     */
    public abstract boolean isMuted();

    /**
     * Join audio session
     *
     * @param cfg         the audio config
     * @param networkInfo Network information used for network switch event handling.
     * @param callback    Callback of this method
     */
    public abstract void joinAudio(AudioConfig cfg, NetworkProxy networkInfo, ApiCallback callback);

    /**
     * Leave audio session
     *
     * @param callback Callback of this method
     */
    public abstract void leaveAudio(ApiCallback callback);

    /**
     * Get audio status of given roster
     *
     * @param partId partId of the roster
     * @return the audio status
     */
    public abstract AudioStatus getAudioStatusById(String partId);


    /**
     * Get audio status of given roster
     *
     * @param ssrc SSRC of the roster
     * @return the audio status
     */
    public abstract AudioStatus getAudioStatusBySSRC(long ssrc);

    /**
     * Mute the microphone of this device.
     *
     * @param callback Callback of this method
     */
    public abstract void muteSelf(ApiCallback callback);

    /**
     * Unmute the microphone of this device.
     *
     * @param callback Callback of this method
     */
    public abstract void unmuteSelf(ApiCallback callback);

    /**
     * Peers can be addressed by partId or by SSRC. A literal null argument will not compile,
     * because both overloads accept it.
     */
    public abstract void mutePeer(String partId, ApiCallback callback);

    public abstract void mutePeer(Long SSRC, ApiCallback callback);

    /**
     * unmute single participant.
     * @param partId partId of the participant
     */
    public abstract void unmutePeer(String partId, ApiCallback callback);

    /**
     * SSRC is a boxed Long here, while getAudioStatusBySSRC takes a primitive long.
     */
    public abstract void unmutePeer(Long SSRC, ApiCallback callback);

    /**
     * Mute all the participants in the meet.
     */
    public abstract void muteAll(ApiCallback callback);

    /**
     * Send DTMF (dual-tone multi-frequency) with given digit
     *
     * @param digit DTMF digit
     */
    public abstract void sendDTMF(char digit, ApiCallback callback);

    /**
     * @param ns - Whether NS (noise suppression) is on or off.
     */
    public abstract void setNSStatus(boolean ns);

    /**
     * @param mode - the AEC (acoustic echo cancellation) mode.
     */
    public abstract void setAECMode(int mode);
    /**
     * Audio session states
     */
    public enum AudioSessionState {
        /**
         * Each value pairs with an int code read by getValue and resolved by valueOf(int).
         */
        None(0x00),     //!< No session state
        Joining(0x01),  //!< Session is joining but not successfully joined yet
        Joined(0x02),   //!< Session is joined successfully
        Leaving(0x03),  //!< Session is leaving but not completely left yet
        Left(0x04);     //!< Session is completely left

        private int value = 0;

        private AudioSessionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * This int overload sits beside the built-in valueOf(String). It never throws: any unknown
         * code falls back to None.
         */
        public static AudioSessionState valueOf(int value) {
            for (AudioSessionState ns : AudioSessionState.values()) {
                if (ns.getValue() == value) {
                    return ns;
                }
            }
            // For example, valueOf(2) gives Joined, while valueOf(7) gives None.
            return None;
        }
    }

    public enum AudioStatus {
        NotJoin(0x00),     //!< does not join audio
        Muted(0x01),       //!< muted status of audio
        Unmuted(0x02);     //!< unmuted status of audio

        private int value = 0;

        private AudioStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Unknown codes fall back to NotJoin rather than throwing. For example, valueOf(1) gives
         * Muted and valueOf(9) gives NotJoin.
         */
        public static AudioStatus valueOf(int value) {
            for (AudioStatus ns : AudioStatus.values()) {
                if (ns.getValue() == value) {
                    return ns;
                }
            }
            return NotJoin;
        }
    }

    public interface OnACEventListener {

        /**
         * Notify the audio session state.
         *
         * @param ac    The audio controller
         * @param state the audio session state
         */
        void onACStatusNotification(AudioController ac, AudioSessionState state);

        /**
         * Notify that current rosters are updated.
         *
         * @param ac the audio controller
         * @param rosters the updated rosters.
         * @param rosterVersion the version of the joined rosters
         */
        void onACRostersUpdated(AudioController ac, List<AudioRoster> rosters, long rosterVersion);

        /**
         * Notify the rosters that just left.
         *
         * @param ac the audio controller
         * @param rosters the rosters who just left
         */
        void onACRostersLeft(AudioController ac, List<AudioRoster> rosters);

        /**
         * Called when muted by host.
         *
         * @param ac The audio controller
         */
        void onACMuteByHost(AudioController ac);

        /**
         * Called on any error.
         *
         * @param ac       The audio controller
         * @param errorCode The error code
         */
        void onACError(AudioController ac, AudioErrorCode errorCode);

        /**
         * Give the volume level of the current device.
         *
         * @param ac the audio controller
         * @param ssrc The SSRC of the device.
         * @param volumeLevel Volume value.
         */
        void onACDeviceVolumeLevel(AudioController ac, long ssrc, long volumeLevel);

        /**
         * Give the network information of the participants.
         *
         * @param ac the audio controller
         * @param participants network information of the participants
         */
        void onACRosterNetworkInfo(AudioController ac, AudioRosterNetwork[] participants);

        /**
         * Notify the participants who are talking.
         *
         * @param ac          the audio controller
         * @param ssrcs       SSRC of the participants who are talking, nullable
         * @param participant partId of the participants who are talking, nullable
         */
        void onACActiveSpeakers(AudioController ac, long[] ssrcs, String[] participant);

        /**
         * Called when voice activity starts on this device.
         *
         * @param ac The audio controller.
         */
        void onACVoiceActivityStart(AudioController ac);
    }

    /**
     * Audio join audio/leave audio callback
     */
    public interface ApiCallback {
        /**
         * Call on success.
         */
        void onSuccess();

        /**
         * Call on failure.
         *
         * @param error The error code.
         */
        void onFailed(AudioErrorCode error);
    }

}
