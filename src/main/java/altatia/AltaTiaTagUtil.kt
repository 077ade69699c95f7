/*
 * Decides, from a pending session tag, whether to open a flow template or a workspace tour, and
 * then opens it. Both launchAltaTia and hasAltaTia first check the online meet switch. They then
 * read the "pending_flow" tag through loadConfig, which Gson parses into Config, and a use-flow
 * binder id wins over a tour org id. The tag is deleted through clearAltaTia just before a screen
 * opens. The template path is asynchronous: queryTemplate looks the template up in a main-thread
 * coroutine and answers through the callback.
 */
package altatia

import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.binder.BizPortalManager
import app.binder.ResultCallback2
import app.binder.SessionManager
import app.meet.client.MEPClientInternal
import app.model.UserBinder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.belrazo.binder.ui.flowlibrary.UseFlowTemplateActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepwl.bizportal.builder.BuildWorkspaceActivity
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object AltaTiaTagUtil {

    /**
     * Shape of the JSON stored in the "pending_flow" tag; a missing section yields an empty id,
     * which counts as nothing to launch.
     */
    data class Config(
        @field:SerializedName("tour_config")
        val tourConfig: TourConfig? = null,
        @field:SerializedName("use_flow_config")
        val useFlowConfig: UseFlowConfig? = null
    )

    data class TourConfig(
        @field:SerializedName("orgs")
        val orgs: List<Organization>? = null,
    )

    data class Organization(
        @field:SerializedName("version")
        val version: String = "",
        @field:SerializedName("orgID")
        val orgId: String = "",
    )

    data class UseFlowConfig(
        @field:SerializedName("binderId")
        val binderId: String? = "",
    )

    @JvmStatic
    fun launchAltaTia(context: Context) {
        if (!MEPClientInternal.isOnlineMeetEnabled()) {
            return
        }
        /**
         * Each of these lookups reads and parses the tag again; an empty string means that kind of
         * item is not pending.
         */
        val useFlowConfig = getUseFlowBinderId()
        val tourConfig = AndroidUtils.getAppVersionName(context, "10.8.1").let {
            findOrgIdForVersion(it)
        }
        Log.d("AltaTiaTagUtil", "useFlowConfig=$useFlowConfig, tourConfig=$tourConfig")
        if (!TextUtils.isEmpty(useFlowConfig)) {
            queryTemplate(useFlowConfig, object : ResultCallback2<UserBinder> {
                override fun onResult(resp: UserBinder?) {
                    // The tag is cleared even when resp is null because no template matched, so
                    // that pending item is dropped.
                    clearAltaTia()
                    resp?.let {
                        context.startActivity(
                            UseFlowTemplateActivity.buildIntent(
                                context,
                                it,
                                null
                            )
                        )
                    }
                }

                // Only logs; the tag is not cleared on this path.
                override fun onError(errorCode: Int, msg: String?) {
                    Log.e("AltaTiaTagUtil", "errorCode=$errorCode ,message=$msg")
                }
            })
        } else if (!TextUtils.isEmpty(tourConfig)) {
            clearAltaTia()
            BuildWorkspaceActivity.createIntent(context, tourConfig).apply {
                // An Application context has no task of its own, and Android needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                if (context is Application) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }.run {
                context.startActivity(this)
            }
        }
    }

    private fun loadConfig() : Config? {
        val tag = SessionManager.getInstance().findTag("pending_flow")
        // Returns null when no such tag exists; malformed JSON in the tag makes Gson throw here.
        return tag?.run { Gson().fromJson(value, Config::class.java) }
    }

    // Picks the organization with the highest version that is not above the app version.
    fun findOrgIdForVersion(version: String): String {
        val config = loadConfig()
        var preOrg: Organization? = null
        // Example with app version "10.8.1" and orgs "10.7", "10.8", "11.0": 10.7 is taken, 10.8
        // replaces it as higher, and 11.0 is above the app and skipped, so the 10.8 org id is
        // returned.
        config?.tourConfig?.orgs?.forEach {
            if (
                if (compareVersions(version, it.version) > 0) {
                    preOrg == null || compareVersions(preOrg!!.version, it.version) < 0
                } else {
                    // When the org version is not below the app version, the org is taken only if
                    // its version string equals the app version exactly.
                    version == it.version
                }
            ) {
                preOrg = it
            }
        }
        Log.d("AltaTiaTagUtil", "version=" + preOrg?.version)
        return preOrg?.orgId ?: ""
    }

    // Compares dotted versions part by part as numbers, so "10.8" ranks above "9.5".
    private fun compareVersions(a: String, b: String): Int {
        // Parts that are not numbers count as 0, and missing trailing parts count as 0, so "10.8"
        // and "10.8.0" compare equal.
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val diff = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    private fun getUseFlowBinderId(): String {
        val config = loadConfig()
        return config?.useFlowConfig?.binderId ?: ""
    }

    /**
     * This must apply the same rules as launchAltaTia, so a true result means that call has
     * something to launch.
     */
    @JvmStatic
    fun hasAltaTia(context: Context): Boolean {
        if (!MEPClientInternal.isOnlineMeetEnabled()) {
            return false
        }
        val useFlowConfig = getUseFlowBinderId()
        val tourConfig = AndroidUtils.getAppVersionName(context, "10.8.1").let {
            findOrgIdForVersion(it)
        }
        // Either non-empty id is enough, the same test launchAltaTia uses when choosing a branch.
        return !TextUtils.isEmpty(useFlowConfig) || !TextUtils.isEmpty(tourConfig)
    }

    private fun queryTemplate(templateId: String, callBack: ResultCallback2<UserBinder>) {
        MainScope().launch {
            // Matches on boardId; a null list or no match passes null to onResult, and onError is
            // never called from here.
            val targetTemplate = BizPortalManager.queryTemplateList("", true)?.firstOrNull {
                it.boardId == templateId
            }
            callBack.onResult(targetTemplate)
        }
    }

    fun clearAltaTia() {
        SessionManager.getInstance().deleteUserTag(SessionManager.getInstance().findTag("pending_flow"), null)
    }

}
