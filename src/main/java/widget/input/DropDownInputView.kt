/*
 * Shows a ChoiceField as a dropdown that accepts no typing and tracks whether the user has changed
 * the chosen value. The constructor inflates the layout and looks up the lateinit views, so bind
 * can run only after construction. bind fills in the hint, options and current value and records
 * that value as the baseline. isModified compares the visible text with the baseline, commitValue
 * writes the text back into the field, and captureText moves the baseline to the current text.
 */
package widget.input

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import app.signing.model.ChoiceField
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.mepsdk.R

class DropDownInputView : InputView {

    private lateinit var editText: AutoCompleteTextView
    private var data: ChoiceField? = null
    private var originalValue: String? = null
    private lateinit var textInputLayout: TextInputLayout


    constructor(context: Context) : super(context) {
        initViews(context, null, 0)
    }

    fun bind(data: ChoiceField, isSecret: Boolean = false) {
        this.data = data
        textInputLayout.hint = (data.getLabel() ?: "")
        // TYPE_NULL keeps the soft keyboard from editing, so the value can come only from the
        // option list.
        editText.inputType = InputType.TYPE_NULL
        // When the field has no options, no adapter is set and the dropdown has nothing to list.
        data.getFieldSpecific()?.getOptions()?.let {
            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, it)
            editText.setAdapter(adapter)
        }

        // A null value becomes an empty baseline, so an empty box for an unset field does not
        // count as modified.
        originalValue = data.getValue() ?: ""
        if (data.getValue() != null) {
            // Passing false for filter keeps this programmatic selection from filtering or opening
            // the dropdown.
            editText.setText(data.getValue(), false)
        }
        // The watcher is added after the initial text is set, so filling in the stored value does
        // not notify the listener.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                onInputChangedListener?.onInputChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        LayoutInflater.from(context).inflate(R.layout.widget_integration_drop_down, this)
        textInputLayout = findViewById<View>(R.id.text_input_layout) as TextInputLayout
        editText = findViewById<View>(R.id.text_input_edit_text) as AutoCompleteTextView
    }

    override fun isModified(): Boolean {
        return originalValue != editText.text.toString()
    }

    override fun hasText(): Boolean {
        return editText.text.isNotEmpty()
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
