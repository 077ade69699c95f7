/*
 * Holds the form transaction a FormFragment shows, a Board built from its folder name and the view
 * type, and builds the web URLs for viewing or filling the form. init must run before other
 * members are used, since form, binderObj and the subscriber are lateinit and are set there.
 * viewType is never set here, so callers assign it. The subscription started in init is released
 * in onCleared. The class also looks up referenced files by sequence and requests a view for the
 * converted PDF.
 */
package com.belrazo.binder.ui.form

import app.action.ActionObjectSubscriber
import androidx.lifecycle.ViewModel
import app.binder.BinderInteractor
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback
import app.meet.client.MEPClientInternal
import app.model.Board
import app.model.Resource as ConvertedPdf
import app.model.File2
import app.model.Transaction
import app.util.NativeLogger

class FormViewModel : ViewModel() {

    /**
     * Built from form.folderName in init, and passed to BinderInteractor and the attachment
     * navigator.
     */
    lateinit var binderObj: Board

    lateinit var viewType: FormViewType

    lateinit var form: Transaction
    /**
     * Set only by init from form.type and read through isTemplate().
     */
    private var template: Boolean = false

    // Observer that subscribes to object and receive notifications.
    private lateinit var objSubscriber: ActionObjectSubscriber

    // 预览模板的标记
    var templatePreview: Boolean = false

    fun isTemplate(): Boolean {
        return template
    }

    fun buildFillFormUrl(): String {
        val url = StringBuffer()
        url.append("https://" + MEPClientInternal.getBaseDomain() + "/web/form/?boardId=${form.boardId}")
        url.append("&transactionSeq=${form.sequence}")
        if (MyProfileInteractorImpl.getInstance().currentUser.isAnonymous) {
            url.append("&view_token=${binderObj.anonymousToken}")
        }
        url.append("&requestType=FILL_FORM")
        return url.toString()
    }

    /**
     * Review mode takes precedence over viewType. It points at the workflow step's temporary board
     * and token and carries the real board as originBoardId. A template preview carries no
     * view_token. Any other case adds view_token only for anonymous users, as the fill URL does.
     */
    fun buildViewFormUrl(): String {
        var url = ""
        if (form.isReviewMode) {
            val workflowStep = form.workflowStep
            url = "https://" + MEPClientInternal.getBaseDomain() + "/web/form/?boardId=" + (workflowStep?.tmpBoardId
                    ?: "") +
                    "&view_token=" + workflowStep?.tmpBoardViewToken +
                    "&transactionSeq=${form.sequence}&requestType=VIEW_FORM" +
                    "&originBoardId=${form.boardId}"
            if (templatePreview) {
                url += "&previewMode=isTemplatePreview"
            }
        } else if (viewType == FormViewType.TEMPLATE_PREVIEW) {
            // 注意这里关键字是isTemplatePreview
            url = "https://" + MEPClientInternal.getBaseDomain() + "/web/form/?boardId=" +
                    "${form.boardId}&transactionSeq=${form.sequence}&requestType=VIEW_FORM&previewMode=isTemplatePreview"
        } else {
            val builder = StringBuffer("https://" + MEPClientInternal.getBaseDomain() +
                    "/web/form/?boardId=${form.boardId}&transactionSeq=${form.sequence}&requestType=VIEW_FORM")
            if (MyProfileInteractorImpl.getInstance().currentUser.isAnonymous) {
                builder.append("&view_token=${binderObj.anonymousToken}")
            }
            url = builder.toString()
        }
        return url
    }

    /**
     *
     * @param sequence         sequence of the file to find
     * @param onSuccess        receives the file with this sequence, or null if there is none
     */
    fun findFileBySequence(sequence: Long, onSuccess: (file: File2?) -> Unit) {
        // The return inside the inline forEach leaves the whole method, so onSuccess runs exactly
        // once: with the first File2 whose sequence matches, or with null after every reference
        // has been checked. The callback runs synchronously on the caller's thread.
        form.getReferences(null).forEach { formAction ->
            formAction.referenceFiles.forEach { refFile ->
                if ((refFile is File2) && (refFile.sequence == sequence)) {
                    onSuccess.invoke(refFile)
                    return
                }
            }
        }
        onSuccess.invoke(null)
    }

    fun init(form: Transaction) {
        // Resets all per-form state; calling it again replaces the form, board and subscriber.
        NativeLogger.logInfo("FormViewModel", "init: form=$form")
        this.form = form
        template = form.type == 70
        binderObj = Board(form.folderName)

        // Subscribe to object to receive notifications.
        objSubscriber = ActionObjectSubscriber()
        // Keeps the form subscribed for notifications until onCleared cleans it up.
        objSubscriber.subscribe(form)
    }

    override fun onCleared() {
        // Assumes init ran, since objSubscriber is lateinit.
        objSubscriber.cleanup()
        super.onCleared()
    }

    fun shareAsPdf(onSuccess: ((convertedPdf: ConvertedPdf) -> Unit)?,
                   onFailure: ((errorCode: Int, errorMessgae: String?) -> Unit)?) {
        // When the form has no converted PDF, nothing happens and neither callback is invoked.
        form.convertedPdf?.let { convertedPdf ->
            NativeLogger.logInfo("FormViewModel", "shareAsPdf: ")

            val interactor = BinderInteractor(binderObj)
            interactor.loadBinderView(convertedPdf, object : ResultCallback {
                // The view, picture and download URLs are not passed on; success only hands back
                // the converted PDF itself.
                override fun onSuccess(viewUrl: String, pictureUrl: String, downloadUrl: String) {
                    NativeLogger.logInfo("FormViewModel", "onRequestPublicViewUrlSuccess: ")
                    onSuccess?.invoke(convertedPdf)
                }

                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    NativeLogger.logError("FormViewModel", "onRequestPublicViewUrlFailed() called with: code = " + errorCode + ", message = " + errorMessage)
                    onFailure?.invoke(errorCode, errorMessage)
                }
            })
        }
    }

}
