package com.belrazo.meetsdk;

import java.util.List;

/**
 * The audio (VoIP) part of a joined meeting: muting, leaving, and what it reports while joined.
 * audio.AudioProviderImpl implements it over the audio engine (a device).
 */
public interface MeetAudio {

    /** Told about the joined audio. */
    interface AudioListener {
        void onJoining(MeetAudio audio);

        void onJoined(MeetAudio audio);

        void onError(MeetAudio audio, MeetError error);

        void onMuteByHost(MeetAudio audio);

        void onActiveSpeakers(MeetAudio audio, List<MeetParticipant> speakers);

        void onNetworkInfo(MeetAudio audio, List<NetworkInfo> infos);

        void onVoiceActivityStart(MeetAudio audio);
    }

    /** How well a participant's audio gets through, as the engine grades it (0 unknown .. 5 excellent). */
    enum NetworkQuality {
        Unknown(0), VeryBad(1), Bad(2), Poor(3), Good(4), Excellent(5);

        private final int value;

        NetworkQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Values outside the scale are Unknown. */
        public static NetworkQuality toQuality(int value) {
            for (NetworkQuality quality : values()) {
                if (quality.value == value) {
                    return quality;
                }
            }
            return Unknown;
        }
    }

    /** A participant's audio network quality. */
    class NetworkInfo {
        public MeetParticipant participant;
        public NetworkQuality quality;

        @Override
        public String toString() {
            return "NetworkInfo{participant=" + participant + ", quality=" + quality + '}';
        }
    }

    void mute(MeetCallback<Void> callback);

    void unmute(MeetCallback<Void> callback);

    void quitVoip(MeetCallback<Void> callback);

    void setNoiseSuppression(boolean enabled);
}
