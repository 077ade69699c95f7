/*
 * Holds a pending task that is either a link, with a uri and link type, or an Android Intent,
 * along with display text, an optional document and completed and enabled flags. It travels
 * between components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so both must change together.
 */
package app.task

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.model.UserBinder

class PendingTask(private val taskType: Int) : Parcelable {

    /**
     * Defaults to TASK_LINK and is set only by the (linkType, uri) constructor and the parcel
     * constructor, so an intent task always reports isIntentLinkType as false.
     */
    private var linkType = TASK_LINK
    var uri: Uri? = null
    var intent: Intent? = null
    var title: String? = null
    var subtitle: String? = null
    var document: UserBinder? = null
    var completed: Boolean = false
    var enabled: Boolean = true
    /**
     * Fixed from taskType at construction. The (linkType, uri) constructor always passes
     * TASK_LINK, so PendingTask(TASK_INTENT, uri) is a link task whose isIntentLinkType is true.
     */
    val isLinkTask: Boolean = taskType == TASK_LINK
    val isIntentTask: Boolean = taskType == TASK_INTENT
    val isIntentLinkType: Boolean @JvmName("isIntentLinkType") get() = linkType == TASK_INTENT

    constructor(linkType: Int, uri: Uri?) : this(TASK_LINK) {
        this.linkType = linkType
        this.uri = uri
    }

    constructor(intent: Intent) : this(TASK_INTENT) {
        this.intent = intent
    }

    /**
     * taskType is read first because the primary constructor needs it. The rest follows write
     * order, and each boolean comes back from a single byte where any nonzero value means true.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        linkType = parcel.readInt()
        uri = parcel.readParcelable(Uri::class.java.classLoader)
        title = parcel.readString()
        subtitle = parcel.readString()
        document = parcel.readParcelable(UserBinder::class.java.classLoader)
        completed = parcel.readByte().toInt() != 0
        enabled = parcel.readByte().toInt() != 0
        intent = parcel.readParcelable(Intent::class.java.classLoader)
    }

    override fun describeContents(): Int = 0

    /**
     * Equality and hashCode use taskType, uri, title and intent, so two tasks compare equal only
     * when all of these match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingTask) return false
        return taskType == other.taskType && uri == other.uri && title == other.title &&
            intent == other.intent
    }

    /**
     * Hashes the same four fields that equals compares, which keeps equal tasks at equal hash
     * codes.
     */
    override fun hashCode(): Int = java.util.Objects.hash(taskType, uri, title, intent)

    override fun toString(): String {
        return "PendingTask(uri=" + uri + ")"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(taskType)
        parcel.writeInt(linkType)
        parcel.writeParcelable(uri, flags)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeParcelable(document, flags)
        parcel.writeByte((if (completed) 1 else 0).toByte())
        parcel.writeByte((if (enabled) 1 else 0).toByte())
        parcel.writeParcelable(intent, flags)
    }


    /**
     * Named CREATOR so that Android finds the static creator Parcelable classes require; it also
     * holds the task type constants.
     */
    companion object CREATOR : Parcelable.Creator<PendingTask> {

        const val TASK_LINK: Int = 100
        const val TASK_INTENT: Int = 200

        override fun createFromParcel(parcel: Parcel): PendingTask {
            return PendingTask(parcel)
        }

        override fun newArray(size: Int): Array<PendingTask?> {
            return arrayOfNulls(size)
        }
    }
}
