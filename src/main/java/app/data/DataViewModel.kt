package app.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * The application-scoped view model that ViewModelFactory builds for screens sharing app data.
 */
open class DataViewModel(application: Application) : AndroidViewModel(application)
