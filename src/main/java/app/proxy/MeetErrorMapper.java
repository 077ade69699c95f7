/*
 * Turns an audio or recording failure event into a MeetError built with SdkError.fromCode. Event
 * 10 is mapped by error code alone, and code 31 is further split by session type. Any other event
 * compares the code against AudioErrorCode values. A code matched by neither branch keeps the
 * generic result built from code 1.
 */
package app.proxy;

import com.belrazo.audio.AudioErrorCode;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetRecordingEvents;

import app.meetings.error.SdkError;

public final class MeetErrorMapper {
    public static MeetError mapAudioError(MeetRecordingEvents.SessionType type, int eventId, int errorCode) {
        MeetError error = SdkError.fromCode(1);
        // For event 10, code 32 gives 1028. Code 31 gives 1027 for an Audio session and 1283 for
        // any other type. Other codes stay at 1.
        if(eventId == 10){
            switch (errorCode) {
                case 32:
                    error = SdkError.fromCode(1028);
                    break;
                case 31:
                    error = type == MeetRecordingEvents.SessionType.Audio ? SdkError.fromCode(1027) : SdkError.fromCode(1283);
                    break;
            }
        } else {
            // Both proxy errors give 3, and the playback and recording device errors both give
            // 1032.
            if (errorCode == AudioErrorCode.NETWORK_PROXY_PASSWD.getValue() || errorCode == AudioErrorCode.NETWORK_PROXY_FAILED.getValue()) {
                error = SdkError.fromCode(3);
            } else if (errorCode == AudioErrorCode.INVALID_STATE.getValue()) {
                error = SdkError.fromCode(1030);
            } else if (errorCode == AudioErrorCode.TIMEOUT_JOINSERVER.getValue()) {
                error = SdkError.fromCode(1031);
            } else if (errorCode == AudioErrorCode.INTERNAL_SERVER.getValue()) {
                error = SdkError.fromCode(1033);
            } else if (errorCode == AudioErrorCode.AUDIO_CREATE_WEBRTC.getValue()) {
                error = SdkError.fromCode(1034);
            } else if (errorCode == AudioErrorCode.AUDIO_DEVICE_PLAYBACK.getValue() || errorCode == AudioErrorCode.AUDIO_DEVICE_RECORDING.getValue()) {
                error = SdkError.fromCode(1032);
            }
        }
        return error;
    }
}
