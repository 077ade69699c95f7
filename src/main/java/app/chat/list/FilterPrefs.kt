/*
 * Keeps the chat-list timeline mode and two filter sets as JSON strings in a SharedPreferences
 * file per user. Construction first moves any legacy v1 settings to v2 keys, so the getters read
 * only v2 keys. The mode is a ModeV2 pair of a chat-mode flag and the last non-chat mode, so going
 * back to chat mode keeps the earlier non-chat choice. Filters are stored separately for chat and
 * non-chat mode, chosen by the isChatMode argument.
 */
package app.chat.list

import android.content.Context
import android.content.SharedPreferences
import app.binder.MyProfileInteractorImpl
import org.json.JSONObject

class FilterPrefs(context: Context) {

    /**
     * The file name embeds the user id read from the profile interactor at construction, so an
     * instance keeps using that user's file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "user_cfg_" + MyProfileInteractorImpl.getInstance().permissions.userId, Context.MODE_PRIVATE
    )

    init {
        migrateV1()
    }

    private fun hasV1Keys(): Boolean {
        return prefs.contains("timeline_mode") ||
            prefs.contains("timeline_filter_unread") ||
            prefs.contains("timeline_filter_client") ||
            prefs.contains("timeline_filter_internal") ||
            prefs.contains("timeline_filter_direct") ||
            prefs.contains("timeline_filter_group") ||
            prefs.contains("timeline_filter_flow")
    }

    private fun hasV2Keys(): Boolean {
        return prefs.contains(KEY_MODE_V2) ||
            prefs.contains(KEY_FILTER_CHAT_V2) ||
            prefs.contains(KEY_FILTER_NON_CHAT_V2)
    }

    // Moves the legacy v1 settings to the v2 keys once, unless v2 keys already exist
    private fun migrateV1() {
        // Skips when nothing legacy exists or when v2 keys already exist; in the latter case any
        // v1 keys stay in place.
        if (!hasV1Keys() || hasV2Keys()) return
        // A missing legacy mode reads as 100, which fromLegacyMode turns into chat mode with
        // non-chat mode 500.
        val modeV2 = ModeV2.fromLegacyMode(prefs.getInt("timeline_mode", 100))
        // Each missing legacy flag keeps the value of a fresh FilterData.
        val oldFilter = FilterData().apply {
            unread = prefs.getBoolean("timeline_filter_unread", unread)
            client = prefs.getBoolean("timeline_filter_client", client)
            internal = prefs.getBoolean("timeline_filter_internal", internal)
            direct = prefs.getBoolean("timeline_filter_direct", direct)
            group = prefs.getBoolean("timeline_filter_group", group)
            flow = prefs.getBoolean("timeline_filter_flow", flow)
        }
        // The one legacy filter seeds both the chat and the non-chat filter keys.
        val oldFilterStr = oldFilter.toJson()
        val editor = prefs.edit()
        removeV1Keys(editor)
        editor.putString(KEY_MODE_V2, modeV2.toJson())
        editor.putString(KEY_FILTER_CHAT_V2, oldFilterStr)
        editor.putString(KEY_FILTER_NON_CHAT_V2, oldFilterStr)
        editor.apply()
    }

    private fun removeV1Keys(editor: SharedPreferences.Editor): SharedPreferences.Editor {
        return editor
            .remove("timeline_mode")
            .remove("timeline_filter_unread")
            .remove("timeline_filter_client")
            .remove("timeline_filter_internal")
            .remove("timeline_filter_direct")
            .remove("timeline_filter_group")
            .remove("timeline_filter_flow")
    }

    fun getTimelineMode(): Int {
        // An absent key yields an empty string, which parse turns into chat mode with 500. Chat
        // mode reports 100; otherwise the stored mode is clamped, so a stored 250 reads as 500.
        val v2 = ModeV2.parse(prefs.getString(KEY_MODE_V2, "")!!)
        return if (v2.isChatMode) 100 else clampMode(v2.nonChatMode)
    }

    fun getLegacyMode(): Int {
        // Ignores the chat flag: with defaults this returns 500, and after setTimelineMode(200)
        // then setTimelineMode(100) it returns 200.
        val v2 = ModeV2.parse(prefs.getString(KEY_MODE_V2, "")!!)
        return clampMode(v2.nonChatMode)
    }

    fun setTimelineMode(mode: Int) {
        val v2 = ModeV2.parse(prefs.getString(KEY_MODE_V2, "")!!)
        // Mode 100 only sets the flag and leaves the stored non-chat mode; other values are stored
        // unchecked and clamped on read.
        if (TimelineModes.isDefaultMode(mode)) {
            v2.isChatMode = true
        } else {
            v2.isChatMode = false
            v2.nonChatMode = mode
        }
        prefs.edit().putString(KEY_MODE_V2, v2.toJson()).apply()
    }

    fun getFilterData(isChatMode: Boolean): FilterData {
        return FilterData.fromJson(prefs.getString(filterKey(isChatMode), "")!!)
    }

    fun saveFilterData(filterData: FilterData, isChatMode: Boolean) {
        prefs.edit().putString(filterKey(isChatMode), filterData.toJson()).apply()
    }

    class ModeV2(
        var isChatMode: Boolean = true,
        var nonChatMode: Int = 500
    ) {

        fun toJson(): String {
            return JSONObject()
                .put("is_chat_mode", isChatMode)
                .put("non_chat_mode", nonChatMode)
                .toString()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ModeV2) return false
            if (isChatMode != other.isChatMode) return false
            if (nonChatMode != other.nonChatMode) return false
            return true
        }

        override fun hashCode(): Int {
            var result = if (isChatMode) 1 else 0
            result = 31 * result + nonChatMode
            return result
        }

        override fun toString(): String {
            return "ModeV2(isChatMode=$isChatMode, nonChatMode=$nonChatMode)"
        }

        companion object {

            /**
             * Any parse failure, such as an empty or malformed string, leaves the defaults; a
             * missing field keeps its default.
             */
            fun parse(text: String): ModeV2 {
                val v2 = ModeV2()
                try {
                    val json = JSONObject(text)
                    v2.isChatMode = json.optBoolean("is_chat_mode", v2.isChatMode)
                    v2.nonChatMode = json.optInt("non_chat_mode", v2.nonChatMode)
                } catch (ignored: Exception) {
                }
                return v2
            }

            /**
             * Only modes accepted by isValidMode become non-chat modes; anything else, including
             * 100, maps to chat mode with 500.
             */
            fun fromLegacyMode(mode: Int): ModeV2 {
                val v2 = ModeV2()
                if (TimelineModes.isValidMode(mode)) {
                    v2.isChatMode = false
                    v2.nonChatMode = mode
                } else {
                    v2.isChatMode = true
                    v2.nonChatMode = 500
                }
                return v2
            }
        }
    }

    companion object {

        private const val KEY_MODE_V2 = "timeline_mode_v2"
        private const val KEY_FILTER_CHAT_V2 = "timeline_filter_v2_chat"
        private const val KEY_FILTER_NON_CHAT_V2 = "timeline_filter_v2_non_chat"

        private fun filterKey(isChatMode: Boolean) =
            if (isChatMode) KEY_FILTER_CHAT_V2 else KEY_FILTER_NON_CHAT_V2

        /**
         * Replaces any mode outside the five valid ones with 500, so 100 becomes 500.
         */
        private fun clampMode(mode: Int) = if (!TimelineModes.isValidMode(mode)) 500 else mode
    }
}
