package app.binder

import android.text.TextUtils
import api.json.JsonRequest
import api.json.JsonResponse
import app.update.TracerManager
import app.model.Board
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.TodoEntity
import com.belrazo.util.Log
import java.util.UUID

class ViewTokenInteractorImpl : ViewTokenInteractor {
    /**
     * Set only by a successful read whose data holds access_board_id, and never cleared here, so
     * every later read returns it without a request.
     */
    private var accessBinder: Board? = null
    private lateinit var viewToken: String

    override fun setViewToken(viewToken: String) {
        Log.d(TAG, "init: ")
        this.viewToken = viewToken
    }

    // Returns the cached board if present, otherwise requests it with the view token.
    override fun readBoard(domain: String?, callback: ResultCallback2<Board>?) {
        Log.d(TAG, "readBinder: ")
        // With a cached board the callback runs at once; otherwise it runs later, from the
        // tracer's response handler.
        accessBinder?.apply { callback?.onResult(this) }
                ?: run {
                    val req = JsonRequest(API_READ_BOARD_WITH_TOKEN)
                    req.requestId = UUID.randomUUID().toString()
                    req.putData("access_token", viewToken)
                    // A null or empty domain is left out, so the request then carries no domain
                    // option.
                    if (!TextUtils.isEmpty(domain)) {
                        req.putOption("domain", domain)
                    }
                    Log.i(TAG, "readBinder: req={}", req)
                    TracerManager.getTracer().sendRequest(req) { resp, _ ->
                        if (resp.status == JsonResponse.ResponseStatus.SUCCESS) {
                            resp.data?.let { data ->
                                data.keys()?.forEach {
                                    when (it) {
                                        "access_board_id" -> accessBinder = Board(data.getString(it))
                                    }
                                }
                            }

                            // A success response without access_board_id leaves no board, which
                            // the caller receives as error 404.
                            accessBinder?.apply {
                                callback?.onResult(this)
                            } ?: run {
                                callback?.onError(404, "cannot access the board")
                            }
                        } else {
                            callback?.onError(resp.errorDetailCode, resp.errorDescription)
                        }
                    }
                }
    }

    fun findESignObject(sequence: Long, callback: ResultCallback2<SignatureFile>?) {
        Log.d(TAG, "findESignObject: ")
        accessBinder?.let {
            val binderFileFolderInteractor = BinderFileFolderInteractorImpl()
            // A fresh interactor is made on every call, and the match by sequence happens in
            // ESignObjectCallback.
            binderFileFolderInteractor.subscribe(accessBinder!!, null, null)
            binderFileFolderInteractor.loadSignatures(ESignObjectCallback(callback, sequence))
        } ?: run {
            // A successful read always caches the board before onResult runs, so the repeated call
            // takes the lookup branch and recurses only once; a failed read ends in onError
            // instead.
            readBoard(null, object : ResultCallback2<Board> {
                override fun onResult(entity: Board?) {
                    findESignObject(sequence, callback)
                }

                override fun onError(code: Int, info: String?) {
                    callback?.onError(code, info)
                }
            })
        }
    }

    fun findTodoObject(sequence: Long, callback: ResultCallback2<Task2>?) {
        Log.d(TAG, "findTodoObject: sequence=$sequence")
        accessBinder?.let {
            val todoListInteractor = BinderTodoListInteractor()
            todoListInteractor.searchMeetings(accessBinder!!, null)
            todoListInteractor.fetchRecentMeetings(TodoObjectCallback(callback, sequence))
        } ?: run {
            readBoard(null, object : ResultCallback2<Board> {
                override fun onResult(entity: Board?) {
                    findTodoObject(sequence, callback)
                }

                override fun onError(code: Int, info: String?) {
                    callback?.onError(code, info)
                }
            })
        }
    }

    fun findTransactionObject(sequence: Long, callback: ResultCallback2<Transaction>?) {
        Log.d(TAG, "findTransactionObject: sequence=$sequence")
        accessBinder?.let {
            // Transactions are fetched from a new interactor built on the cached board, and
            // TransactionObjectCallback filters them by sequence.
            val binderInteractor = BinderInteractor(accessBinder!!)
            binderInteractor.fetchTransactions(TransactionObjectCallback(callback, sequence))
        } ?: run {
            readBoard(null, object : ResultCallback2<Board> {
                override fun onResult(entity: Board?) {
                    findTransactionObject(sequence, callback)
                }

                override fun onError(code: Int, info: String?) {
                    callback?.onError(code, info)
                }
            })
        }
    }

    class ESignObjectCallback(private val callback: ResultCallback2<SignatureFile>?, private val sequence: Long) : ResultCallback2<List<SignatureFile?>?> {
        override fun onResult(entity: List<SignatureFile?>?) {
            // For example, with item sequences 3, 7, 7 and sequence 7, the first 7 is forwarded;
            // no match or a null list gives onResult(null). A null element makes the item!!
            // assertion throw.
            val result = entity?.firstOrNull { item -> sequence == item!!.sequence }
            callback?.onResult(result)
        }

        override fun onError(code: Int, info: String?) {
            callback?.onError(code, info)
        }
    }

    class TodoObjectCallback(private val callback: ResultCallback2<Task2>?, private val sequence: Long) : ResultCallback2<List<TodoEntity?>?> {
        override fun onResult(entity: List<TodoEntity?>?) {
            val result = entity?.firstOrNull { item -> sequence == item!!.sequence }
            callback?.onResult(result as? Task2)
        }

        override fun onError(code: Int, info: String?) {
            callback?.onError(code, info)
        }
    }

    class TransactionObjectCallback(private val callback: ResultCallback2<Transaction>?, private val sequence: Long) : ResultCallback2<List<Transaction?>?> {
        override fun onResult(entity: List<Transaction?>?) {
            val result = entity?.firstOrNull { item -> sequence == item!!.sequence }
            // As in the other callbacks, onResult runs once, with either the first item whose
            // sequence matches or null.
            callback?.onResult(result);
        }

        override fun onError(code: Int, info: String?) {
            callback?.onError(code, info)
        }
    }

    companion object {
        private const val TAG = "ViewTokenInteractor"
        /**
         * Passed to JsonRequest as the name of the board-by-token request.
         */
        private const val API_READ_BOARD_WITH_TOKEN = "READ_BOARD_BY_ACCESS_TOKEN"
    }
}
