/*
 * Shows a full-screen editor for recognized speech text before it is sent. The host calls show
 * with a hint and a caret position, which go into the fragment arguments. Before that, the host
 * fills the activity-scoped SttEditingViewModel: its hint becomes the initial text, sttRecognizer
 * feeds the mention dropdown, and its callbacks receive edits, the sent text or the text on back.
 * Both the back arrow and Send dismiss the dialog after reporting.
 */
package com.belrazo.binder.ui.chat

import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.image.ImePadding
import app.image.MemberListHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class SttEditingDialog : DialogFragment() {
    companion object{
        private const val TAG = "STTEditingDialog"

        /**
         * A null hint leaves no hint argument, so getHint later falls back to the Send_message
         * string; the caret position is always stored.
         */
        fun show(fm: FragmentManager, hint: String?, caretPosition: Int) {
            val dialog = SttEditingDialog()
            hint?.let {
                val bundle = Bundle().apply {
                    putString("hint", it)
                }
                dialog.arguments = bundle
            }
            if (dialog.arguments == null) {
                dialog.arguments = Bundle()
            }
            dialog.arguments?.putInt("caret_position", caretPosition)
            dialog.show(fm, "stt_editing_dialog")
        }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var miSend: MenuItem
    private lateinit var etInput: EmojiconAutoMentionedTextView

    private fun getCaretPosition(): Int {
        // Yields 0 when no arguments are set or the key is absent.
        return arguments?.getInt("caret_position") ?: 0
    }

    private fun getHint(): String{
        return arguments?.getString("hint") ?: getString(R.string.Send_message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only if called before the dialog is created, which is why it sits
        // in onCreate.
        setStyle(STYLE_NORMAL, R.style.MXAppTheme_FullScreenDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_stt_editing, container, false)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to full width and height; this is skipped when no dialog
        // window is available.
        dialog?.window?.let { window ->
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            window.setWindowAnimations(android.R.style.Animation_Translucent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appBar = view.findViewById<View>(R.id.app_bar_layout)
        ImePadding.padTopForIme(appBar)
        val root = view.findViewById<View>(R.id.root)
        ImePadding.padBottomForIme(root)
        // The view model is scoped to the activity, so this dialog sees the same instance, and the
        // same callbacks, that the host configured.
        val viewModel = requireActivity().run {
            return@run ViewModelProvider(this)[SttEditingViewModel::class.java]
        }

        toolbar = view.findViewById(R.id.topAppBar)
        toolbar.setNavigationOnClickListener { v: View? ->
            viewModel.onBack?.invoke(etInput.text)
            dismiss()
        }
        toolbar.setNavigationIcon(R.drawable.mep_btn_back)
        toolbar.setTitle(R.string.Edit_Message)
        toolbar.inflateMenu(R.menu.menu_new_action)
        miSend = toolbar.menu.findItem(R.id.menu_item_next)
        val sendBtn = ActionButtonView(requireContext()).apply {
            setText(this@SttEditingDialog.getString(R.string.Send))
            setOnClickListener {
                // Blank text is not sent, but the dialog still closes; for example, "  hi \n"
                // sends "hi", while "   " sends nothing.
                val text = etInput.text
                if (!TextUtils.isEmpty(text.trim())) {
                    viewModel.onSend?.invoke(text.trim().toString())
                }
                dismiss()
            }
        }
        miSend.setActionView(sendBtn)

        etInput = view.findViewById<EmojiconAutoMentionedTextView>(R.id.et_input).apply {
            // The argument hint, or the Send_message fallback, is shown as the input's
            // placeholder.
            if(!TextUtils.isEmpty(this@SttEditingDialog.getHint())){
                setHint(this@SttEditingDialog.getHint())
            }
            // With no sttRecognizer, the input gets a null adapter and both mention callbacks
            // below do nothing.
            setAdapter(viewModel.sttRecognizer)
            setOnAutoMentionedListener(object : EmojiconAutoMentionedTextView.AutoMentionListener {
                override fun onMentionTextChanged(text: CharSequence) {
                    // Filters the mention adapter with the current mention text.
                    viewModel.sttRecognizer?.filter(text.toString())
                }

                override fun onMentionStarted() {
                    // Passes the adapter to MemberListHelper.fetchMemberDetails when a mention
                    // begins.
                    viewModel.sttRecognizer?.let { MemberListHelper.fetchMemberDetails(it) }
                }

            })
        }

        // Text changes are forwarded only once the initial text has been filled in.
        var skipListener = true
        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                Log.d(TAG, "beforeTextChanged: ")
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(!skipListener){
                    viewModel.onTextChanged?.invoke(s)
                }
            }

            override fun afterTextChanged(s: Editable) {
                Log.d(TAG, "afterTextChanged: ")
            }
        })

        // The view model's hint, not the argument hint, becomes the editable starting text.
        if (!TextUtils.isEmpty(viewModel.hint)) {
            etInput.setText(viewModel.hint)
        }
        skipListener = false

        etInput.requestFocus()
        val caretPos = getCaretPosition()
        val editable = etInput.text
        // A caret past the end is logged and clamped to the text length before setSelection.
        if (editable == null || caretPos >= editable.length) {
            Log.w(TAG, "onViewCreated: text={}, text length={}, caretPosition={}", editable, editable?.length ?: 0, caretPos)
        }
        // For example, text "hello" with caret position 8 puts the caret at 5, the end of the
        // text.
        Selection.setSelection(editable, minOf(caretPos, editable.length))
    }
}
