package model;

import com.google.gson.annotations.SerializedName;

/**
 * The speech service's answer to a transcription (SpeechService.transcribe): a result code
 * (0 = transcribed) and the recognised text.
 */
public class TranscribeResponse {

    @SerializedName("code")
    private Integer code;

    @SerializedName("text")
    private String text;

    public TranscribeResponse() {
    }

    public TranscribeResponse(Integer code, String text) {
        this.code = code;
        this.text = text;
    }

    /** 0 when the audio was transcribed; null when the answer carried no code. */
    public Integer getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "TranscribeResponse{code=" + code + ", text=" + text + "}";
    }
}
