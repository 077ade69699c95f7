/*
 * Edits a board property as free text: the text watcher keeps currentValue equal to the trimmed
 * field text, and commit writes that value into the bound property.
 */
package com.belrazo.binder.ui.properties

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.model.BoardProperty

class StringPropertyView @JvmOverloads constructor(context: Context):
    PropertyView(context, null, R.attr.stringPropertyStyle) {

    private lateinit var etValue: TextInputEditText;
    private var currentValue:String = "";

    override fun bind(property: BoardProperty) {
        super.bind(property)
        hint = property.name;
        currentValue = property.value;
        // setText fires the watcher, so a stored " abc " becomes currentValue "abc"; an empty
        // value skips setText, leaving currentValue empty and the field text as it was.
        if(!TextUtils.isEmpty(currentValue)) {
            etValue.setText(currentValue);
        }
    }

    override fun commit() {
        Log.d("StringPropertyView", "commit: ")
        property?.value = currentValue;
    }

    override fun initView() {
        val root:View = LayoutInflater.from(context).inflate(R.layout.row_property_type_string, this, true);
        etValue = root.findViewById(R.id.et_string_value)
        etValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming here keeps leading and trailing spaces the user types out of what
                // commit stores.
                currentValue = s?.toString()?.trim() ?: ""
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

    }

}
