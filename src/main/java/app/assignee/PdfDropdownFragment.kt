/*
 * Shows a single-choice list of strings that arrives as a JSON array argument, and returns the
 * picked string to the calling activity. onViewCreated reads the current choice from the arguments
 * before it hands the decoded list to the inner ChoiceAdapter, so setChoices can find that
 * choice's index. The fragment and its inner adapter share selectedChoice and selectedIndex: a row
 * tap updates both and refreshes the enabled state of the toolbar's Done button. Done puts the
 * choice in the result Intent with RESULT_OK and finishes the host, while the up arrow only
 * finishes it.
 */
package app.assignee

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mvp.MxFragment
import app.util.StringUtils
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class PdfDropdownFragment : MxFragment() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var label: AppCompatTextView
    private lateinit var adapter: ChoiceAdapter

    /**
     * Created in onCreateMenu, so it is null until the menu is inflated; every use goes through ?.
     * to cover that window.
     */
    private var doneButton: Button? = null
    /**
     * Overwritten in onViewCreated from the arguments, where it becomes null if the key is
     * missing.
     */
    private var selectedChoice: String? = ""
    /**
     * Row position drawn with the check icon; -1 means no row matches.
     */
    private var selectedIndex = -1

    // Done is only enabled once a choice has been selected
    private fun updateDoneEnabled() {
        doneButton?.isEnabled = !StringUtils.isNullOrEmpty(selectedChoice)
    }

    /**
     * Decodes the choices argument as a JSON string array; a missing or empty argument, or any
     * decoding exception, yields an empty list, and the exception case is also logged.
     */
    private fun parseChoices(): MutableList<String> {
        val choices = ArrayList<String>()
        arguments?.getString(ARG_KEY_CHOICES)?.let { choiceData ->
            if (!StringUtils.isNullOrEmpty(choiceData)) {
                try {
                    val decoded = Gson().fromJson(
                        choiceData,
                        Array<String>::class.java
                    )
                    choices.addAll(decoded.asList())
                } catch (e: Exception) {
                    Log.i(TAG, "parse choices data failed")
                }
            }
        }

        return choices
    }

    private fun setupToolbar() {
        // Casts the host to AppCompatActivity so the layout's toolbar becomes the action bar with
        // an up arrow, which the menu provider below handles.
        getHostActivity()?.let { host ->
            (host as AppCompatActivity).run {
                setSupportActionBar(toolbar)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    /**
     * The provider is bound to viewLifecycleOwner, so it is removed when the fragment's view is
     * destroyed.
     */
    private fun setupMenu() {
        (requireActivity() as MenuHost).addMenuProvider(
            object : MenuProvider {
                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    if (menuItem.itemId == android.R.id.home) {
                        getHostActivity()?.finish()
                        return true
                    }
                    return false
                }

                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.menu_tonal_button, menu)
                    val menuItem = menu.findItem(R.id.menu_item_btn)
                    // The Done button is a custom action view; its enabled state is set right away
                    // because a choice may already be preselected from the arguments.
                    doneButton = menuItem.actionView!!.findViewById(R.id.btn_menu)
                    doneButton?.text = this@PdfDropdownFragment.getText(R.string.Done)
                    updateDoneEnabled()
                    doneButton?.setOnClickListener {
                        onDoneClicked(it)
                    }
                }
            }, viewLifecycleOwner
        )
    }

    /**
     * The chosen string goes back under ARG_KEY_NEW_SELECT_CHOICE; the up-arrow path finishes
     * without setting this result.
     */
    private fun onDoneClicked(view: View) {
        val intent = Intent()
        intent.putExtra(ARG_KEY_NEW_SELECT_CHOICE, selectedChoice)
        getHostActivity()?.setResult(Activity.RESULT_OK, intent)
        getHostActivity()?.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pdf_dropdown, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        setupToolbar()
        setupMenu()

        // Must run before setChoices, which looks up this value's index to mark the preselected
        // row.
        selectedChoice = arguments?.getString(ARG_KEY_CURRENT_SELECTED_CHOICE)
        label = view.findViewById(R.id.pdf_label)
        // Falls back to a string resource when the caller passes no label.
        val choiceLabel =
            arguments?.getString(ARG_KEY_LABEL) ?: resources.getString(R.string.Please_Selecct)
        label.text = choiceLabel

        recyclerView = view.findViewById(R.id.pdf_options_recyclerview)
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
        adapter = ChoiceAdapter()
        recyclerView.adapter = adapter
        val choices = parseChoices()
        adapter.setChoices(choices)
    }

    inner class ChoiceAdapter : RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder>() {
        private val items = ArrayList<String>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_pdf_choice, parent, false)
            return ChoiceViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
            holder.bind(position)
        }

        /**
         * Replaces the list and recomputes selectedIndex; indexOf returns the first match, so with
         * A, B, A and A preselected, row 0 gets the check, and it returns -1 when the value is
         * absent or null.
         */
        fun setChoices(data: List<String>) {
            items.clear()
            items.addAll(data)
            selectedIndex = items.indexOf(selectedChoice)
            notifyItemRangeChanged(0, itemCount)
        }

        inner class ChoiceViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
            private val nameView: AppCompatTextView =
                itemView.findViewById(R.id.choice_name)
            private val selectedIcon: AppCompatImageView =
                itemView.findViewById(R.id.ic_selected)

            fun bind(position: Int) {
                val choice = items[position]
                nameView.text = choice
                // INVISIBLE rather than GONE keeps the icon's space, so row text does not shift as
                // the check moves.
                if (selectedIndex == position) {
                    selectedIcon.visibility = android.view.View.VISIBLE
                } else {
                    selectedIcon.visibility = android.view.View.INVISIBLE
                }

                // The listener captures this bind's position and choice; every row is then rebound
                // so the old check clears and the new one shows, e.g. tapping row 2 after row 0
                // moves selectedIndex from 0 to 2.
                itemView.setOnClickListener {
                    selectedChoice = choice
                    selectedIndex = position
                    notifyItemRangeChanged(0, itemCount)
                    updateDoneEnabled()
                }
            }
        }
    }

    companion object {
        private const val TAG = "PdfDropdownFragment"
        private const val ARG_KEY_CHOICES = "arg_key_choices"
        private const val ARG_KEY_LABEL = "arg_key_label"
        private const val ARG_KEY_NEW_SELECT_CHOICE = "arg_key_new_select_choice"
        private const val ARG_KEY_CURRENT_SELECTED_CHOICE = "arg_key_current_selected_choice"
    }
}
