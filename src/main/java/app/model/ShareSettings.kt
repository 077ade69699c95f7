/*
 * Exposes share settings read from the entity's stored fields, with a missing token returned as an
 * empty string.
 */
package app.model

class ShareSettings : EntityBase {
    /**
     * Read once on first access and then reused, unlike the other fields, which are read again on
     * every get.
     */
    private val sequenceLoader: Long by lazy { getLong2("sequence") }

    val token: String
        get() = getString("token") ?: ""

    val isMemberOnly: Boolean
        get() = getBoolean("member_only")

    val isShareToken: Boolean
        get() = getBoolean("is_share_token")

    constructor(objectId: String, itemId: String) : super(objectId, itemId)

    fun getSequence(): Long {
        return sequenceLoader
    }
}
