package com.belrazo.binder.ui.action

import android.content.DialogInterface
import android.net.Uri
import android.widget.ImageView
import app.binder.ResultCallback2
import app.core2.ApplicationDelegate
import app.image.ErrorHandler
import app.image.SnackbarUtils
import app.mvp.MxFragment
import app.model.BinderReference
import app.model.BoardUserGroup
import app.model.Transaction
import app.model.User
import app.transaction.TransactionPresenter
import app.workspace.MagicLinkUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import app.signing.model.EnvelopeResponse
import app.signing.model.RecipientListResponse
import app.signing.model.UserCredentials
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import docusign.DocuSignClient
import java.io.File

class ActionDetailsFragment : MxFragment() {
    // Fetches an access token, then creates the envelope draft with it
    private suspend fun createEnvelopeCoroutine(
        signerEmail: String,
        signerName: String,
        transactionId: Long,
        customFields: List<RecipientListResponse.RecipientItem?>,
        templateId: String,
        env_name: String,
        signerCredentials: UserCredentials,
        invokeOnSuccess: (EnvelopeResponse?) -> kotlin.Unit,
        invokeOnFailure: (status: Int, msg: String?) -> kotlin.Unit
    ) {
        // The token is fetched first and passed in, so the draft request never starts without one;
        // both calls run in order inside the same coroutine.
        val authToken = DocuSignClient.getAccessToken()
        DocuSignClient.createEnvelopeDraft(
            authToken,
            signerEmail,
            signerName,
            transactionId,
            customFields,
            templateId,
            env_name,
            signerCredentials,
            invokeOnSuccess,
            invokeOnFailure
        )
    }

    /**
     * Errors are ignored; the callback runs only on success.
     */
    class CompletionCallback(private val callback: Function0<Unit>) : ResultCallback2<Void> {
        override fun onResult(r: Void?) {
            callback()
        }

        override fun onError(status: Int, errorMsg: String?) {
        }
    }

    object ResendIdCheckFailureLogger : (Int, String?) -> Unit {
        fun logFailure(status: Int, errorMsg: String?) {
            Log.d(
                "ActionDetailsFragment",
                "resendIDCheck onFailure $status - $errorMsg"
            )
        }

        override fun invoke(status: Int, errorMsg: String?) = logFailure(status, errorMsg)
    }

    class EnvelopeStatusPredicate(private val transaction: Transaction) : Function1<BinderReference, Boolean> {
        override fun invoke(r: BinderReference): Boolean {
            // Transaction type 30 matches references of type 5; every other transaction type
            // matches type 0.
            return if (transaction.type == 30)
                r.type == 5
            else
                r.type == 0
        }

    }

    object EmitStartFailureLogger : (Int, String?) -> Unit {
        fun logFailure(status: Int, errorMsg: String?) {
            Log.d(
                "ActionDetailsFragment",
                "emitStartEvent onFailure $status - $errorMsg"
            )
        }

        override fun invoke(status: Int, errorMsg: String?) = logFailure(status, errorMsg)
    }

    inner class ReassignUserCallback : ResultCallback2<User> {
        override fun onResult(userOrTeam: User) {
            // Only an org-type team contributes its group id; a plain user or a non-org team sends
            // an empty team id.
            val teamId = if (userOrTeam is BoardUserGroup) {
                val team = userOrTeam as BoardUserGroup
                if (team.isOrgType) team.groupId else ""
            } else ""
            val userId = userOrTeam.userId

            (presenter as TransactionPresenter).updateStepDetails(reassignStep!!, userId, teamId, false, ReassignUserResultCallback())
        }

        override fun onError(status: Int, message: String) {
            // Status 120 gets the shared error screen; 3000 is treated as a network error in the
            // retry dialog, anything else as a general one.
            if (status == 120) {
                ErrorHandler.showError(requireActivity())
            } else {
                showErrorDialog(status == 3000)
            }
        }

        private fun showErrorDialog(isNetwork: Boolean) {
            AndroidUtils.showRetryDialog(
                requireActivity(),
                isNetwork,
                { dialog: DialogInterface?, which: Int -> onRetryClicked(dialog, which) },
                null
            )
        }

        private fun onRetryClicked(dialog: DialogInterface?, which: Int) {
            // The dialog's positive action removes the pending step instead of repeating the
            // update.
            removeStep(reassignStep!!)
        }

        inner class ReassignUserResultCallback : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                // The pending step is cleared only on success, so after a failure it is still
                // available to the retry action.
                setReassignStep(null)
                // The view may be gone when the result arrives; the snackbar is then skipped.
                val rootView = this@ActionDetailsFragment.view
                if (rootView != null) {
                    SnackbarUtils.showFromResource(rootView, R.string.Reassigned, -1)
                }
            }

            override fun onError(status: Int, message: String) {
                showErrorDialog(status == 3000)
            }
        }
    }

    inner class ReassignObjectCallback : ResultCallback2<User> {
        override fun onResult(userObject: User) {

            // The second argument false is passed through to setEditor as given.
            setEditor(userObject, false, ReassignObjectResultCallback())
        }

        override fun onError(status: Int, message: String) {
            if (status == 120) {
                ErrorHandler.showError(requireActivity())
            } else {
                showErrorDialog(status == 3000)
            }
        }

        private fun showErrorDialog(isNetwork: Boolean) {
            AndroidUtils.showRetryDialog(
                requireActivity(),
                isNetwork,
                { dialog: DialogInterface?, which: Int -> onRetryClicked(dialog, which) },
                null
            )
        }

        private fun onRetryClicked(dialog: DialogInterface?, which: Int) {
            // Retrying reopens the picker through onExpand instead of repeating setEditor.
            onExpand()
        }

        inner class ReassignObjectResultCallback : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                // Unlike the step variant, this assumes the view still exists and throws if the
                // result arrives after it is destroyed.
                SnackbarUtils.showFromResource(view!!, R.string.Reassigned, -1)
            }

            override fun onError(status: Int, message: String) {
                showErrorDialog(status == 3000)
            }
        }
    }

    /**
     * Ignores which button was pressed; any click starts sign-up with the stored uri.
     */
    class OpenUriOnClickListener(private val uri: Uri) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            MagicLinkUtils.doSignUp(uri)
        }
    }

    class FileImageLoader(private val imageView: ImageView) : (File) -> Unit {
        fun loadImage(file: File) {
            val requestOptions = RequestOptions()
            // Center-crops first, then rounds corners by the dimen_6 pixel size, so the corners
            // apply to the cropped image.
            requestOptions.transforms(
                CenterCrop(),
                RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6))
            )
            // Uses the application context, so the load is tied to the application, not to this
            // fragment.
            Glide.with(ApplicationDelegate.getContext()).load(file as Any)
                .apply(requestOptions).into(this.imageView)
        }

        override fun invoke(file: File) = loadImage(file)
    }

    class FileThumbnailLoader(private val imageView: ImageView) : (File) -> Unit {
        fun loadThumbnail(file: File) {
            val requestOptions = RequestOptions()
            requestOptions.transforms(
                CenterCrop(),
                RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6))
            )
            Glide.with(ApplicationDelegate.getContext()).load(file as Any)
                .apply(requestOptions).into(this.imageView)
        }

        override fun invoke(file: File) = loadThumbnail(file)
    }

    class InvokeCallbackAction(private val callback: Function0<Unit>) : Function0<Unit> {
        fun invokeCallback() {
            callback()
        }

        override fun invoke() = invokeCallback()
    }

    /**
     * Swallows failures so callers that require a failure handler can pass one that does nothing.
     */
    object NoOpFailureHandler : (Int, String?) -> Unit {
        fun handleFailure(status: Int, errorMsg: String?) {
        }

        override fun invoke(status: Int, errorMsg: String?) = handleFailure(status, errorMsg)
    }

    object NoOpErrorHandler : (Int, String?) -> Unit {
        fun handleError(status: Int, errorMsg: String?) {
        }

        override fun invoke(status: Int, errorMsg: String?) = handleError(status, errorMsg)
    }
}
