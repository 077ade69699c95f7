/*
 * Hosts one binder page or file inside a pager. newInstance stores the position and a parcel
 * holding only the entity's id and object id, and onCreate rebuilds a bare File2 or BinderPage
 * from that parcel. onCreateView then asks the page view factory for a PageView matching the
 * entity's page type and tags that view with the entity. Most public methods pass their call on to
 * that container and do nothing while it is null. When a FileImportView was set before onCreate
 * and it requires a signature, a PagePresenterImpl is bound to the entity, attached in
 * onViewCreated, detached in onDestroyView and released in onDestroy.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.annotation.SvgElement;
import app.binder.ResultCallback2;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.Feed2;

import com.belrazo.binder.ui.page.location.LocationPage;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.binder.ui.pager.FileEntityParcel;
import com.belrazo.binder.ui.pager.PageEntityParcel;
import com.belrazo.util.Log;

import fileimport.view.FileImportView;

import java.util.List;

import app.annotation.Annotation;
import app.config.ElementType2;
import app.config.TextTagData;

public class PageFragment extends Fragment implements PageDataListener {
    private static final String TAG = "PageFragment";

    /**
     * Created in onCreateView through createRootView. It stays null before the view exists or when
     * the factory returns null, which the forwarding methods check for.
     */
    public PageView pageContainer;
    /**
     * Rebuilt in onCreate with only the id and object id. It stays null when the arguments carried
     * no entity parcel.
     */
    private EntityBase entity;

    /**
     * Its value at onCreate time decides whether a presenter is created, and it is also handed to
     * the container whenever one exists.
     */
    private FileImportView pageControl;

    /**
     * Non-null only when pageControl required a signature at onCreate; it is released and cleared
     * in onDestroy.
     */
    private PagePresenter presenter;

    /**
     * Only File2 and BinderPage entities are stored. Any other type leaves the "entity" key out,
     * so onCreate leaves entity null. The parcels carry just the id and object id, not the rest of
     * the model.
     */
    public static PageFragment newInstance(EntityBase entity, int position) {
        PageFragment f = new PageFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        if (entity instanceof File2) {
            FileEntityParcel file = new FileEntityParcel();
            file.setId(entity.getId());
            file.setObjectId(entity.getObjectId());
            arguments.putParcelable("entity", file);
        } else if (entity instanceof BinderPage) {
            PageEntityParcel page = new PageEntityParcel();
            page.setId(entity.getId());
            page.setObjectId(entity.getObjectId());
            arguments.putParcelable("entity", page);
        }
        f.setArguments(arguments);

        return f;
    }

    /**
     * Builds a full-size RelativeLayout and adds the page view to it. If the factory returns null,
     * only the empty layout is returned and the error is logged.
     */
    private View createRootView() {
        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // default page type when the entity gives none
        int pageType = 1;
        // A page supplies its own type, and a file supplies the type of its first page. A file
        // with no first page, or an entity of any other type, keeps the default 1; for example, a
        // File2 whose getFirstPage() returns null leads to createPageView(1).
        if (entity instanceof BinderPage) {
            Log.i(TAG, "createRootView(), it is a page.");
            BinderPage page = (BinderPage) entity;
            pageType = page.getPageType();
        } else if (entity instanceof File2) {
            Log.i(TAG, "createRootView(), it is a file.");
            File2 file = (File2) entity;
            BinderPage page = file.getFirstPage();
            if (page != null)
                pageType = page.getPageType();
        }
        Log.i(TAG, "createRootView(), page type = " + pageType);
        pageContainer = createPageView(pageType);
        if (pageContainer == null) {
            Log.e(TAG, "createRootView mPageContainer is null!");
        } else {
            // The page control is passed here as well as in setPageControl, so the container
            // receives it whichever of the two runs first.
            pageContainer.setPageControl(pageControl);
            // Views read the entity back through getTag(), as UnknownFileView does to find its
            // File2.
            pageContainer.setTag(entity);
            rl.addView(pageContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return rl;
    }

    /**
     * Returns -1 when the fragment has no arguments or they lack a "position" entry.
     */
    public int getPosition() {
        if (getArguments() == null)
            return -1;

        return getArguments().getInt("position", -1);
    }

    public void stopPage() {
        if (pageContainer != null) {
            pageContainer.onPageDestroyed();
        }
    }

    /**
     * Reports the container's isZoomable() result, and false until a container exists.
     */
    public boolean isPageReady() {
        if (pageContainer != null) {
            return pageContainer.isZoomable();
        } else {
            return false;
        }
    }

    /**
     * Reports the container's isRotatable() result, and false until a container exists.
     */
    public boolean isPageActive() {
        if (pageContainer != null) {
            return pageContainer.isRotatable();
        } else {
            return false;
        }
    }

    /**
     * False while no container exists, since instanceof is false for null; the same holds for
     * isWebPage.
     */
    public boolean isLocationPage() {
        return pageContainer instanceof LocationPage;
    }

    public boolean isPageEditable() {
        if (pageContainer != null) {
            return pageContainer.isEditable();
        } else {
            return false;
        }
    }

    public boolean isWebPage() {
        return pageContainer instanceof WebPageContainer;
    }

    public void setTimeRange(long start, long end) {
        if (pageContainer != null) {
            pageContainer.onLaserMoved(start, end);
        }
    }

    public void applyAnnotation(Annotation annotation) {
        if (pageContainer != null) {
            pageContainer.onToolSettingsChanged(annotation);
        }
    }

    public void setTextContent(String text) {
        if (pageContainer != null) {
            pageContainer.onElementSelected(text);
        }
    }

    public void onPageChanged(BinderPage newPage, int newPosition, long pageStep) {
        if (pageContainer != null) {
            pageContainer.onPageChanged(newPage, newPosition, pageStep);
        }
    }

    public void clearSelection() {
        if (pageContainer != null) {
            pageContainer.onPageRendered();
        }
    }

    /**
     * Loaded feeds are not applied to the page here; the fragment only hides the page control's
     * loading indicator. onPagesUpdated does the same.
     */
    @Override
    public void onPagesLoaded(List<Feed2> feeds) {
        if (pageControl != null)
            pageControl.hideLoading();
    }

    public void setNoteContent(String text) {
        if (pageContainer != null) {
            pageContainer.onTextChanged(text);
        }
    }

    /**
     * The tool is forwarded only when it differs from the container's current tool, except Image,
     * which is forwarded even when already selected. Choosing Text or AudioBubble always resets
     * the text tag data to black fill, null text and font size 50, even when the tool did not
     * change.
     */
    public void setAnnotationTool(ElementType2 tool) {
        if (pageContainer != null && (pageContainer.getAnnotationTool() != tool || tool == ElementType2.Image)) {
            pageContainer.setAnnotationTool(tool);
        }

        if (tool == ElementType2.Text || tool == ElementType2.AudioBubble) {
            TextTagData data = new TextTagData();
            data.fillColor = Color.BLACK;
            data.text = null;
            data.fontSize = 50.0F;
            setTextTagData(data);
        }
    }

    public void setColor(int color) {
        if (pageContainer != null) {
            pageContainer.setColor(color);
        }
    }

    /**
     * Call this before onCreate if a presenter should be created, because onCreate checks
     * pageControl only once. Later calls only update the container.
     */
    public void setPageControl(FileImportView pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        if (pageContainer != null) {
            pageContainer.setPageControl(this.pageControl);
        }
    }

    public void setPositionCommentEnable(boolean enabled) {
        if (pageContainer != null) {
            pageContainer.setPositionCommentEnable(enabled);
        }
    }

    /**
     * The isPrimary argument is passed on to the container.
     */
    public void setPrimary(boolean isPrimary) {
        if (pageContainer != null) {
            pageContainer.setPrimary(isPrimary);
        }
    }

    public void setStrokeWidth(float width) {
        if (pageContainer != null) {
            pageContainer.setStrokeWidth(width);
        }
    }

    public void setTextTagData(TextTagData data) {
        if (pageContainer != null) {
            pageContainer.setTextTagData(data);
        }
    }

    public void startRecording() {
        if (pageContainer != null) {
            pageContainer.onPageUnloaded();
        }
    }

    public void stopRecording() {
        if (pageContainer != null) {
            pageContainer.onPageEdited();
        }
    }

    public void playAudio() {
        if (pageContainer != null) {
            pageContainer.activatePanTool();
        }
    }

    public void pauseAudio() {
        if (pageContainer != null) {
            pageContainer.onPageDrawn();
        }
    }

    public void setAudioEnabled(boolean enabled) {
        if (pageContainer != null) {
            pageContainer.setDrawMode(enabled);
        }
    }

    @Override
    public void onPagesUpdated(List<Feed2> feeds) {
        if (pageControl != null)
            pageControl.hideLoading();
    }

    public void showText(String text) {
        if (pageContainer != null) {
            pageContainer.onTextTagSelected(text);
        }
    }

    public void drawShape(int type, float dragStartX, float dragStartY, float dragEndX, float dragEndY) {
        if (pageContainer != null) {
            pageContainer.onShapeDrawn(type, dragStartX, dragStartY, dragEndX, dragEndY);
        }
    }

    public void undo() {
        if (pageContainer != null) {
            pageContainer.onPageTouchReleased();
        }
    }

    public void redo() {
        if (pageContainer != null) {
            pageContainer.onLaserReleased();
        }
    }

    public void zoomIn() {
        if (pageContainer != null) {
            pageContainer.onPageTouched();
        }
    }

    public void zoomOut() {
        if (pageContainer != null) {
            pageContainer.onPageHidden();
        }
    }

    public void setLocked(boolean isLocked) {
        if (pageContainer != null) {
            pageContainer.onAnnotationCancelled(isLocked);
        }
    }

    public void resetZoom() {
        if (pageContainer != null) {
            pageContainer.onPageSelected();
        }
    }

    /**
     * Runs after onCreateView, so the container exists here if the factory produced one.
     * savedInstanceState is null on a first creation and is passed through unchanged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pageContainer != null) {
            pageContainer.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check; fragments built by newInstance always have
        // arguments.
        Parcelable parcelable = getArguments().getParcelable("entity");
        if (parcelable instanceof FileEntityParcel) {
            entity = new File2();
            FileEntityParcel file = (FileEntityParcel) parcelable;
            entity.setId(file.getId());
            entity.setObjectId(file.getObjectId());
        } else if (parcelable instanceof PageEntityParcel) {
            entity = new BinderPage();
            PageEntityParcel page = (PageEntityParcel) parcelable;
            entity.setId(page.getId());
            entity.setObjectId(page.getObjectId());
        }

        // Without a presenter, no feed callbacks come from it, and onPagesLoaded and
        // onPagesUpdated are reached only if other code calls them.
        if (pageControl != null && pageControl.isSignatureRequired()) {
            presenter = new PagePresenterImpl();
            presenter.bindEntity(entity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createRootView();
    }

    /**
     * The presenter is released before the container is notified, and the field is nulled so a
     * repeated onDestroy skips it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
        if (pageContainer != null) {
            pageContainer.onPageLoaded();
        }
    }

    /**
     * Clearing the presenter's listener drops feed callbacks that arrive after the view is gone.
     * The presenter itself stays alive until onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDestroyView();
        }
        Log.w(TAG, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pageContainer != null) {
            pageContainer.onPageVisible();
        }
    }

    /**
     * setUserVisibleHint reaches only an existing container, so a hint set before the view was
     * created is applied again here from the stored value.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pageContainer != null) {
            pageContainer.onPageScrolled();
            pageContainer.setUserVisibleHint(getUserVisibleHint());
        }
    }

    /**
     * Attaching the view is what makes the presenter request the binder and start loading, so
     * loading begins only once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    public void saveChanges() {
        if (pageContainer != null) {
            pageContainer.onToolCleared();
        }
    }

    public void discardChanges() {
        if (pageContainer != null) {
            pageContainer.onPageDeselected();
        }
    }

    public void exportPage(ResultCallback2<Void> callback) {
        if (pageContainer != null) {
            pageContainer.onLoadCompleted(callback);
        }
    }

    /**
     * The base class keeps the hint even when there is no container, which lets onResume pass it
     * on later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (pageContainer != null) {
            pageContainer.setUserVisibleHint(isVisibleToUser);
        }
    }

    public void refreshPage() {
        if (pageContainer != null) {
            pageContainer.onPageRecycled();
        }
    }

    /**
     * Returns null when no container exists, so callers must handle a null tool.
     */
    public ElementType2 getAnnotationTool() {
        if (pageContainer != null) {
            return pageContainer.getAnnotationTool();
        } else {
            return null;
        }
    }

    public void clearPage() {
        if (pageContainer != null) {
            pageContainer.onPageShown();
        }
    }

    public void setFile(File2 file) {
        pageContainer.onFileLoaded(file);
    }

    /**
     * Returns null when no container exists; getGroupElements does the same.
     */
    public String getCurrentElementId() {
        String elemId = null;
        if (pageContainer != null) {
            elemId = pageContainer.getCurrentElementId();
        }
        return elemId;
    }

    public List<SvgElement> getGroupElements() {
        List<SvgElement> groupElements = null;
        if (pageContainer != null) {
            groupElements = pageContainer.getGroupElements();
        }
        return groupElements;
    }

    /**
     * Leaves the caller's array untouched when no container exists.
     */
    public void getLocationOnScreen(int[] location) {
        if (pageContainer != null) {
            pageContainer.getLocationOnScreen(location);
        }
    }

    public EntityBase getEntity() {
        return entity;
    }

    /**
     * Subclasses can override this to supply another view. The default may return null, which
     * createRootView logs and then tolerates.
     */
    protected PageView createPageView(int pageType) {
        return PageViewFactoryHolder.getFactory().createPageView(getContext(), pageType);
    }

    public PageView getPageContainer() {
        return pageContainer;
    }

    public void finishEditing() {
        if (pageContainer != null) {
            pageContainer.onToolReset();
        }
    }
}
