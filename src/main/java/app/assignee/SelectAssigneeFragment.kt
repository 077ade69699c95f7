/*
 * Lets the user choose an assignee for a PDF form from a signature file's signees and returns that
 * choice to the calling activity. onViewCreated unpacks the file and any current signee from the
 * arguments, shows a warning when no signee was passed, and hands both to a SignerAdapter after it
 * loads the binder named by "original_binder_id". The toolbar's Assign button puts the adapter's
 * selected signee into the activity result and finishes, while the up arrow finishes without a
 * result.
 */
package app.assignee

import parcel.ParcelUtils
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.ImePadding
import app.model.SigningTask
import app.mvp.MxFragment
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.mepsdk.R

class SelectAssigneeFragment : MxFragment() {
    /**
     * The signee the caller passed in, converted from its BinderSigneeVO; it stays null when that
     * argument is absent, and that case shows the warning layout.
     */
    private var signee: SigningTask? = null
    private lateinit var recyclerView: RecyclerView
    private var adapter: SignerAdapter? = null
    private lateinit var toolbar: MaterialToolbar
    private lateinit var warningLayout: View
    private var assignButton: Button? = null


    private fun setupToolbar() {
        if (activity != null) {
            (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
            (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

     private fun setupMenu() {
        val menuHost: MenuHost = requireActivity()
        // Registered against viewLifecycleOwner so the provider goes away with the view; setupMenu
        // therefore works only between onCreateView and onDestroyView.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_tonal_button, menu)
                val menuItem = menu.findItem(R.id.menu_item_btn)
                assignButton =
                    menuItem.actionView!!.findViewById(R.id.btn_menu)
                assignButton?.setText(R.string.Assign)
                assignButton?.setOnClickListener { view: View? ->
                    val intent = Intent()
                    val vo = BinderSigneeVO()
                    // A new VO is filled from the adapter's selection at click time, so the result
                    // holds whatever is selected when Assign is tapped.
                    vo.copyFrom(adapter?.selectedSignee)
                    intent.putExtra("BinderSigneeVO", ParcelUtils.wrap(vo))
                    // element_id and type are copied into the result only when the caller supplied
                    // those keys.
                    if (arguments != null && requireArguments().containsKey("element_id")) {
                        intent.putExtra("element_id", requireArguments().getString("element_id"))
                    }
                    if (arguments != null && requireArguments().containsKey("type")) {
                        intent.putExtra(
                            "type",
                            if (requireArguments().getString("type") != null) requireArguments().getString(
                                "type"
                            )
                            else null
                        )
                    }
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == android.R.id.home) {
                    // Finishing without setResult leaves the activity's default RESULT_CANCELED,
                    // so the caller gets no signee.
                    activity?.finish()
                    return true
                }
                return false
            }
        }, viewLifecycleOwner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_select_assignee_to_pdf_form,
            container,
            false
        )
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        ImePadding.padBottomForIme(rootView)
        setupToolbar()
        // Runs after setupToolbar, so the menu is created for the toolbar that is now the support
        // action bar.
        setupMenu()
        // The typed getParcelable exists from API 33, and older versions use the untyped call. If
        // unwrap yields null, the cast to non-null BinderFileVO throws, so this argument is
        // required.
        val signatureFile = (ParcelUtils.unwrap<Parcelable>(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arguments?.getParcelable(
                "BinderFileVO", Parcelable::class.java
            ) else arguments?.getParcelable<Parcelable?>(
                "BinderFileVO"
            )
        ) as BinderFileVO).toSignatureFile()
        // The signee argument is optional; a null result only leaves signee null.
        val vo = ParcelUtils.unwrap<BinderSigneeVO?>(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arguments?.getParcelable(
                "BinderSigneeVO", Parcelable::class.java
            ) else arguments?.getParcelable<Parcelable?>("BinderSigneeVO")
        )
        if (vo != null) {
            signee = vo.toBinderSignee()
        }
        warningLayout = view.findViewById(R.id.warning_layout)
        if (signee != null) {
            warningLayout.visibility = View.GONE
        } else {
            warningLayout.visibility = View.VISIBLE
        }
        recyclerView = view.findViewById(R.id.signees_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = SignerAdapter(requireContext())
        // loadBinder gets the original binder id before the signees are set; the id is null when
        // that argument is missing.
        adapter?.loadBinder(
            arguments?.getString(
                "original_binder_id"
            )
        )
        recyclerView.adapter = adapter
        // Shows the file's ordered signees together with the caller's signee, which is null when
        // none was passed.
        adapter?.setSignees(signatureFile.orderedSignees, signee)
    }


    companion object {

    }
}
