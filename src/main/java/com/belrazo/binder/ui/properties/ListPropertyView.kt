/*
 * Lets the user pick one value for a board property from a dialog list whose first row is a
 * localized "None" entry standing for an empty value. bind builds the option list, an Adapter that
 * marks the chosen row with an icon, and an AlertDialog over it, and the CustomSpinner set up in
 * initView opens and queries that dialog through its delegate. A dialog click updates
 * currentValue, the spinner text and the checked row, and commit copies currentValue into the
 * bound property.
 */
package com.belrazo.binder.ui.properties

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CustomSpinner
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import app.model.BoardProperty

class ListPropertyView @JvmOverloads constructor(
    context: Context
) : PropertyView(context, null, R.attr.listPropertyStyle) {

    /**
     * Rebuilt on every bind and null until the first bind, so before then the spinner's delegate
     * reports it as not showing and opens nothing.
     */
    private var dialog: AlertDialog? = null
    private lateinit var etValue: CustomSpinner
    /**
     * Value written by commit; only bind and dialog clicks change it, and "" means None.
     */
    private var currentValue = ""

    override fun bind(property: BoardProperty) {
        super.bind(property)
        hint = property.name
        currentValue = property.value
        val options = ArrayList<String>()
        val none = context.getString(R.string.None)
        options.add(none)
        val list = property.options
        if (list != null) {
            options.addAll(list)
            // A value missing from a non-null options list is cleared so None gets selected; when
            // options is null only None is offered, and the stored value is kept and shown.
            if (list.firstOrNull { o: String -> o == currentValue } == null) {
                Log.d("ListPropertyView", "bind: currentValue not found in options.")
                currentValue = ""
            }
        }
        val adapter: Adapter = Adapter(context, options).apply {
            // Indexes are shifted by the None row at 0: options ["A","B"] with value "B" give the
            // list [None, A, B] and index 2, while an empty or unmatched value gives -1, which
            // maps to 0.
            val index = options.indexOf(currentValue)
            selectedPosition = if (index < 0) 0 else index
        }
        dialog = AlertDialogBuilder(context)
            .apply {
                setAdapter(adapter) { _: DialogInterface?, which: Int ->
                    val item = adapter.getItem(which)
                    // Row 0 is None and stores an empty value instead of its display text.
                    currentValue =
                        if (which == 0) "" else item ?: ""
                    etValue.setText(currentValue)
                    adapter.selectedPosition = which
                }
            }
            .create()
        dialog?.setOnDismissListener { dialog: DialogInterface? ->
            etValue.clearFocus()
        }
        if (!TextUtils.isEmpty(currentValue)) {
            etValue.setText(currentValue)
        }
    }

    override fun commit() {
        Log.d("ListPropertyView", "commit: ")
        property?.value = currentValue;
    }

    override fun initView() {
        val root: View =
            LayoutInflater.from(context).inflate(R.layout.row_property_type_list, this, true)
        etValue = root.findViewById(R.id.et_selected_value)
        etValue.delegate = object : CustomSpinner.PopupDelegate {
            override fun isShowing(): Boolean {
                return dialog != null && dialog!!.isShowing()
            }

            override fun showPopup() {
                if (dialog != null) {
                    dialog!!.show()
                }
            }

        }
    }

    inner class Adapter(private val context: Context, items: List<String>) :
        ArrayAdapter<String>(context, R.layout.list_item_property_checkable, items) {

        inner class ViewHolder(val textView: TextView, val iconView: ImageView)

        /**
         * Setting it redraws the rows so only the new row shows its check icon; -1 leaves no row
         * checked.
         */
        var selectedPosition: Int = -1
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            // Rows are recycled: a new row caches its text and icon views in its tag, and a reused
            // row reads them back instead of looking them up again.
            if (convertView == null) {
                view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_property_checkable, parent, false)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                val iconView = view.findViewById<ImageView>(android.R.id.checkbox)
                holder = ViewHolder(textView, iconView)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            val item = getItem(position)
            holder.textView.text = item ?: ""
            holder.iconView.visibility = if(position != selectedPosition) View.GONE else View.VISIBLE

            return view
        }

    }

}
