/*
 * Shows one board's content in a list and acts as a picker for the host activity. initPresenter
 * reads a wrapped BinderObjectVO from the arguments, converts it to a Board and gives it to a
 * BinderListPresenterImpl. Searching filters the already loaded searchResults locally and does not
 * query the presenter. When the presenter reports a selected board, the fragment sends it back to
 * the host activity as a result and closes that activity.
 */
package app.contentlibrary

import parcel.ParcelUtils
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.model.Board
import app.model.File2
import app.model.Task2
import app.model.Transaction
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log

class ContentLibraryFileListFragment : ContentLibraryListFragment() {

    private var title: String? = null
    override fun onFileClicked(binderFile: File2) {
        // A file click goes through the same path as a file operation, with operation code 0.
        onBinderFileOperation(binderFile, 0)
    }

    override fun onTodoClicked(binderTodo: Task2) {
        Log.d("ContentLibraryList", "onTodoItemClick: ")
        showTodo(binderTodo)
    }

    public override fun initPresenter() {
        var binderObject: BinderObjectVO? = null
        val arg = arguments
        if (arg != null) {
            // From API 33 the typed getParcelable overload is used, and the older untyped call is
            // kept for earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                binderObject = ParcelUtils.unwrap(
                    arg.getParcelable("BinderObjectVO", Parcelable::class.java)
                ) as BinderObjectVO?
            } else {
                @Suppress("deprecation")
                binderObject = ParcelUtils.unwrap(
                    arg.getParcelable("BinderObjectVO") as? Parcelable
                ) as BinderObjectVO?
            }
        }
        presenter = BinderListPresenterImpl()
        // Without arguments, or without the parcel, the presenter receives null and searches with
        // a board that has a null objectId.
        presenter.setData(binderObject?.toBinderObject())
    }

    override fun search(keyword: String) {
        this.keyword = keyword
        // An empty keyword clears the adapter and hides the list, the empty view and the
        // new-action button, rather than restoring the full list.
        if (this.keyword.length == 0) {
            mAdapter.items.clear()
            mAdapter.notifyDataSetChanged()
            mRecyclerView.visibility = View.GONE
            mEmptyView.visibility = View.GONE
            mNewActionBtn.visibility = View.GONE
        } else {
            mAdapter.items.clear()
            // The matches come from searchResults through matchesSearchKeyword. The adapter is
            // cleared first, so a keyword with no match leaves the list empty.
            val results = searchResults
            val matchedResult =
                results
                    .filter { matchesSearchKeyword(it) }
            if (matchedResult.isNotEmpty()) {
                mAdapter.items.addAll(matchedResult)
            }
            // Matches are always sorted by date in the current sortOrder before the adapter is
            // notified.
            mAdapter.sortItems(
                ContentLibraryListFragment.SortField.DATE,
                sortOrder,
            )
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The toolbar keeps its current title only when title is null. When arguments exist without a
     * title, it gets the empty string default from onCreate.
     */
    override fun updateToolbarTitle() {
        title?.let {
            toolbar.setTitle(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arg = arguments
        arg?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ParcelUtils.unwrap<BinderObjectVO>(
                    arg.getParcelable("BinderObjectVO", Parcelable::class.java)
                )
            } else {
                @Suppress("deprecation")
                ParcelUtils.unwrap<BinderObjectVO>(
                    arg.getParcelable("BinderObjectVO") as? Parcelable?
                )
            }
            // The key_is_search flag hides the menu, and it defaults to false.
            setMenuHidden(it.getBoolean("key_is_search", false))
            title = it.getString("title", "")
        }
        setShowGroupFolder(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView.addOnScrollListener(ScrollListener())
    }


    /**
     * The board is wrapped under the same BinderObjectVO key that initPresenter reads, and it is
     * returned with RESULT_OK before the host activity finishes.
     */
    public override fun onBinderObjectSelected(binderObject: Board) {
        val bundle = Bundle()
        val b = BinderObjectVO()
        b.copyFrom(binderObject)
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(b))
        val data = Intent()
        data.putExtras(bundle)
        val el = getHostActivity()
        el?.setResult(Activity.RESULT_OK,data)
        val e = getHostActivity()
        e?.finish()
    }

    override fun onTransactionClicked(binderTransaction: Transaction) {
        Log.d("ContentLibraryList", "onTransactionItemClick: ")
        showTransaction(binderTransaction)
    }

    override fun onUseClicked(binderFile: File2) {
        super.onUseClicked(binderFile)
    }

    /**
     * Only delegates to the base listener, so scrolling triggers no paging here.
     */
    class ScrollListener() : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    companion object {
    }
}
