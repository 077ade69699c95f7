package meet

import com.google.gson.annotations.SerializedName

/**
 * Gson entry for one transcript line; defaults apply to fields absent from the JSON.
 */
data class MeetTranscript(
    @SerializedName("id")
    val id: String = "",
    @SerializedName(value = "start")
    val start: Long = 0L,
    @SerializedName(value = "end")
    val end: Long = 0L,
    @SerializedName("text")
    val text: String? = "",
    @SerializedName(value = "name")
    val name: String? = "",
    @SerializedName(value = "userid")
    val userid: String? = "",
    @SerializedName(value = "edited")
    val edited: Boolean = false
) {
    /** The line's times (ms) and speaker under the names the player and its list read. */
    val startTime: Long get() = start
    val endTime: Long get() = end
    val userId: String? get() = userid
    val speakerName: String? get() = name
}
