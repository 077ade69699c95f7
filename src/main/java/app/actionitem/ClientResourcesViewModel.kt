/*
 * Computes a single count of a user's root resources and publishes it through countLiveData.
 * getCRCountForRoot runs the steps in order inside viewModelScope. It fetches the user's boards,
 * then waits for the default board to report that it is up to date, then lists that board's files.
 * Each step wraps a callback API in suspendCancellableCoroutine. An isResumed flag makes sure each
 * continuation resumes at most once, even if several callbacks fire.
 */
package app.actionitem

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.Board
import app.model.File2
import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.binder.UserBindersInteractorImpl
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.helper.BizConnectionHelper

class ClientResourcesViewModel : ViewModel() {
    /**
     * Set only when a default board exists. If the search fails or no board is marked default,
     * nothing is posted.
     */
    val countLiveData = MutableLiveData<Int>()

    fun getCRCountForRoot() {
        viewModelScope.launch {
            val roots = fetchRootResources()
            // Counts every non-default board. A failed search yields null roots, which counts as
            // 0.
            val flows = roots?.filterNot { b -> b.isDefault }?.size?:0
            val defaultBinder = roots?.find { it.isDefault } ?: return@launch
            // The Boolean result is ignored. The call only holds the coroutine until the board has
            // finished loading or has failed, so the file listing runs on a current board.
            checkUpToDate(defaultBinder)
            // Example: roots holds three boards, one of them default. The default board has five
            // files, two of them attachments. The posted value is 2 + 3 = 5.
            val fileSize = countFromQuery(defaultBinder)
            countLiveData.value = (flows+fileSize)
        }
    }

    private suspend fun countFromQuery(defaultBinder: Board) = suspendCancellableCoroutine<Int> { continuance ->
        var isResumed = false
        val interactor = BinderFileFolderInteractorImpl()
        interactor.subscribe(defaultBinder, null, null)
        interactor.listFiles(null, object : ResultCallback2<List<File2>> {
            override fun onResult(file2s: List<File2>?) {
                // Resuming a continuation twice throws IllegalStateException, so any callback
                // after the first is dropped.
                if (!isResumed) {
                    isResumed = true
                    // Attachments are excluded. A null list counts as 0.
                    continuance.resume(file2s?.filterNot { it.isAttachment }?.size ?: 0, null)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                if (!isResumed) {
                    isResumed = true
                    // A listing error counts the files as zero instead of failing the whole count.
                    continuance.resume(0, null)
                }
            }
        })
    }

    private suspend fun checkUpToDate(defaultBinder: Board) = suspendCancellableCoroutine<Boolean> { continuance ->
        var isResumed = false
        val binderInteractor = BinderInteractor(defaultBinder)
        binderInteractor.setBinderCallbacks(object :
            BinderService.BinderEventListener {
            override fun onError2(errorCode: Int, sMsg: String?) {
                if (!isResumed) {
                    isResumed = true
                    continuance.resume(false, null)
                }

            }

            override fun onUpToDate(isUpToDate: Boolean) {
                if (!isResumed) {
                    isResumed = true
                    // Any up-to-date notification resumes with true, whatever isUpToDate holds.
                    continuance.resume(true, null)
                }
            }

            override fun onUpToDateFailed(errorCode: Int, sMsg: String?) {
                if (!isResumed) {
                    isResumed = true
                    continuance.resume(false, null)
                }
            }
        })
        // The listener is registered first, so the callbacks this fetch triggers are not missed.
        binderInteractor.fetchBinderById(defaultBinder.id2, null)
    }

    private suspend fun fetchRootResources() = suspendCancellableCoroutine<List<Board>?> { continuance ->
        var isResumed = false
        // The search only starts inside the checkConnection callback. If that callback never runs,
        // the coroutine stays suspended until viewModelScope is cancelled.
        BizConnectionHelper.checkConnection({
            val userBindersInteractor =
                UserBindersInteractorImpl()
            userBindersInteractor.searchBoardMembers(
                MyProfileInteractorImpl.getInstance()
                    .avatarUrl, null, false, false, true, object :
                    ResultCallback2<List<Board>?> {
                    override fun onResult(binders: List<Board>?) {
                        if (!isResumed) {
                            isResumed = true
                            continuance.resume(binders, null)
                        }
                    }

                    override fun onError(errorCode: Int, sMsg: String?) {
                        if (!isResumed) {
                            isResumed = true
                            continuance.resume(null, null)
                        }
                    }
                })
            userBindersInteractor.release()
            }, null, 10)
    }

}
