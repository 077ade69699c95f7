/*
 * Stores SSO options in the shared preferences DataStore as an encoded string plus a separate
 * update-time long. Reads decode both keys back through SsoOptionCodec, either as a Flow or once,
 * blocking, from the companion. Writes encode the option and store both keys in one edit. An
 * IOException while reading is turned into empty preferences, so readers get whatever the codec
 * makes of an empty string and a zero time.
 */
package datastore

import android.app.Application
import app.common.SsoOptionCodec
import app.update.TracerManager
import app.model.SsoOption
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belrazo.util.Log
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

class MXDataStoreImpl(application: Application) : SsoOptionStore {
    companion object {
        private const val TAG = "MXDataStoreImpl"

        @JvmStatic
        fun readSSOOptionSync(): SsoOption {
            Log.v(TAG, "readSSOOptionSync()")

            // Blocks the calling thread until the first emission. The context comes from
            // TracerManager rather than from an instance, so no MXDataStoreImpl is needed.
            return runBlocking {
                TracerManager.getContext().applicationContext.dataStore.data
                    .catch {
                        // Only IOException is recovered from here; any other error is rethrown to
                        // the caller.
                        if (it is IOException) {
                            emit(emptyPreferences())
                        } else {
                            throw it
                        }
                    }.map { preferences ->
                        val json = preferences[Keys.idpsKey] ?: ""
                        val updateTime = preferences[Keys.updateTimeKey] ?: 0L
                        SsoOptionCodec.decode(json, updateTime)
                    }.first()
            }
        }
    }

    private val dataStore = application.applicationContext.dataStore

    override fun readSSOOption(): Flow<SsoOption> {
        Log.v(TAG, "readSSOOption()")

        return dataStore.data
            .catch {
                if (it is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw it
                }
            }.map { preferences ->
                val json = preferences[Keys.idpsKey] ?: ""
                val updateTime = preferences[Keys.updateTimeKey] ?: 0L
                SsoOptionCodec.decode(json, updateTime)
            }
    }

    override suspend fun saveSSOOption(ssoOption: SsoOption) {
        Log.v(TAG, "saveSSOOption()")

        // Encoding runs before edit, so the transaction block only assigns values, and both keys
        // change together in one write.
        val idps = SsoOptionCodec.encode(ssoOption)
        dataStore.edit { preferences ->
            preferences[Keys.idpsKey] = idps
            preferences[Keys.updateTimeKey] = ssoOption.updateTime
        }
    }

    private object Keys {
        val idpsKey = stringPreferencesKey("moxo_idps")

        val updateTimeKey = longPreferencesKey("moxo_idps_update_time")
    }
}
