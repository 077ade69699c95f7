/*
 * Shows a TextFieldData as an editable Material text field and tracks whether the user has changed
 * its text. The constructor inflates the layout and looks up the lateinit views, so bind can run
 * only after construction. bind sets the hint, placeholder, length counter, optional password
 * toggle and current text, and records that text as the baseline. isModified compares the visible
 * text with that baseline. commitValue writes the text into the bound field. captureText makes the
 * current text the new baseline, after which isModified returns false until the next edit.
 */
package widget.input

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.signing.model.TextFieldData
import com.belrazo.mepsdk.R

class TextInputView : InputView {

    private lateinit var editText: TextInputEditText
    private var data: TextFieldData? = null
    private var originalValue: String? = null
    private lateinit var textInputLayout: TextInputLayout

    constructor(context: Context) : super(context) {
        initViews(context, null, 0)
    }

    fun bind(data: TextFieldData, isSecret: Boolean = false) {
        this.data = data
        textInputLayout.hint = data.getLabel().orEmpty()
        textInputLayout.placeholderText =
            data.getFieldSpecific()?.getPlaceholder() ?: ""
        // The counter limit is set only when field-specific settings exist; otherwise the layout
        // keeps its inflated default.
        data.getFieldSpecific()?.let {
            textInputLayout.counterMaxLength = it.maxLength
        }
        // Only a true isSecret changes the end icon; false leaves whatever mode the layout already
        // has.
        if(isSecret){
            textInputLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
        // A null value becomes an empty baseline, so for example an unset field with an empty box
        // gives isModified false.
        originalValue = data.getValue() ?: ""
        if (data.getValue() != null) {
            editText.setText(data.getValue())
        }
        // Added after setText, so loading the stored value does not trigger onInputChanged; every
        // later edit does.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                onInputChangedListener?.onInputChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        LayoutInflater.from(context).inflate(R.layout.widget_integration_edit_text, this)
        textInputLayout = findViewById<View>(R.id.text_input_layout) as TextInputLayout
        editText = findViewById<View>(R.id.text_input_edit_text) as TextInputEditText
    }

    override fun isModified(): Boolean {
        return originalValue != editText.text.toString()
    }

    override fun hasText(): Boolean {
        return editText.text.toString().isNotEmpty()
    }


    override fun commitValue() {
        data?.setValue(editText.text.toString())
    }

    override fun captureText() {
        originalValue = editText.text.toString()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        textInputLayout.isEnabled = enabled
    }

}
