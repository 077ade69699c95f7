package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * Models a transcription reply with language, text, duration and cost, and lets outside code read
 * only text. equals and hashCode are written by hand over these four fields, so two replies with
 * different inherited code or message values still count as equal.
 */
class TranscriptResponse: ApiResponse() {
    @SerializedName("language")
    private var language: String? = null

    @SerializedName("text")
    var text: String? = null
        private set

    @SerializedName("duration")
    private var duration = 0f

    @SerializedName("cost")
    private var cost = 0f

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TranscriptResponse) return false
        if (language != other.language) return false
        if (text != other.text) return false
        // Floats are compared with compareTo, so NaN equals NaN and 0.0 differs from -0.0. This
        // matches the toBits values used in hashCode.
        if (duration.compareTo(other.duration) != 0) return false
        return cost.compareTo(other.cost) == 0
    }

    override fun hashCode(): Int {
        var result = language?.hashCode() ?: 0
        result = result * 31 + (text?.hashCode() ?: 0)
        result = result * 31 + duration.toBits()
        result = result * 31 + cost.toBits()
        return result
    }

    override fun toString(): String {
        return "TranscriptResp(lang=$language, text=$text, duration=$duration, cost=$cost)"
    }
}
