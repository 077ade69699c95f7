package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * The Zoom account's recording settings: which recordings the account allows and the auto
 * recording of a new meeting ("none", "local" or "cloud").
 */
class RecordSettings(
    @SerializedName("auto_recording")
    var autoRecording: String? = null,
    @SerializedName("cloud_recording")
    val isCloudRecording: Boolean = false,
    @SerializedName("local_recording")
    val isLocalRecording: Boolean = false
)
