/*
 * Models a reply carrying one user profile under data, keyed by camelCase names such as
 * userPrincipalName and displayName, plus the extra keys auth_id and moxo_user_id. Outside code
 * can read only mail, allowedOnlineMeetingProviders, authId and moxoUserId. The remaining fields
 * are private and show up only in toString and the data class equality.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class TeamsUserInfoResp(
    @SerializedName("data")
    val data: TeamsUser? = null
): ApiResponse() {
    override fun toString(): String {
        return "IxlaLiaUserInfo(data=$data)"
    }

    /**
     * authId and moxoUserId are vars that default to an empty string rather than null, so code can
     * fill them in after the profile is parsed. type defaults to 0 when the key is absent.
     */
    data class TeamsUser(
        @SerializedName("id")
        private val id: String? = null,
        @SerializedName("userPrincipalName")
        private val userPrincipalName: String? = null,
        @SerializedName("displayName")
        private val displayName: String? = null,
        @SerializedName("surname")
        private val surname: String? = null,
        @SerializedName("givenName")
        private val givenName: String? = null,
        @SerializedName("preferredLanguage")
        private val preferredLanguage: String? = null,
        @SerializedName("mail")
        val mail: String? = null,
        @SerializedName("mobilePhone")
        private val mobilePhone: String? = null,
        @SerializedName("jobTitle")
        private val jobTitle: String? = null,
        @SerializedName("officeLocation")
        private val officeLocation: String? = null,
        @SerializedName("businessPhones")
        private val businessPhones: List<String>? = null,
        @SerializedName("allowedOnlineMeetingProviders")
        val allowedOnlineMeetingProviders: List<String>? = null,
        @SerializedName("type")
        private val type: Int = 0,

        @SerializedName("auth_id")
        var authId: String = "",

        @SerializedName("moxo_user_id")
        var moxoUserId: String = "",
    ) {
        /**
         * Lists every field, private ones included, so the whole profile appears wherever this
         * object is printed.
         */
        override fun toString(): String {
            return "Item(id=$id, userPrincipalName=$userPrincipalName, displayName=$displayName, " +
                    "surname=$surname, givenName=$givenName, preferredLanguage=$preferredLanguage, " +
                    "mail=$mail, mobilePhone=$mobilePhone, jobTitle=$jobTitle, " +
                    "officeLocation=$officeLocation, businessPhones=$businessPhones, " +
                    "allowedOnlineMeetingProviders=$allowedOnlineMeetingProviders, type=$type, authId=$authId, moxoUserId=$moxoUserId)"
        }
    }

}
