package com.belrazo.audio;

/**
 * The network quality the engine measures for one audio stream (ssrc).
 */
public class AudioRosterNetwork {
    /** Same scale as the meet SDK's NetworkQuality: 0 unknown to 5 excellent. */
    public enum Quality {
        Unknown(0), VeryBad(1), Bad(2), Poor(3), Good(4), Excellent(5);

        private final int value;

        Quality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static Quality valueOf(int value) {
            for (Quality q : values()) {
                if (q.value == value) {
                    return q;
                }
            }
            return Unknown;
        }
    }

    public long ssrc;
    public Quality quality = Quality.Unknown;

    public AudioRosterNetwork() {
    }

    public AudioRosterNetwork(long ssrc, int quality) {
        this.ssrc = ssrc;
        this.quality = Quality.valueOf(quality);
    }
}
