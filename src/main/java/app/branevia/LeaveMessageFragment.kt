/*
 * onCreate reads the channel id and attaches the presenter. onViewCreated binds the fields,
 * prefills name and e-mail and wires the picker. submit checks and locks the input, shows the
 * floating progress view and calls submitRequest. Presenter answers arrive through the
 * BraneViaView methods: failures end in showFailure or hideProgress, which unlock the input, while
 * success closes the activity.
 */
package app.branevia

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.MyProfileInteractorImpl
import app.chatdata.TodoKey
import app.mvp.MxFragment
import com.belrazo.mepsdk.R
import flow.Attachment

/**
 * The "leave a message" form of a live-chat (ACD) channel whose agents are offline
 * (AcdStatusController opens it with the routing channel under "channelId"): topic, the client's
 * name and e-mail (filled from the profile), a description and files. Send hands them to
 * BraneViaPresenter, which files them as a to-do of a temporary binder and leaves the message on
 * the channel; the screen closes once that is done.
 */
internal class LeaveMessageFragment : MxFragment(), BraneViaView {

    private val presenter = BraneViaPresenter()
    private val attachmentAdapter = AttachmentAdapter()
    private var channelId: Long = 0

    private lateinit var topicView: EditText
    private lateinit var nameView: EditText
    private lateinit var emailView: EditText
    private lateinit var descriptionView: EditText
    private lateinit var sendButton: Button

    /**
     * Registered as a property initializer so it exists before the fragment is created, as the
     * Activity Result API requires. Each chosen URI becomes one attachment, and a cancelled pick
     * adds nothing.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        for (uri in uris) {
            attachmentAdapter.addAttachment(Attachment.fromUri(requireContext(), uri))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getLong gives 0 for a missing key, and the elvis operator covers missing
        // arguments, so a form opened without a channel sends channel 0.
        channelId = arguments?.getLong("channelId") ?: 0
        presenter.setData(null)
        // Attached once per fragment instance and detached only in onDestroy, so the presenter
        // outlives view recreation.
        presenter.attachView(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_leave_message, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_leave_message)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        topicView = view.findViewById(R.id.et_leave_message_topic)
        nameView = view.findViewById(R.id.et_leave_message_name)
        emailView = view.findViewById(R.id.et_leave_message_email)
        descriptionView = view.findViewById(R.id.et_leave_message_description)
        sendButton = view.findViewById(R.id.btn_leave_message_send)

        val me = MyProfileInteractorImpl.getInstance().currentUser
        // Prefilled only on first creation; after recreation the EditTexts restore what the user
        // typed, which prefilling would overwrite.
        if (me != null && savedInstanceState == null) {
            nameView.setText(me.displayName)
            emailView.setText(me.email)
        }

        val list = view.findViewById<RecyclerView>(R.id.rv_leave_message_attachments)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = attachmentAdapter
        view.findViewById<View>(R.id.btn_leave_message_add_files).setOnClickListener { pickFiles.launch("*/*") }
        sendButton.setOnClickListener { submit() }
    }

    private fun submit() {
        val topic = topicView.text.toString().trim()
        val email = emailView.text.toString().trim()
        // The fields are trimmed first, so a topic of only spaces counts as empty; name and
        // description may stay empty.
        if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(email)) {
            Toast.makeText(requireContext(), R.string.Leave_message_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Sending and deleting stay locked while the request runs, so a second tap cannot send
        // twice. enableInput, reached through hideProgress and showFailure, unlocks them again.
        sendButton.isEnabled = false
        attachmentAdapter.setDeleteEnabled(false)
        ensureFloatView()
        presenter.submitRequest(
            topic, nameView.text.toString().trim(), email, descriptionView.text.toString().trim(),
            ArrayList(attachmentAdapter.getAttachments()), channelId
        )
    }

    override fun onDestroy() {
        presenter.detachView()
        presenter.destroy()
        super.onDestroy()
    }

    /** The message was left on the channel: tell the user and close the form. */
    override fun showTodoCreated(data: TodoKey?) {
        hideFloatingView()
        Toast.makeText(requireContext(), R.string.Leave_message_sent, Toast.LENGTH_LONG).show()
        // Closes the whole hosting activity, not only this fragment; nothing happens if the
        // fragment is no longer attached to one.
        activity?.finish()
    }

    override fun showNetworkError(isNetWorkError: Boolean) {
        showFailure(getString(if (isNetWorkError) R.string.Network_Error else R.string.Something_went_wrong))
    }

    /**
     * TextUtils.isEmpty is true for null, so the !! branch only runs with a non-empty message;
     * otherwise the generic text is shown.
     */
    override fun showError(errorCode: Int, errorMsg: String?) {
        // 2050: a file of a type the org does not accept.
        showFailure(
            if (errorCode == 2050) getString(R.string.File_type_not_supported)
            else if (!TextUtils.isEmpty(errorMsg)) errorMsg!!
            else getString(R.string.Something_went_wrong)
        )
    }

    override fun hideProgress() {
        hideFloatingView()
        enableInput()
    }

    override fun showEmptyAttachments() {
        hideProgress()
    }

    override fun showNotAllowedContent() {
        showFailure(getString(R.string.File_type_not_supported))
    }

    override fun showNotAllowedChat() {
        showFailure(getString(R.string.Leave_message_file_too_large))
    }

    private fun showFailure(message: String) {
        hideFloatingView()
        enableInput()
        // The toast needs requireContext, which only works while the fragment is added; the
        // progress view and input are reset either way.
        if (isAdded) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        }
    }

    private fun enableInput() {
        // A presenter callback may arrive before onViewCreated binds the button, and reading the
        // lateinit property then would throw.
        if (this::sendButton.isInitialized) {
            sendButton.isEnabled = true
        }
        attachmentAdapter.setDeleteEnabled(true)
    }
}
