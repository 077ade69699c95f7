/*
 * Request model for creating a FenvaRia, read and written by Gson through the SerializedName keys.
 * It holds top-level timing values, nested session settings, the host and participants, meet type,
 * and vendor auth details. Every property is optional with a default, so an object can be built
 * empty and filled in step by step. The nested User class loosens equality so that one shared
 * non-empty identifier is enough to count two users as the same. It also keeps hashCode constant
 * so that hash-based collections agree with that looser test.
 */
package app.fenvaria

import android.text.TextUtils
import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin also generates a no-argument
 * constructor for this class.
 */
data class CreateFenvaRia(
    @SerializedName("duration") var duration: Long = 0,
    @SerializedName("schedule_window") var scheduleWindow: Long = 0,
    @SerializedName("session") var session: Session? = null,
    @SerializedName("host") var host: User? = null,
    @SerializedName("participants") var participants: MutableList<User>? = null,
    @SerializedName("meetType") var meetType: String? = null,
    @SerializedName("vendorAuthInfo") var vendorAuthInfo: VendorAuthInfo? = null
) {

    /*
        This class is a data model for the Request data that is transmitted for creating a 'FenvaRia'.
     */

    data class Session (
        @SerializedName("board_id") var boardId: String? = null,
        @SerializedName("session_key") var sessionKey: String? = null,
        @SerializedName("auto_recording") var autoRecording: Boolean? = null,
        @SerializedName("mute_upon_entry") var muteUponEntry: Boolean? = null,
        @SerializedName("participant_video_on") var participantVideoOn: Boolean? = null,
        @SerializedName("host_video_on") var hostVideoOn: Boolean? = null,
        @SerializedName("enable_waiting_room") var enableWaitingRoom: Boolean? = null,
        @SerializedName("waiting_room_audience") var waitingRoomAudience: String? = null,
        @SerializedName("password_protected") var passwordProtected: Boolean? = null,
        @SerializedName("is_private") var isPrivate: Boolean? = null,
        @SerializedName("topic") var topic: String? = null,
        @SerializedName("location") var location: String? = null,
        @SerializedName("vendor_recording_type") var vendorRecordingType: String? = null
    )

    /**
     * The generated copy, toString and componentN functions remain, but the equals and hashCode
     * overrides below replace the generated field-by-field comparison.
     */
    data class User(
        @SerializedName("id") var id: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("email") var email: String? = null,
        @SerializedName("phone") var phone: String? = null) {

        // Users match on a shared non-empty id, email or phone
        override fun equals(other: Any?): Boolean {
            // Anything that is not a User, including null, never matches.
            if (other !is User) return false
            // TextUtils.isEmpty is true for null or "", so a missing field on either side never
            // matches. The checks run in order, and a differing id does not stop the later ones:
            // ids "a" and "b" with the same email still return true on the email branch.
            if (!TextUtils.isEmpty(this.id) && !TextUtils.isEmpty((other as User).id) && TextUtils.equals(
                    this.id,
                    other.id
                )
            ) {
                return true;
            } else if (!TextUtils.isEmpty(this.email) && !TextUtils.isEmpty((other as User).email) && TextUtils.equals(
                    this.email,
                    other.email
                )
            ) {
                return true;
            } else if (!TextUtils.isEmpty(this.phone) && !TextUtils.isEmpty((other as User).phone) && TextUtils.equals(
                    this.phone,
                    other.phone
                )
            ) {
                return true;
            }
            // No shared non-empty id, email or phone.
            return false
        }

        // Users can match on any one of several fields, so all users share one hash code.
        override fun hashCode(): Int = 0

    }

    /**
     * This class keeps the generated data-class equality, so all three fields must be equal,
     * unlike User.
     */
    data class VendorAuthInfo(
        @SerializedName("auth_id") var authId: String? = null,
        @SerializedName("user_id") var userId: String? = null,
        @SerializedName("login_account") var loginAccount: String? = null
    )
}
