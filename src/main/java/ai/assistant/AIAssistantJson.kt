/*
 * Builds and reads the ai_assistant JSON that links a feed item to a board. The two builders wrap
 * a board id and display name under the ai_assistant key. parseCustomData reads the same shape
 * back from a feed's custom data into AICustomData using Gson.
 */
package ai.assistant

import app.image.BinderUtil
import app.model.Board
import app.model.Feed
import app.model.UserBinder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

class AIAssistantJson {

    companion object {
        @JvmStatic
        fun toWorkspaceJson(workspace: Board): String {
            val json = JSONObject()
            // If a JSONException interrupts the building, result keeps its initial empty value, so
            // callers get an empty string rather than an exception.
            var result = ""
            try {
                json.put("context_board_id", workspace.getObjectId())
                json.put("context_board_name", BinderUtil.getChannelDisplayName(workspace))
                val wrapper = JSONObject()
                wrapper.put("ai_assistant", json)
                result = wrapper.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return result
        }

        @JvmStatic
        fun toBoardJson(workspace: UserBinder): String {
            val json = JSONObject()
            var result = ""
            try {
                json.put("context_board_id", workspace.getBoardId())
                // Same shape as toWorkspaceJson, but the name comes from the meet display name and
                // the id from getBoardId.
                json.put("context_board_name", BinderUtil.getMeetDisplayName(workspace))
                val wrapper = JSONObject()
                wrapper.put("ai_assistant", json)
                result = wrapper.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return result
        }

        @JvmStatic
        fun parseCustomData(comment: Feed): AICustomData? {
            // Null or empty custom data returns null without calling Gson. Malformed JSON text
            // makes Gson throw instead.
            return if (comment.getCustomData().isNullOrEmpty()) {
                null
            } else Gson().fromJson(comment.getCustomData(), AICustomData::class.java)
        }
    }

    /**
     * The serialized names match the keys written by the two builders, so their output parses back
     * into this pair of classes.
     */
    data class AICustomData(
        @SerializedName(value = "ai_assistant")
        var aiAssistant: AIAssistant
    )

    data class AIAssistant(
        @SerializedName(value = "context_board_id")
        var contextBoardId: String,

        @SerializedName(value = "context_board_name")
        var contextBoardName: String
    )
}
