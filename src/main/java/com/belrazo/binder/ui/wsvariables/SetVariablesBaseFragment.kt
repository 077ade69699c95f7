package com.belrazo.binder.ui.wsvariables

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.model.WorkflowVariable
import app.ui2.FormViewModel
import com.belrazo.mepsdk.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Base of the "set variables" steps of a new workspace (SetVariablesFragment in the template flow,
 * SetVariablesStartFragment in the client-initiated one): the template's workspace variables as
 * text fields, under whatever rows a subclass puts before them in [rootAdapter]. A subclass sets
 * the template board as the view model's request in onCreate; the variables load when the view is
 * created, and what is typed is kept in the view model's fieldValues (by variable name).
 */
abstract class SetVariablesBaseFragment : Fragment() {
    private lateinit var viewModel: FormViewModel
    private val concatAdapter = ConcatAdapter()
    private val adapter = VariablesAdapter()

    /** The fragment's view (the list); null outside the view's lifetime. */
    protected var mRootView: View? = null

    fun variablesViewModel(): FormViewModel = viewModel

    fun rootAdapter(): ConcatAdapter = concatAdapter

    fun variablesAdapter(): RecyclerView.Adapter<*> = adapter

    fun componentActivity(): ComponentActivity? = activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(FormViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_set_variables, container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = concatAdapter
        viewModel.itemsLiveData.observe(viewLifecycleOwner) { resource ->
            if (resource.status == Resource.ResourceStatus.COMPLETED) {
                adapter.setItems(resource.data.orEmpty())
            }
        }
        // Loaded once per view model: a recreated view shows what was typed before.
        if (viewModel.itemsLiveData.value == null) {
            viewModel.loadItems()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mRootView?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = null
        mRootView = null
    }

    /** One text field per variable: its label as the hint, the entered value kept by its name. */
    private inner class VariablesAdapter : RecyclerView.Adapter<VariablesAdapter.VariableViewHolder>() {
        private val items = ArrayList<WorkflowVariable>()

        fun setItems(variables: List<WorkflowVariable>) {
            items.clear()
            items.addAll(variables)
            notifyDataSetChanged()
        }

        inner class VariableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), TextWatcher {
            val inputLayout: TextInputLayout = itemView.findViewById(R.id.til_variable)
            val editText: TextInputEditText = itemView.findViewById(R.id.et_variable)
            var variable: WorkflowVariable? = null

            init {
                editText.addTextChangedListener(this)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                val name = variable?.name ?: return
                viewModel.fieldValues[name] = s?.toString() ?: ""
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VariableViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_workspace_variable, parent, false)
            return VariableViewHolder(view)
        }

        override fun onBindViewHolder(holder: VariableViewHolder, position: Int) {
            val item = items[position]
            // Detached while the text is set, so binding does not write the old row's value back.
            holder.variable = null
            holder.inputLayout.hint = item.label.ifEmpty { item.name }
            holder.inputLayout.placeholderText = item.parseCustomData()?.placeholder
            holder.editText.setText(viewModel.fieldValues[item.name] ?: item.stringValue)
            holder.variable = item
        }

        override fun getItemCount(): Int = items.size
    }
}
