/*
 * Keeps the user's stamp list and a working stamp bitmap for the signing screen, and turns
 * repository results into LiveData states. loadStamps registers this object as the repository
 * listener, and the item callbacks then copy loaded, created and deleted stamps into the list and
 * post to stampListState. A bitmap set with setBitmap, or made transparent by makeBgTransparent,
 * is saved by saveStamp to a PNG file and uploaded under a unique name. removeStamp deletes by
 * sequence number, and each operation posts Loading, then Success or Error.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.image.BitmapFiles
import app.model.Stamp
import com.belrazo.util.BitMapUtils
import com.belrazo.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class StampViewModel : ViewModel(), app.collab.RepositoryListener<app.model.Stamp> {

    private val mutableStamps = ArrayList<app.model.Stamp>()
    /**
     * This is a read-only view of mutableStamps, not a copy, so changes made by the listener
     * callbacks show through it.
     */
    val stamps: List<app.model.Stamp> = mutableStamps
    private val repository: app.collab.UserSignatureStampManager

    init {
        val sdk = app.update.TracerManager.getTracer()
        val currentUser = app.binder.MyProfileInteractorImpl.getInstance().currentUser
        // The repository is built once per ViewModel for the current profile user, and onCleared
        // releases it.
        repository = app.collab.UserSignatureStampManager(sdk, currentUser)
    }

    // 上传结果
    private val _uploadState = MutableLiveData<Result<Unit>>()
    private val _deleteState = MutableLiveData<Result<Unit>>()

    val deleteState: MutableLiveData<Result<Unit>>
        get() {
            return _deleteState
        }

    private val _transparentState = MutableLiveData<Result<Unit>>()
    val transparentState: MutableLiveData<Result<Unit>>
        get() {
            return _transparentState
        }


    private val _stampListState = MutableLiveData<Result<Unit>>()
    val stampListState: MutableLiveData<Result<Unit>>
        get() {
            return _stampListState
        }

    /**
     * makeBgTransparent replaces this working image, and saveStamp writes it to disk.
     */
    private var stampBitmap: Bitmap? = null

    fun getBitmap(): Bitmap? {
        return stampBitmap
    }

    fun setBitmap(bitmap: Bitmap?) {
        stampBitmap = bitmap
    }

    val uploadState: MutableLiveData<Result<Unit>>
        get() = _uploadState

    /**
     * Updates are ignored, so edits to an existing stamp change neither the list nor
     * stampListState.
     */
    override fun onItemsUpdated(objects: MutableCollection<Stamp?>?) {

    }

    override fun onItemsLoaded(objects: MutableCollection<Stamp?>?) {
        // A load replaces the whole list and drops null entries. A null collection leaves the list
        // empty and still posts Success.
        mutableStamps.clear()
        objects?.let {
            mutableStamps.addAll(it.filterNotNull())
        }
        _stampListState.postValue(Result.Success())
    }

    /**
     * Starts listening for stamp changes
     */
    fun loadStamps() {
        _stampListState.postValue(Result.Loading)
        // Nothing is fetched here directly; the list arrives only through the listener callbacks.
        repository.addListener(this)
    }

    fun makeBgTransparent(bitmap: Bitmap?) {
        bitmap?.let {
            // The pixel work runs on the Default dispatcher. A null bitmap does nothing and posts
            // no state.
            viewModelScope.launch(Dispatchers.Default) {
                setBitmap(BitMapUtils.makeHighBrightnessPixelsTransparent(bitmap))
                transparentState.postValue(Result.Success())
            }
        }
    }

    fun removeStamp(stamp: Stamp) {
        _deleteState.postValue(Result.Loading)
        // The local list is changed only when onItemsDeleted is called, not by this request.
        repository.removeStamps(
            ArrayList<Long>().apply { add(stamp.getSequence()) },
            object : app.binder.ResultCallback2<Void?> {
                override fun onResult(response: Void?) {
                    Log.d("SelectStampFragment", "remove stamp success")
                    deleteState.postValue(Result.Success())
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e("SelectStampFragment", "remove stamp failed, errorCode=${errorCode}, message=$message")
                    // The stamp is carried in the error so an observer can tell which removal
                    // failed.
                    deleteState.postValue(
                        Result.Error(
                            errorCode,
                            message,
                            stamp
                        )
                    )
                }
            })
    }

    fun saveStamp(name: String) {
        _uploadState.postValue(Result.Loading)
        val path = BitmapFiles.saveBitmapToFile(
            stampBitmap, false, Bitmap.CompressFormat.PNG, app.image.BitmapUtil.createTimestampedPngFile()
        )
        // The name is made unique against the names of stamps loaded so far.
        val realName = app.image.FileListUtils.makeUniqueName(name, mutableStamps.map { it.getName() })
        // The temporary PNG path goes to the callback, which deletes the file only after a
        // successful upload.
        repository.uploadStamp(path, realName, StampUploadCallback(path, this))
    }

    // 上传结果回调
    class StampUploadCallback constructor(
        private val path: String,
        private val viewModel: StampViewModel
    ) : app.binder.ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            val file = File(path)
            Log.d("SelectStampFragment", "upload stamp success, deleted=${file.delete()}")
            viewModel.uploadState.postValue(Result.Success())
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e("SelectStampFragment", "upload stamp failed, errorCode=${errorCode}, message=$message")
            viewModel.uploadState.postValue(Result.Error(errorCode, message))
        }
    }

    override fun onItemsCreated(objects: MutableCollection<Stamp?>?) {
        objects?.let {
            mutableStamps.addAll(it.filterNotNull())
        }
        _stampListState.postValue(Result.Success())
    }

    override fun onItemsDeleted(objects: MutableCollection<Stamp?>?) {
        objects?.let {
            mutableStamps.removeAll(it)
            // Unlike onItemsCreated, this posts Success only when a collection was given.
            _stampListState.postValue(Result.Success())
        }
    }

    override fun onCleared() {
        super.onCleared()
        repository.removeListener(this)
        repository.release()
    }

}
