package app.signing.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A DocuSign link as the "moxo_docusign" session tag and a DocuSign transaction's data hold it: the
 * auth id, the DocuSign account and its base URI, the linked DocuSign email and, for a
 * transaction, the user who created the envelope and that user's DocuSign email.
 */
data class UserCredentials(
    @SerializedName("auth_id") val authId: String = "",
    @SerializedName("account_id") val accountId: String = "",
    @SerializedName("base_uri") val baseUri: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("creator_user_id") val creatorUserId: String = "",
    @SerializedName("creator_docusign_email") val creatorDSEmail: String = ""
) {
    constructor(json: JSONObject) : this(
        json.optString("auth_id"), json.optString("account_id"), json.optString("base_uri"),
        json.optString("email"), json.optString("creator_user_id"), json.optString("creator_docusign_email")
    )
}
