/*
 * Models a reply whose data wraps one untyped "object" value. Both data and obj are private, so
 * other code sees them mainly through toString.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class MeetResponse(
    @SerializedName("data")
    private val data: MeetData? = null
): ApiResponse() {
    override fun toString(): String {
        return "MrMeetData(data=$data)"
    }

    data class MeetData(
        @SerializedName("object")
        private val obj: Any? = null
    ) {
        override fun toString(): String {
            return "Data(obj=$obj)"
        }
    }
}
