/*
 * Maps each action kind to the lowercase string code it is stored under, and looks up the kind
 * from such a code, matching codes exactly and case-sensitively.
 */
package app.feed.filerequest

import java.util.NoSuchElementException

enum class ActionType(private val value: String) {
    TODO("todo"),
    SIGNATURE("signature"),
    APPROVAL("approval"),
    ACKNOWLEDGE("acknowledge"),
    FILE_REQUEST("file_request"),
    MEET_REQUEST("meet_request"),
    FORM_FILLING("form"),
    LAUNCH_WEB_APP("launch_web_app"),
    TRANSACTION("transaction"),
    WORKFLOW_STEP("workflow_step"),
    INTEGRATION("integration"),
    NEW_TODO("transaction_todo"),
    DECISION("decision"),
    PDF_FORM("pdf_form");

    fun getValue(): String {
        return value
    }

    companion object {
        @JvmStatic
        fun fromValue(value: String): ActionType {
            for (type in values()) {
                if (type.value == value) {
                    return type
                }
            }
            throw NoSuchElementException("Array contains no element matching the predicate.")
        }
    }
}
