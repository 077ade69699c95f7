/*
 * Maps the engine's integer error codes to enum constants and back, with UNKNOWN for codes not
 * listed.
 */
package com.belrazo.audio;

/**
 * Errors of the audio engine, with the codes the engine reports them by.
 */
public enum AudioErrorCode {
    NONE(0),
    INVALID_STATE(1),
    INVALID_PARAM(2),
    NETWORK_PROXY_FAILED(3),
    NETWORK_PROXY_PASSWD(4),
    TIMEOUT_JOINSERVER(5),
    INTERNAL_SERVER(6),
    AUDIO_CREATE_WEBRTC(7),
    AUDIO_DEVICE_PLAYBACK(8),
    AUDIO_DEVICE_RECORDING(9),
    UNKNOWN(-1);

    private final int value;

    AudioErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String) with an int lookup by linear scan; e.g. 7 gives
     * AUDIO_CREATE_WEBRTC, 42 gives UNKNOWN.
     */
    public static AudioErrorCode valueOf(int value) {
        for (AudioErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
