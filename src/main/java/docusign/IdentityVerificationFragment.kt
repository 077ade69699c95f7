/*
 * Shows a single-choice list of identity-verification options for a signer and returns the chosen
 * option's id to the calling activity. The options come from the fragment arguments, with a "none"
 * entry added at the top. The initial choice is the existing verification, or that entry if there
 * is none. selectedId is the only selection state: tapping a row replaces it and rebinds every
 * row, so exactly the row whose id matches is checked. The toolbar's Save action packs selectedId,
 * the signer id and, if given, the signer type into a RESULT_OK intent and finishes the activity.
 */
package docusign

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mvp.MxFragment
import app.signing.model.IdVerification
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R

class IdentityVerificationFragment : MxFragment() {

    companion object

    private lateinit var toolBar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds the "none" entry at index 0 followed by the passed options, so an adapter position is
     * a direct index into this list.
     */
    private val items = arrayListOf<IdVerification>()
    /**
     * Compared against each item's id during binding; it is never empty after onCreate.
     */
    private var selectedId: String = "";

    private fun setupToolbar() {
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolBar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing list give an empty list here, leaving only the "none"
        // row.
        items.addAll(arguments?.getParcelableArrayList("extra_id_verifications") ?: arrayListOf())
        // Leading entry that stands for "no verification"
        items.add(0, IdVerification(id = "MOCK_NONE", name = getString(R.string.None)))
        // With no existing verification passed, the "none" entry starts out checked.
        selectedId = arguments?.getString("extra_exist_verification") ?: "MOCK_NONE"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_indentity_verification, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolBar = view.findViewById(R.id.toolbar)
        setupToolbar()
        requireActivity().addMenuProvider(object : MenuProvider {
            // Returns true for every item; only the home item does anything, and it finishes
            // without calling setResult.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == android.R.id.home) {
                    requireActivity().finish()
                }
                return true
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.clear()
                menuInflater.inflate(R.menu.menu_new_action, menu)
                // The Save button replaces the menu item's usual view as its action view; if the
                // inflated menu lacks menu_item_next, no Save action appears.
                menu.findItem(R.id.menu_item_next)?.let {
                    val actionButton = ActionButtonView(requireContext())
                    actionButton.text = getString(R.string.Save)
                    actionButton.setOnClickListener { view ->
                        val result = Intent().apply {
                            putExtra("extra_exist_verification", selectedId)
                            putExtra("extra_signer_id", arguments?.getString("extra_signer_id"))
                            arguments?.let {
                                // The signer type is copied only when the caller supplied it, so
                                // the receiver can tell "not given" apart from false.
                                if (it.containsKey("extra_signer_type")) {
                                    putExtra("extra_signer_type", it.getBoolean("extra_signer_type"))
                                }
                            }
                        }
                        activity?.setResult(Activity.RESULT_OK, result)
                        activity?.finish()
                    }
                    it.actionView = actionButton
                }
            }
        })
        recyclerView = view.findViewById(R.id.rc_identity_verification)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = VerificationAdapter()
    }

    /**
     * Inner class, so it reads the fragment's items and selectedId directly instead of keeping its
     * own copy.
     */
    private inner class VerificationAdapter : RecyclerView.Adapter<VerificationAdapter.VerificationViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: VerificationViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): VerificationViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val itemView = layoutInflater.inflate(R.layout.item_identity_verification, parent, false)
            return VerificationViewHolder(itemView)
        }

        inner class VerificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val radioButton = itemView.findViewById<RadioButton>(R.id.rb_button)
            private val titleView = itemView.findViewById<AppCompatTextView>(R.id.verification_title)
            private val contentView = itemView.findViewById<AppCompatTextView>(R.id.verification_content)

            init {
                // absoluteAdapterPosition is read at tap time, so the id comes from the row as
                // currently bound rather than as first created.
                itemView.setOnClickListener({
                    selectedId = items[absoluteAdapterPosition].id
                    // Rebinding every row is what unchecks the old choice: with items [none, A, B]
                    // and none selected, tapping B sets selectedId to B's id, and
                    // notifyItemRangeChanged(0, 3) rebinds all three rows so only B's radio stays
                    // checked.
                    this@VerificationAdapter.notifyItemRangeChanged(0, itemCount)
                })
            }

            fun bind(position: Int) {
                val item = items[position]

                titleView.text = item.name ?: ""
                val des = item.description;
                // A null or empty description hides the second line entirely, so the row shows
                // only its title.
                if (des.isNullOrEmpty()) {
                    contentView.visibility = View.GONE;
                } else {
                    contentView.visibility = View.VISIBLE;
                    contentView.text = des
                }
                radioButton.isChecked = item.id == selectedId
            }
        }
    }
}
