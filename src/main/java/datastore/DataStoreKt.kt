/*
 * Gives every Context one shared preferences DataStore, kept under a fixed name, via a property
 * delegate.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "moxo_shared_data")
