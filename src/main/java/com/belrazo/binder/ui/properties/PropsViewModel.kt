/*
 * Holds the board whose properties the screen shows and edits, fetches it through a
 * BinderInteractor once per view model, and saves changed properties. load registers this as the
 * refresh listener and starts the fetch; onRefresh then reports through updateResult, and save
 * reports progress and errors through saveResult. load must run before save so that repository is
 * set, and onCleared disconnects the service.
 */
package com.belrazo.binder.ui.properties

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.chatdata.Resource
import com.belrazo.util.Log
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.ResultCallback2
import app.model.Board
import app.model.BoardProperty

// view model for workspace properties
class PropsViewModel : ViewModel(), BinderService.RefreshListener {

    private var loaded = false
    private var repository: BinderService? = null

    var binder: Board? = null
    /**
     * Empty when no board is set or the board has no property list.
     */
    val properties: List<BoardProperty>
        get() = binder?.properties ?: emptyList();
    val isEditable get() = binder?.isMeetingType ?: false

    val editingProperties: MutableList<BoardProperty> = ArrayList()

    val saveResult = MutableLiveData<Resource<Boolean>>()
    val updateResult = MutableLiveData<Resource<Void>>()

    /**
     * Replaces editingProperties with new BoardProperty objects built from each original's
     * objectId and id alone; a null list leaves it empty.
     */
    fun beforeEditing(originProperties: List<BoardProperty>?) {
        Log.d("PropsViewModel", "beforeEditing: ")
        editingProperties.clear()
        originProperties?.let {
            for (u in it) {
                val p = BoardProperty(u.objectId, u.id)
                editingProperties.add(p)
            }
        }
    }

    fun load() {
        Log.d("PropsViewModel", "load: loaded=" + loaded)
        // Prevents a second fetch while this view model lives, for example when the activity is
        // recreated; onCleared resets the flag.
        if (!loaded) {
            val service = BinderInteractor()
            service.setOnPropertyListener(this)
            service.setBinderCallbacks(null)
            // Only editable boards get a working list, and it holds the board's own property
            // objects rather than new ones.
            if (isEditable) {
                editingProperties.clear()
                editingProperties.addAll(this@PropsViewModel.properties)
            }
            // With no board set, the fetch uses an empty id.
            service.fetchBinderById(binder?.objectId ?: "", null)
            repository = service
            loaded = true
        }
    }

    fun save() {
        Log.d("PropsViewModel", "save: ")
        saveResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        val updated = ArrayList<BoardProperty>()
        for (p in editingProperties) {
            if (p.isModified()) {
                updated.add(p)
            }
        }
        // Only modified properties are sent, as a name-to-value map in which a repeated name keeps
        // its last value; with nothing modified the save completes at once without a request.
        if (updated.isNotEmpty()) {
            repository?.updateProperties(updated.associate { it.name to it.value }, object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    saveResult.setValue(Resource(Resource.ResourceStatus.COMPLETED));
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        "PropsViewModel",
                        "updateProperties: errorCode=" + errorCode + ", message=" + message
                    )
                    saveResult.setValue(
                        Resource(
                            Resource.ResourceStatus.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            })
        } else {
            saveResult.setValue(Resource(Resource.ResourceStatus.COMPLETED));
        }
    }

    override fun onRefresh() {
        Log.d("PropsViewModel", "onBinderPropertiesUpdated: ")
        updateResult.setValue(Resource(Resource.ResourceStatus.COMPLETED));
    }

    override fun onCleared() {
        loaded = false;
        repository?.disconnect()
        super.onCleared()
    }

}
