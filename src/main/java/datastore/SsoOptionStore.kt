package datastore

import app.model.SsoOption
import kotlinx.coroutines.flow.Flow

/**
 * A persistence store for SSO options.
 */
interface SsoOptionStore {
    /**
     * Provides a [Flow] of [SsoOption] containing all of the information for SSO.
     *
     * @return A [Flow] of [SsoOption]
     */
    fun readSSOOption(): Flow<SsoOption>

    /**
     * Saves the SSO options to the datastore.
     *
     * @param ssoOption The [SsoOption] to save to the datastore
     */
    suspend fun saveSSOOption(ssoOption: SsoOption)
}
