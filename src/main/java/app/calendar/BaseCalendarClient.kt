/*
 * Keeps a calendar account link as a JSON string in a profile tag, read and written through the
 * shared MyProfileInteractorImpl instance and keyed by the subclass's service tag name. save
 * launches updateUserTag, which does one of three things: it creates the tag, rewrites it when the
 * credentials differ, or reports success without writing. The getters look up the tag again on
 * each call and parse its JSON. disconnect turns the callback-based tag update into a suspend call
 * that resumes with a Boolean.
 */
package app.calendar

import android.text.TextUtils
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.signing.model.CalendarCredentials
import com.google.gson.Gson
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject
import network.AccessTokenProvider
import app.service.ServiceApi

abstract class BaseCalendarClient<T : ServiceApi> : AccessTokenProvider<T>() {

    /**
     * Every lookup, update and creation in this class is keyed on this name.
     */
    abstract fun getServiceTag(): String

    suspend fun disconnect(credentials: CalendarCredentials?): Boolean {
        // Resumes true when there is nothing to change, meaning no tag or an empty authId. So
        // false only means the tag update reported an error.
        return suspendCoroutine<Boolean> { continuation ->
            Log.d(TAG, "disconnect: ")
            val tag = MyProfileInteractorImpl.getInstance().findTag(getServiceTag())
            if (tag != null && !TextUtils.isEmpty(credentials?.authId)) {
                Log.d(TAG, "disconnect: tag exists")
                // The new tag value holds only auth_id, so any other keys stored in the tag before
                // are not kept.
                val json = JSONObject()
                json.put("auth_id", credentials?.authId)
                MyProfileInteractorImpl.getInstance().updateTagValue(
                    tag,
                    json.toString(),
                    object : ResultCallback2<Void?> {
                        override fun onResult(response: Void?) {
                            continuation.resume(true)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            continuation.resume(false)
                        }

                    })
            } else {
                Log.d(TAG, "disconnect: tag not existing")
                continuation.resume(true)
            }

        }
    }

    open fun getUserTag(): String {
        val tag = MyProfileInteractorImpl.getInstance().findTag(getServiceTag())
        Log.d(TAG, "userCredentials: tag -> ${tag?.value}")
        // Returns an empty string both when the tag is missing and when its value is null.
        return tag?.value ?: ""
    }

    fun updateUserTag(
        authId: String?,
        email: String?,
        selectedCalendar: List<String>?,
        callback: ResultCallback2<Void?>
    ) {
        Log.d(TAG, "updateUserTag: ")
        val tag = MyProfileInteractorImpl.getInstance().findTag(getServiceTag())
        // A tag with an empty value is handled like a missing one and goes to createTag.
        if (tag != null && !TextUtils.isEmpty(tag.value)) {
            Log.d(TAG, "updateUserTag: tag exists")
            // Parses the stored JSON; a value that is not a JSON object throws JSONException here.
            val oldCredentials = CalendarCredentials(JSONObject(tag.value))
            // Null authId and null email become empty strings, so null and "" inputs build equal
            // credentials.
            val newCredentials = CalendarCredentials(authId ?: "", email ?: "", selectedCalendar)
            Log.d(TAG, "updateUserTag: old=$oldCredentials, new=$newCredentials")
            // Compared with equals; when the two are equal, no write happens and the callback
            // still gets onResult(null).
            if (oldCredentials != newCredentials) {
                Log.d(TAG, "updateUserTag: update existing tag")
                MyProfileInteractorImpl.getInstance()
                    .updateTagValue(tag, Gson().toJson(newCredentials), callback)
            } else {
                Log.d(TAG, "updateUserTag: tag not changed")
                callback.onResult(null)
            }
        } else {
            Log.d(TAG, "updateUserTag: tag not existing, create new.")
            val newCredentials = CalendarCredentials(authId ?: "", email ?: "", selectedCalendar)
            MyProfileInteractorImpl.getInstance()
                .createTag(getServiceTag(), Gson().toJson(newCredentials), callback)
        }
    }

    fun getAccountEmail(): String {
        // getUserTag runs twice here, so the tag is looked up twice.
        return if (TextUtils.isEmpty(getUserTag())) ""
        else JSONObject(getUserTag()).optString("account_email", "")
    }

    fun getAuthId(): String {
        return if (TextUtils.isEmpty(getUserTag())) ""
        else JSONObject(getUserTag()).optString(OAuthViewModel.EXTRA_AUTH_ID, "")
    }

    open fun isLinked(): Boolean {
        val json = MyProfileInteractorImpl.getInstance().findTag(getServiceTag())
        Log.d(TAG, "isLinked: tag=$json")
        // Linked needs a non-empty tag value whose account_email is non-empty. A tag holding only
        // auth_id, as disconnect writes, counts as not linked.
        return !TextUtils.isEmpty(json?.value) && !TextUtils.isEmpty(
            JSONObject(json!!.value).optString(
                "account_email",
                ""
            )
        )
    }

    fun getSelectedCalendars(): List<String>? {
        val json = MyProfileInteractorImpl.getInstance().findTag(getServiceTag())
        Log.d(TAG, "isLinked: tag=$json")
        // Returns null when there is no tag value, and also when selected_calendars is absent or
        // not an array. An empty array gives an empty list instead.
        return if (TextUtils.isEmpty(json?.value)) null
        else {
            val `object` = JSONObject(json!!.value)
            `object`.optJSONArray("selected_calendars")?.toStringList()
        }
    }

    open fun save(
        coroutineScope: CoroutineScope,
        result: AuthResult,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        // The coroutine only starts the callback-based update and does not wait for it; the
        // outcome arrives through onSuccess or onFailure. Selected calendars are passed as null.
        coroutineScope.launch {
            updateUserTag(result.authId, result.loginAccount, null, object : ResultCallback2<Void?> {
                override fun onResult(void: Void?) {
                    onSuccess?.invoke()
                }

                override fun onError(i: Int, str: String?) {
                    onFailure?.invoke(i, str)
                }
            })
        }
    }

    fun JSONArray.toStringList(): List<String> {
        // Example: ["a","b"] gives [a, b], and an empty array gives an empty list.
        return (0 until length()).map { i -> getString(i) }
    }

    companion object {
        private const val TAG = "CalendarClient"
    }
}
