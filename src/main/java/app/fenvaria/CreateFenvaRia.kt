package app.fenvaria

import android.text.TextUtils
import B5.c_2

data class CreateFenvaRia(
    @c_2("duration") var duration: Long = 0,
    @c_2("schedule_window") var schedule_window: Long = 0,
    @c_2("session") var session: Session? = null,
    @c_2("host") var host: User? = null,
    @c_2("participants") var participants: List<User>? = null,
    @c_2("meetType") var meetType: String? = null,
    @c_2("vendorAuthInfo") var vendorAuthInfo: VendorAuthInfo? = null
) {

    /*
        This class is a data model for the Request data that is transmitted for creating a 'FenvaRia'.
     */

    data class Session (
        @c_2("board_id") var board_id: String? = null,
        @c_2("session_key") var session_key: String? = null,
        @c_2("auto_recording") var auto_recording: Boolean? = null,
        @c_2("mute_upon_entry") var mute_upon_entry: Boolean? = null,
        @c_2("participant_video_on") var participant_video_on: Boolean? = null,
        @c_2("host_video_on") var host_video_on: Boolean? = null,
        @c_2("enable_waiting_room") var enable_waiting_room: Boolean? = null,
        @c_2("waiting_room_audience") var waitingRoomAudience: String? = null,
        @c_2("password_protected") var password_protected: Boolean? = null,
        @c_2("is_private") var is_private: Boolean? = null,
        @c_2("topic") var topic: String? = null,
        @c_2("location") var location: String? = null,
        @c_2("vendor_recording_type") var vendorRecordingType: String? = null
    )

    data class User(
        @c_2("id") var id: String? = null,
        @c_2("name") var name: String? = null,
        @c_2("email") var email: String? = null,
        @c_2("phone") var phone: String? = null) {

        // Users match on a shared non-empty id, email or phone
        override fun equals(other: Any?): Boolean {
            // The cast runs before any type check, so comparing with a non-User throws instead of
            // returning false.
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
            // Because hashCode still uses every field, equal users may hash differently, so sets
            // and map keys can hold duplicates.
            return false
        }

    }

    /**
     * All fields are nullable and default to null, so an empty instance can be built.
     */
    data class VendorAuthInfo(
        @c_2("auth_id") var auth_id: String? = null,
        @c_2("user_id") var user_id: String? = null,
        @c_2("login_account") var login_account: String? = null
    )
}
