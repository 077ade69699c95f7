package app.image

import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderTodoListInteractor
import app.binder.MeetingInteractor
import app.model.Board as ElementData
import app.model.SignatureFile
import app.model.TodoEntity
import app.model.Transaction

class ActionDispatcher(private val binder: ElementData, private val listener: ActionListener) {

    private val transactionManager: BinderInteractor
    private val todoManager: BinderTodoListInteractor
    private val fileManager: BinderFileFolderInteractorImpl

    /**
     * Each callback below is a property initializer declared above init, so it already exists when
     * init hands it to an interactor; if a callback were declared after init, init would pass
     * null.
     */
    private val transactionCallback = object : BinderService.ActivityListener {
        override fun onActivitiesAdded(transactions: MutableList<Transaction>?) {
            if (transactions != null && transactions.isNotEmpty()) {
                listener.onAdd(transactions)
            }
        }

        override fun onActivitiesUpdated(transactions: MutableList<Transaction>?) {
            if (transactions != null && transactions.isNotEmpty()) {
                listener.onUpdate(transactions)
            }
        }

        override fun onActivitiesRemoved(transactions: MutableList<Transaction>?) {
            if (transactions != null && transactions.isNotEmpty()) {
                listener.onRemove(transactions)
            }
        }
    }

    private val todoCallback = object : MeetingInteractor.MeetingCallback {
        override fun onMeetingsLoaded(todoList: MutableList<TodoEntity>?) {
            if (todoList != null && todoList.isNotEmpty()) {
                listener.onUpdate(todoList)
            }
        }

        override fun onMeetingsUpdated(todoList: MutableList<TodoEntity>?) {
            if (todoList != null && todoList.isNotEmpty()) {
                listener.onRemove(todoList)
            }
        }

        override fun onMeetingsAdded(todoList: MutableList<TodoEntity>?) {
            if (todoList != null && todoList.isNotEmpty()) {
                listener.onAdd(todoList)
            }
        }
    }


    private val fileCallback = object : BinderFileFolderService.SignatureListener {
        override fun onSignaturesCreated(files: MutableList<SignatureFile>?) {
            if (files != null && files.isNotEmpty()) {
                listener.onAdd(files)
            }
        }

        override fun onSignaturesUpdated(files: MutableList<SignatureFile>?) {
            if (files != null && files.isNotEmpty()) {
                listener.onUpdate(files)
            }
        }

        override fun onSignaturesDeleted(files: MutableList<SignatureFile>?) {
            if (files != null && files.isNotEmpty()) {
                listener.onRemove(files)
            }
        }
    }

    /**
     * Registration happens here, in the constructor, so all three callbacks are in place before
     * any caller can reach load().
     */
    init {
        transactionManager = BinderInteractor(binder).apply {
            addItem(transactionCallback)
        }

        todoManager = BinderTodoListInteractor().apply {
            searchMeetings(binder, todoCallback)
        }

        fileManager = BinderFileFolderInteractorImpl().apply {
            subscribe(binder, null, fileCallback)
        }

    }

    /**
     * Each fetch is passed null. Results come back through the callbacks registered in init, not
     * as return values.
     */
    fun load() {
        transactionManager.fetchActivities(null)
        todoManager.fetchMeetings(null)
        fileManager.listSignatures(null)
    }

    fun release() {
        transactionManager.disconnect()
        todoManager.release()
        fileManager.clear()
    }
}
