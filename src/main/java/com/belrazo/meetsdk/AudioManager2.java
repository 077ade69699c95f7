package com.belrazo.meetsdk;

import java.util.List;

public interface AudioManager2 {

    /**
     * AudioListener callback for audio events.
     */
    interface AudioListener {
        /**
         * Callback when other participants stream quality changes.
         *
         * @param audioManager AudioManager object.
         * @param streamStatus Stream status of the participants in the session.
         */
        void onStreamStatusChanged(AudioManager2 audioManager, List<StreamStatus> streamStatus);

        /**
         * Callback when other participants' audio turned on.
         *
         * @param audioManager AudioManager object.
         */
        void onAudioStarted(AudioManager2 audioManager);

        /**
         * Callback when other participants' audio turned off.
         *
         * @param audioManager AudioManager object.
         */
        void onAudioStopped(AudioManager2 audioManager);

        /**
         * Callback when user leaves or joins in audio-enabled session, or other participants turn on/off the
         * audio.
         *
         * @param audioManager AudioManager object.
         * @param participants participant list, which is the other users' information.
         */
        void onParticipantsChanged(AudioManager2 audioManager, List<MeetParticipant> participants);

        /**
         * Callback when audio is muted.
         *
         * @param audioManager AudioManager object.
         */
        void onAudioMuted(AudioManager2 audioManager);

        /**
         * Callback when audio is resumed.
         *
         * @param audioManager AudioManager object.
         */
        void onAudioResumed(AudioManager2 audioManager);

        /**
         * Callback when an audio error occurs.
         *
         * @param audioManager AudioManager object.
         */
        void onAudioError(AudioManager2 audioManager, MeetError error);
    }

    /**
     * The numeric value rises as quality drops: 0 is Good and 3 is Bad. fromValue relies on these
     * values being unique.
     */
    enum NetworkQuality {
        Good(0),
        Medium(1),
        Weak(2),
        Bad(3);

        private int value;

        NetworkQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Create a NetworkQuality from int value.
         * @param value The int value.
         * @return NetworkQuality
         */
        public static NetworkQuality fromValue(int value) {
            // A linear scan over the four constants that matches on getValue, not on ordinal.
            for (NetworkQuality networkQuality : NetworkQuality.values()) {
                if (networkQuality.getValue() == value) {
                    return networkQuality;
                }
            }
            // Any unknown value falls back to Good. For example, fromValue(7) or fromValue(-1)
            // returns Good rather than failing.
            return NetworkQuality.Good;
        }
    }

    void startAudio(MeetCallback<Void> callback);

    void stopAudio(MeetCallback<Void> callback);

    void muteAll(MeetCallback<Void> callback);

    /**
     * Applied directly with no callback, unlike the start, stop and mute calls.
     */
    void setSpeakerEnabled(boolean enable);

    /**
     * Plain holder with public fields. Either field may be null unless it has been assigned.
     */
    class StreamStatus {
        public MeetParticipant participant;
        public NetworkQuality quality;

    }
}
