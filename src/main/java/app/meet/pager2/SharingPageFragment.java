/*
 * Hosts a pager that shows one shared meeting page and acts as the FileImportView for it,
 * forwarding viewer events to a SharingPageListener set by the host. Many interface methods here
 * do nothing or return fixed values. objectId, pageId and fileShare are set before creation, saved
 * in onSaveInstanceState and restored in onCreate. When fileShare is true the fragment adds itself
 * as a listener of the session's file-presenting provider in onCreate and removes itself in
 * onDestroy. onCreateView builds the pager around a MeetPagerAdapter and a PagerArguments naming
 * one board and one page. The page-switch state lives in a field, so it can be set before or after
 * the pager exists.
 */
package app.meet.pager2;

import meet.session.SessionManager;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.annotation.SvgElement;
import app.annotation.Annotation;
import app.config.ElementType2;
import app.config.TextTagData;
import app.meet.pager.PagerView;
import app.model.Board;
import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.EntityBase;
import app.model.File2;
import app.util2.MediaIntentLauncher;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PagerView.PagerViewListener;
import com.belrazo.binder.ui.pager.PagerArguments;
import com.belrazo.core.R;
import com.belrazo.util.Log;
import fileimport.view.FileImportView;
import fileimport.view.PageDetails;
import fileimport.view.PathSelectionListener;
import fileimport.view.StringCallback;

import java.util.Date;
import java.util.List;

public class SharingPageFragment extends Fragment implements FileImportView {
    private static final String TAG = "SharingPageFragment";

    /**
     * Board and page ids used to build the pager arguments in onCreateView, so they must be set,
     * or restored from saved state, before the view is created.
     */
    protected String objectId;
    protected String pageId;
    protected BinderPager pager;
    protected View rootView;
    protected MeetPagerAdapter pagerAdapter;
    protected PagerArguments pageManager;
    /**
     * Read in both onCreate and onDestroy; changing it between the two would leave the add and
     * remove of the provider listener unmatched.
     */
    private boolean fileShare;

    public void setFileShare(boolean fileShare) {
        this.fileShare = fileShare;
    }

    public void setObjectId(final String objectId) {
        this.objectId = objectId;
    }

    public void setPageId(final String pageId) {
        this.pageId = pageId;
    }

    /**
     * Drops the host listener when the fragment is destroyed so no callbacks reach it afterwards.
     */
    private void clearListener() {
        if (listener != null) {
            this.listener = null;
        }
    }

    /**
     * Returns null when there is no meet session, so callers check before use.
     */
    private PagerView getFileShareController() {
        return null == SessionManager.getInstance().getMeetSession() ? null : SessionManager.getInstance().getMeetSession().getFilePresentingProvider();
    }

    protected int getLayoutResId() {
        return R.layout.fragment_filesharing_view;
    }


    @Override
    public boolean isPathValid(String path) {
        // Always reports a path as not valid.
        return false;
    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showDocument(SvgElement element) {

    }

    @Override
    public void showFolder(BinderPositionComment folder) {

    }


    /**
     * Asks the adapter for the page at the pager's current index; returns null while no adapter
     * exists.
     */
    public EntityBase getCurrentPage() {
        final int pos = getCurrentPageIndex();
        return this.pagerAdapter != null ? this.pagerAdapter.getPage(pos) : null;
    }

    protected int getCurrentPageIndex() {
        // Gives -1 before the view, and so the pager, has been created.
        return this.pager != null ? this.pager.getCurrentItem() : -1;
    }

    @Override
    public void showMessage(String message) {
        if (listener != null) {
            listener.onTextChanged(message);
        }
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void addEntry(BinderElement element) {

    }

    @Override
    public void setScrollPosition(float position, float maxPosition) {

    }

    @Override
    public void showEntries(List<BinderElement> entries) {

    }

    @Override
    public void showEmptyState() {

    }

    @Override
    public boolean isEditing() {
        // Always reports editing as active.
        return true;
    }

    @Override
    public void moveAnnotation(TextTagData textTagData, float tx, float ty) {

    }

    public PageFragment getPagerFragment() {
        // The adapter's primary fragment, cast to PageFragment; null until onCreateView creates
        // the adapter. The page update methods below rely on this.
        return null == pagerAdapter ? null : (PageFragment) pagerAdapter.getPrimaryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getString("objectId");
            pageId = savedInstanceState.getString("pageId");
            fileShare = savedInstanceState.getBoolean("is_file_share");
        }

        // Registration depends on fileShare being restored first; onDestroy removes the
        // listener under the same condition.
        if (fileShare) {
            PagerView pagerView = this.getFileShareController();
            if (pagerView != null) {
                pagerView.addListener(this);
            }
        }


    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutResId(), container, false);
        pager = (BinderPager) rootView.findViewById(R.id.pager);
        // Applies a switch state set before the view existed, since setPageSwitchEnabled skips
        // the pager while it is null.
        pager.setPageSwitchEnabled(pageSwitchEnabled);

        pager.setOffscreenPageLimit(0);
        // Passing this fragment as the FileImportView lets the page fragments the adapter creates
        // report back here.
        this.pagerAdapter = new MeetPagerAdapter(this.getChildFragmentManager(), this);

        pageManager = new PagerArguments();
        Board board = new Board();
        board.setObjectId(objectId);
        pageManager.setBinder(board);
        // The shared page is the pager's focused item.
        BinderPage sharedPage = new BinderPage();
        sharedPage.setObjectId(objectId);
        sharedPage.setId(pageId);
        pageManager.setItem(sharedPage);
        // The arguments reach the pager as its view tag, with the board and the shared page set as
        // the focused item.
        pager.setTag(pageManager);

        pager.setAdapter(this.pagerAdapter);
        pager.setOnCorePagerListener(new PagerViewListener() {
            @Override
            public boolean canGoBack() {
                // The pager never navigates back; onBack only logs.
                return false;
            }

            @Override
            public void onBack() {
                Log.w(TAG, "notifyPagerEmpty");
            }

            @Override
            public void onFileSelected(File2 file2) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onItemsSelected(List<EntityBase> items) {
            }
        });

        pager.setOnPageContainerListener(new BinderPager.PagerContainerListener() {
            @Override
            public void onPageTouch(MotionEvent event) {
            }

            @Override
            public void openFile(String url, String displayName) {
                // Opens the given url as audio through MediaIntentLauncher; requireContext throws
                // if the fragment is detached.
                MediaIntentLauncher.playAudio(requireContext(), Uri.parse(url), false);
            }

            @Override
            public void showMessage(String url) {
                // This callback receives a url and plays it as video. When page switching is on,
                // it also tells the listener to send page action 10 with time 0 for the current
                // pageId.
                MediaIntentLauncher.playVideo(requireContext(), Uri.parse(url), null, true, false);

                if (pageSwitchEnabled) {
                    listener.sendPageAction(pageId, 10,0);
                }
            }

            @Override
            public void onSingleTapConfirmed(MotionEvent event) {
            }

        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // The adapter's page is cast to BinderPage before it is given to the listener,
                // which is skipped when none is set.
                BinderPage page = (BinderPage) (SharingPageFragment.this.pagerAdapter.getPage(position));
                if (null != listener) {
                    listener.onPageSelected(page);
                }
            }
        });
        return rootView;
    }


    @Override
    public void showLoading(boolean show) {

    }






    @Override
    public void onDestroyView() {
        // The tree is released before calling super while rootView still refers to it.
        releaseViewTree(rootView);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is dropped before unregistering from the provider, so callbacks during
        // teardown no longer reach the host.
        clearListener();
        if (fileShare) {
            PagerView pagerView = this.getFileShareController();
            if (pagerView != null) {
                pagerView.removeListener(this);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("objectId", this.objectId);
        outState.putString("pageId", this.pageId);
        outState.putBoolean("is_file_share", this.fileShare);
    }


    /**
     * Walks the tree depth first. It detaches each background drawable's callback, clears
     * ImageView drawables, then visits the children of every ViewGroup before removing them.
     * AdapterViews are not recursed into or cleared, because their children belong to the adapter
     * and AdapterView does not support removeAllViews.
     */
    private void releaseViewTree(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }

            boolean adapterView = view instanceof AdapterView;
            if (view instanceof ViewGroup && !adapterView) {
                for (int v = 0; v < ((ViewGroup) view).getChildCount(); ++v) {
                    this.releaseViewTree(((ViewGroup) view).getChildAt(v));
                }

                ((ViewGroup) view).removeAllViews();
            }

        }
    }

    @Override
    public void showFileDetails(String title, String createdBy, String createdTime, long size, String author, String modifyTime) {

    }

    @Override
    public void showPageDetails(PageDetails details) {

    }

    @Override
    public void showSignatureDialog(File2 file2) {

    }

    @Override
    public void showSaving() {

    }

    @Override
    public void showSaveDialog() {
        if (null != listener) {
            listener.onDocumentChanged();
        }
    }

    @Override
    public void setPageZoom(Integer page, float zoom) {

    }

    @Override
    public void setToolbarVisible(boolean visible, boolean animate) {

    }

    @Override
    public String formatDate(Date date) {
        // Always returns null instead of a formatted date.
        return null;
    }


    @Override
    public boolean isSignatureRequired() {
        return false;
    }

    @Override
    public void finishEditing() {

    }

    @Override
    public void clearSignature() {

    }

    @Override
    public void setBusy(boolean busy) {

    }

    @Override
    public void refreshToolbar() {

    }

    @Override
    public void showShareDialog(PathSelectionListener selectionListener, String title, String message, String path) {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public int getBrandingColor() {
        return 0;
    }

    @Override
    public String getEmail() {
        return "";
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public String getPhoneNumber() {
        return "";
    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public String getSignaturePath() {
        // Reads the signature path from the private "belrazo_cfg" preferences; returns null when
        // the key is unset. requireContext throws if the fragment is not attached.
        final SharedPreferences pref = this.requireContext().getApplicationContext().getSharedPreferences("belrazo_cfg", 0);
        return (null != pref) ? pref.getString("KEY_SIGNATURE_PATH", null) : null;
    }

    @Override
    public float getToolBarHeight() {
        return 0;
    }

    @Override
    public String getUserDisplayId() {
        return "";
    }

    @Override
    public String getUserTitle() {
        return "";
    }


    /**
     * Kept so onCreateView can apply a value set earlier, and checked before the video callback
     * sends a page action.
     */
    private boolean pageSwitchEnabled = false;

    public void setPageSwitchEnabled(boolean enabled) {
        // While the pager is null only the field is updated; onCreateView applies it later.
        if (pager != null) {
            pager.setPageSwitchEnabled(enabled);
        }
        pageSwitchEnabled = enabled;
    }

    /**
     * Passes start and end as the time range of the primary page fragment; does nothing before the
     * adapter has one.
     */
    public void onPageScrolled(BinderPage page, long start, long end) {
        if (this.getPagerFragment() != null) {
            this.getPagerFragment().setTimeRange(start, end);

        }
    }

    /**
     * Triggers redo on the primary page fragment, if there is one.
     */
    public void onPageClosed(BinderPage page) {
        if (this.getPagerFragment() != null) {
            this.getPagerFragment().redo();
        }

    }

    /**
     * Passes the page, element and type straight to the primary page fragment, and is skipped when
     * there is none.
     */
    public void onPageUpdated(BinderPage page, int element, long type) {
        PageFragment pagerFragment = getPagerFragment();
        if (pagerFragment != null) {
            pagerFragment.onPageChanged(page, element, type);
        }
    }

    /**
     * Set by the host through setListener and cleared in onDestroy; the forwarding methods below
     * skip their call when it is null.
     */
    private SharingPageListener listener;

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (listener != null)
            listener.onRedoEnabledChanged(enabled);
    }

    @Override
    public void setShapeDrawTool(ElementType2 type) {
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (listener != null)
            listener.onUndoEnabledChanged(enabled);
    }

    @Override
    public void selectAnnotation(Annotation annotation) {
        // A selected annotation is reported to the listener as onAnnotationRemoved.
        if (listener != null) {
            listener.onAnnotationRemoved(annotation);

        }
    }


    @Override
    public void setChangeListener(Annotation annotation) {
        // The annotation is reported to the listener as onAnnotationAdded.
        if (listener != null) {
            listener.onAnnotationAdded(annotation);

        }
    }

    @Override
    public void setSignatureBounds(RectF bounds, ElementType2 type, boolean enabled, int index, boolean editable, boolean visible) {
        // Only bounds, type and enabled are forwarded; index, editable and visible are not passed
        // on.
        if (listener != null) {
            listener.onShapeDrawn(bounds, type, enabled);
        }
    }

    @Override
    public void showDialog(StringCallback callback, String title, String message) {
    }

    @Override
    public void showProgress(String id, long start, long end) {
        // Reported as onPageRangeChanged with the same id, start and end.
        if (listener != null) {
            listener.onPageRangeChanged(id, start, end);

        }
    }

    @Override
    public void hideProgress() {
        if (listener != null) {
            // Reported to the listener as onPageCleared.
            listener.onPageCleared();
        }
    }

    @Override
    public void refreshPages() {
        if (listener != null) {
            // Reported to the listener as onPageShown.
            listener.onPageShown();
        }
    }

    public void setListener(SharingPageListener listener) {
        this.listener = listener;
    }


    /**
     * Asks the host for its current page; null when no listener is set.
     */
    public BinderPage getListenerPage() {
        return listener != null ? listener.getCurrentPage() : null;
    }


}
