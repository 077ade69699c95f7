/*
 * Drives an acknowledgement review screen by loading a transaction's binder references and passing
 * attachment changes to the view. setData must run before attachView, because setData creates the
 * interactor and binds the transaction listener, and attachView fetches references through that
 * interactor right away. Attachment create, update and delete events go to the matching view
 * methods, while step events are ignored. detachView releases the interactor's subscriptions.
 */
package acknowledgement

import app.binder.BinderInteractor2
import app.binder.BinderTransactionInteractor
import app.binder.ResultCallback2
import app.model.BinderReference
import app.model.Transaction
import app.mvp.BasePresenter
import com.belrazo.util.Log

class AcknowledgeReviewPresenter : BasePresenter<AcknowledgeReviewView, Transaction>() {

    companion object {
        var TAG = "AcknowledgeReviewContract.Presenter"
    }

    private var data: Transaction? = null
    /**
     * This is set only in setData, and reading it earlier throws
     * UninitializedPropertyAccessException, so setData must come before both attachView and
     * detachView.
     */
    lateinit var mInteractor: BinderInteractor2

    override fun attachView(view: AcknowledgeReviewView?) {
        super.attachView(view)
        fetchFlowAttachments()
    }

    override fun detachView() {
        super.detachView()
        mInteractor.releaseSubscriptions()
    }

    override fun setData(data: Transaction?) {
        this.data = data
        mInteractor = BinderTransactionInteractor()
        mInteractor.bind(data, object : BinderInteractor2.BinderInteractorListener {
            // Deletions are shown through showLoadedAttachments, because the view has no separate
            // removal method.
            override fun onAttachmentsDeleted(attachments: MutableList<BinderReference>?) {
                view!!.showLoadedAttachments(attachments)
            }

            override fun onAttachmentsCreated(attachments: MutableList<BinderReference>?) {
                view!!.showAddedAttachments(attachments)
            }

            override fun onAttachmentsUpdated(attachments: MutableList<BinderReference>?) {
                view!!.showUpdatedAttachments(attachments)
            }

            override fun onStepsAdded(addedArray: MutableList<Transaction.Step>?) {
            }

            override fun onStepsUpdated(updatedArray: MutableList<Transaction.Step>?) {
            }

            override fun onStepsDeleted(deletedArray: MutableList<Transaction.Step>?) {
            }

        })
    }

    private fun fetchFlowAttachments() {
        mInteractor.loadReferences(object : ResultCallback2<List<BinderReference>> {

            override fun onResult(attachments: List<BinderReference>?) {
                Log.i(TAG, "fetchFlowAttachments: success")
                // References whose original file is deleted are dropped. A null result gives an
                // empty list, so the view is still called.
                val list = ArrayList<BinderReference>()
                attachments?.let {
                    for (v in it) {
                        if (!v.isOriginalFileDeleted) {
                            list.add(v)
                        }
                    }
                }
                view?.showFlowAttachments(list)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, message)
            }
        })
    }
}
