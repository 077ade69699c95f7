/*
 * Shows binder pages in a ViewPager whose adapter must be a CorePagerAdapter, and fetches the page
 * list from a PageLoader. Loaded files are flattened into their pages before they reach the
 * adapter. On attach the loader is bound and attached and the view subscribes to EventBus; on
 * detach the loader is stopped and released and the subscription removed. Touch interception
 * claims a gesture from an edge band or after touch slop, but only when the primary PageFragment
 * allows it. Notices from EventBus go to a PagerContainerListener, and selection and navigation go
 * to a PagerViewListener.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import app.binder.ResultCallback2;
import app.events2.Notice;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BinderPager extends ViewPager implements PagerView {
    private static final String TAG = BinderPager.class.getSimpleName();

    /**
     * Created in init2 and set to null on detach, after which reloadPages, registerLoader and
     * cancelPendingLoad do nothing; nothing in this class creates another one on re-attach.
     */
    protected PageLoader loader;

    /**
     * Receives item, file and page-selection callbacks, and is asked canGoBack when a reload no
     * longer contains the selected page; may be null.
     */
    private PagerView.PagerViewListener coreListener;
    /**
     * Target for the notices forwarded by onSubscribeEvent; when null, those notices are dropped.
     */
    private BinderPager.PagerContainerListener containerListener;
    private boolean changedByCode = true; // if the page is changed by user or by code
    /** touch position, last x,y */
    private Point touchDown = new Point();

    /**
     * When false, onInterceptTouchEvent returns false before looking at the event, so neither the
     * edge and slop checks nor ViewPager's own intercept logic run.
     */
    private boolean pageSwitchEnabled = true;
    /**
     * Pixel x thresholds: a touch down left of leftEdge or right of rightEdge is an edge touch.
     * Both are computed by initTouchEdges and are 0 until then.
     */
    private int leftEdge, rightEdge = 0;

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs from the constructor, so the edges and the loader exist before the view is
        // attached.
        init2(context);
    }

    /**
     * Checks whether the current page is a special page.
     *
     * @return true if the current page is a special page, false otherwise or if no adapter is set.
     */
    private boolean isCurrentPageLocked() {
        // Casts to CorePagerAdapter, so any adapter set on this pager must be one; the page test
        // used here is isSpecialPage, not isLockedPage.
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        int newPosition = super.getCurrentItem();

        if (adapter != null) {
            EntityBase newPage = adapter.getPage(newPosition);
            if (newPage != null && isSpecialPage(newPage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches ViewPager's setCurrentItem(int, boolean), so any caller's second argument is stored
     * as the changedByCode flag instead of choosing smooth scrolling; the move itself uses the
     * one-argument super call.
     */
    @Override
    public void setCurrentItem(int position, boolean changedByCode) {
        Log.d(TAG, "setCurrentItem position=" + position + " changedByCode=" + changedByCode);
        this.changedByCode = changedByCode;
        super.setCurrentItem(position);
    }

    @Override
    public void clear() {
        // Reloads from the loader without restoring the previous selection.
        reloadPages(false);
    }

    @Override
    public void focusItem(EntityBase item) {
        Log.d(TAG, "jumpTo page=" + item);
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            // An item not in the adapter falls back to position 0.
            int position = adapter.getPagePosition(item);
            if (position == -1) {
                position = 0;
            }
            setCurrentItem(position, true);
            // For position 0, including the not-found case, coreListener is told directly that
            // page 0 is selected.
            if (position == 0) {
                if (coreListener != null) {
                    coreListener.onPageSelected(0);
                }
            }
        }

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    /**
     * Convert dp to pixels.
     */
    protected int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 25 dp at density 2.625 is
        // 65.625 + 0.5 = 66.125, giving 66 px.
        return (int) (dp * scale + 0.5f);
    }

    public void cancelPendingLoad() {
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * Gets the dpi of the screen.
     *
     * @param context The UI context.
     * @return The dpi of the screen.
     */
    protected int getDensityDpi(Context context) {
        // A null context yields 0 dpi.
        if (context == null) return 0;
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    protected PageFragment getPrimaryFragment() {
        Log.v(TAG, "getPrimaryFragment ");
        CorePagerAdapter coreAdapter = (CorePagerAdapter) getAdapter();
        if (coreAdapter != null) {
            // Casts the adapter's primary fragment to PageFragment; returns null when there is no
            // adapter or no primary fragment yet.
            return (PageFragment) coreAdapter.getPrimaryFragment();
        }
        return null;
    }

    /**
     * Get the screen width in Dp.
     *
     * @param context The UI context.
     */
    protected int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // The display metrics already follow the current rotation. 160 dpi is one px per dp, so
        // 1080 px at 480 dpi gives 1080 / 3 = 360 dp.
        int widthPixels = dm.widthPixels;
        return (int) (widthPixels / (getDensityDpi(context) / 160f));
    }

    @Override
    public <T> void addItems(List<T> items) {
        // Null or empty lists are ignored.
        if (items == null || items.isEmpty())
            return;

        // Only the first element is examined, and only a File2 is reported through onFileSelected;
        // nothing is added to the adapter here.
        T item = items.get(0);
        if (coreListener != null && (item instanceof File2)) {
            coreListener.onFileSelected((File2) item);
        }
    }

    protected void init2(Context context) {
        Log.d(TAG, "init(context) ");
        initTouchEdges(context);
        createLoader();
    }

    protected void createLoader() {
        // Subclasses can override this to supply another PageLoader; it is called once, from
        // init2.
        this.loader = new CorePagerPresenterImpl();
    }

    protected void initTouchEdges(Context context) {
        // Width goes from px to dp and back to px. For example, 1080 px at 480 dpi is 360 dp, then
        // 360 x 3 + 0.5 = 1080 px. leftEdge is 25 dp = 75 px and rightEdge is 1080 - 75 = 1005 px,
        // so both edge bands are equally wide.
        int screenWidthInDp = getScreenWidthDp(context);
        int screenWidthInPx = dpToPx(context, screenWidthInDp);
        this.leftEdge = dpToPx(context, 25);
        this.rightEdge = screenWidthInPx - leftEdge;
        Log.d(TAG, "initTouchEdge(), mLeftEdge={}px, mRightEdge={}px, screenWidth={}px", this.leftEdge, this.rightEdge, screenWidthInPx);
    }

    protected boolean isLockedPage(EntityBase page) {
        // Only a BinderPage with page type 90 counts; any other entity, including null, does not.
        return (page instanceof BinderPage && ((BinderPage) page).getPageType() == 90);
    }

    @Override
    public <T> void replaceItems(List<T> items) {
        // isLoadingLocked is false in this class, so the list argument is ignored and a reload
        // from the loader follows unless a subclass locks loading.
        if (isLoadingLocked()) {
            return;
        }
        reloadPages(false);
    }

    protected boolean isLoadingLocked() {
        // Hook for subclasses; while it returns true, replaceItems does nothing.
        return false;
    }

    /**
     * Decides whether a one-finger move may be claimed as a swipe. It refuses on special pages, on
     * type 90 pages and while the primary PageFragment is editable. With no adapter or no primary
     * fragment it allows the swipe.
     */
    protected boolean canInterceptSwipe() {
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        int newPosition = super.getCurrentItem();

        if (adapter != null) {
            EntityBase newPage = adapter.getPage(newPosition);
            if (isSpecialPage(newPage)) {
                return false;
            }

            if (isLockedPage(newPage)) {
                return false;
            }
            PageFragment newFragment = (PageFragment) adapter.getPrimaryFragment();
            if (newFragment != null) {
                return !newFragment.isPageEditable();
            }
        }

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loader is bound and attached before event subscription starts; registerLoader reads
        // the view tag, so any PagerArguments must be set as the tag before attach.
        registerLoader();
        registerEventBus();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display width follows rotation, so the edge thresholds are recomputed.
        initTouchEdges(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        if (loader != null) {
            // Stop comes before release, and clearing the field makes later reloads return early.
            loader.stop();
            loader.release();
            loader = null;
        }
        unregisterEventBus();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a primary PageFragment the pager claims no gesture at all, not even through
        // ViewPager's own logic.
        if (getPrimaryFragment() == null) return false;

        // Nothing is intercepted while switching is disabled or the primary page reports ready or
        // editable, which leaves every touch to the page's views.
        if (!pageSwitchEnabled || getPrimaryFragment().isPageReady() || getPrimaryFragment().isPageEditable()) {
            return false;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each down that reaches here marks the next page change as user-driven.
            markChangedByUser();
            // previous position.
            touchDown.x = (int) ev.getX();
            touchDown.y = (int) ev.getY();

            // A down inside an edge band is claimed at once unless the current page is special
            // (type 20 or 60); with leftEdge 75 px, a down at x = 40 is intercepted.
            if (touchDown.x < leftEdge || touchDown.x > this.rightEdge) {
                if (isCurrentPageLocked()) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Resets the stored point so a later gesture does not measure from it.
            touchDown.x = touchDown.y = 0;
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Only single-pointer moves on a swipeable page are decided here; multi-touch moves
            // and non-swipeable pages fall through to ViewPager.
            if (canInterceptSwipe()) {
                int horizontalDistance;
                final boolean pageOneFinger = (ev.getPointerCount() == 1);

                if (pageOneFinger) {
                    Point touchMove = new Point((int) ev.getX(), (int) ev.getY());
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    horizontalDistance = Math.abs(touchMove.x - touchDown.x);
                    // Intercepts once horizontal travel reaches touch slop. With a slop of 24 px
                    // and a down at x = 300, a move to 320 (20 px) is not claimed, but a move to
                    // 330 (30 px) is.
                    return !(horizontalDistance < touchSlop);
                }
            }
        }

        // These two exception types from ViewPager's handling are logged and treated as not
        // intercepting.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
            Log.w(TAG, "", ex);
            return false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Receives Notice events posted to the default EventBus while attached; with no thread mode
     * given, EventBus calls it on the posting thread. Each case casts extra to the type its
     * listener method takes, so posters must supply that type.
     */
    @Subscribe
    public void onSubscribeEvent(Notice event) {
        switch (event.getType()) {
            case 502: {
                if (null != this.containerListener) {
                    // Type 502 needs extra to be a Map with url and fileName keys; a missing key
                    // passes null.
                    Map<String, String> map = (Map<String, String>) event.extra;
                    this.containerListener.openFile(map.get("url"), map.get("fileName"));
                }
            }
            break;
            case 503: {
                if (null != this.containerListener) {
                    this.containerListener.showMessage((String) event.extra);
                }
            }
            break;
            case 501: {
                if (null != this.containerListener) {
                    this.containerListener.onSingleTapConfirmed((MotionEvent) event.extra);
                }
            }
            break;
            case 504: {
                if (null != this.containerListener) {
                    this.containerListener.onPageTouch((MotionEvent) event.extra);
                }
            }
            break;
            // Unknown notice types are ignored.
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent piv) {
        if (getAdapter().getCount() == 0) {
            if (piv.getAction() == MotionEvent.ACTION_DOWN) {
            }
        }

        // An IllegalArgumentException from ViewPager's touch handling is logged and the event
        // reported as consumed.
        try {
            return super.onTouchEvent(piv);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "", piv);
            return true;
        }
    }

    protected boolean isSpecialPage(EntityBase page) {
        // Only BinderPage entities with page type 20 or 60 count as special; they block both edge
        // interception and swipe interception.
        if (page instanceof BinderPage) {
            int pageType = ((BinderPage) page).getPageType();
            switch (pageType) {
                case 20:
                case 60:
                    return true;
            }
        }
        return false;
    }

    public void registerLoader() {
        if (loader != null) {
            Object tag = getTag();
            // The tag reaches the loader only if it is a PagerArguments; otherwise attachView runs
            // without binding.
            if (tag instanceof PagerArguments) {
                loader.bindTag((PagerArguments) tag);
            }
            loader.attachView(this);
        }
    }

    public void refresh() {
        reloadPages(false);
    }

    /**
     * register the zd bus listener.
     */
    protected void registerEventBus() {
        // EventBus rejects registering the same subscriber twice, so the check makes repeated
        // attaches harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void setCurrentItem(int position) {
        Log.d(TAG, "setCurrentItem position=" + position);
        super.setCurrentItem(position);
        // The flag is set after the move, so changedByCode is true once the call returns, even if
        // a preceding touch marked it as user-driven.
        changedByCode = true;
    }

    public void setCurrentItemImmediately(int position) {
        Log.d(TAG, "setCurrentItem position=" + position);
        // Jumps without animation.
        super.setCurrentItem(position, false);
        changedByCode = true;
    }

    @Override
    public void setListItems(List<EntityBase> items) {
        Log.d(TAG, "setListItems pages=" + items);
        // The listener sees the new list before the adapter is updated.
        if (coreListener != null) {
            coreListener.onItemsSelected(items);
        }
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        if (adapter != null) {
            adapter.setPages(items);
        }
    }

    public void setOnCorePagerListener(PagerViewListener listener) {
        this.coreListener = listener;
    }

    public void setOnPageContainerListener(BinderPager.PagerContainerListener listener) {
        this.containerListener = listener;
    }

    public void setPageSwitchEnabled(boolean enabled) {
        this.pageSwitchEnabled = enabled;
    }

    @Override
    public <T> void showItems(List<T> items) {
        // Ignores the items and reloads from the loader, trying to keep the current page selected.
        reloadPages(true);
    }

    /**
     * Reloads the pages from the loader, optionally keeping the current page selected.
     */
    protected void reloadPages(final boolean keepFocus) {
        // Nothing happens once the loader has been released on detach.
        if (this.loader == null) {
            return;
        }
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        // The selection is captured before the asynchronous load, so it refers to the list shown
        // when the reload began; this line expects an adapter to be set.
        final EntityBase selectedPage = adapter.getPage(this.getCurrentItem());
        this.loader.loadPages(new ResultCallback2<List<EntityBase>>() {
            @Override
            public void onResult(List<EntityBase> pages) {

                // Flattens the result: each File2 with pages is replaced by its pages, and a File2
                // without pages stays as itself. For example, [file A (a1, a2), page x, file B ()]
                // becomes [a1, a2, x, B].
                List<EntityBase> realPages = new ArrayList<>();
                for (EntityBase page : pages) {
                    if (page instanceof File2) {
                        Log.d(TAG, "reload is file : " + page);
                        List<BinderPage> tempPages = ((File2) page).getPages();
                        if (tempPages == null || tempPages.isEmpty()) {
                            realPages.add(page);
                        } else {
                            Log.d(TAG, "reload is file : pages = " + tempPages);
                            realPages.addAll(((File2) page).getPages());
                        }
                    } else {
                        Log.d(TAG, "reload is page : " + page);
                        realPages.add(page);
                    }

                }

                Log.d(TAG, "reload 1 is page size : " + realPages.size());
                setListItems(realPages);
                // Starts as keepFocus and is cleared when the old selection is found in the new
                // list; with keepFocus true and nothing selected before, it stays true.
                boolean selectedPageRemoved = keepFocus;

                if (keepFocus && selectedPage != null) {
                    // A selected page matches a new page with the same identity or id, or a new
                    // File2 entry that is the page's own file.
                    if (selectedPage instanceof BinderPage) {
                        for (int i = 0; i < realPages.size(); i++) {
                            EntityBase newPage = realPages.get(i);
                            if (newPage instanceof BinderPage) {
                                if ((newPage == selectedPage)
                                        || newPage.getId().equals(selectedPage.getId())) {
                                    selectedPageRemoved = false;
                                    break;
                                }
                            } else if (newPage instanceof File2) {
                                File2 file = ((BinderPage) selectedPage).getFile();
                                if (file != null) {
                                    if ((newPage == file)
                                            || newPage.getId().equals(file.getId())) {
                                        selectedPageRemoved = false;
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (selectedPage instanceof File2) {
                        // A selected file matches a new file by identity or id, or a new page
                        // whose file is the selected one.
                        for (int i = 0; i < realPages.size(); i++) {
                            EntityBase newPage = realPages.get(i);
                            if (newPage instanceof File2) {
                                if ((newPage == selectedPage)
                                        || newPage.getId().equals(selectedPage.getId())) {
                                    selectedPageRemoved = false;
                                    break;
                                }
                            } else if (newPage instanceof BinderPage) {
                                File2 file = ((BinderPage) newPage).getFile();
                                if (file != null) {
                                    if ((selectedPage == file)
                                            || selectedPage.getId().equals(file.getId())) {
                                        selectedPageRemoved = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // If the selection vanished and the listener can go back, the callback stops
                    // here without setting a position or reporting selection; otherwise it carries
                    // on as if nothing was removed.
                    if (selectedPageRemoved) {
                        if (coreListener != null && coreListener.canGoBack()) {
                            return;
                        }
                        selectedPageRemoved = false;
                    }
                }

                if (keepFocus && selectedPage != null && !selectedPageRemoved) {
                    CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
                    // The adapter lookup uses equals; for a file not found as an entry, its first
                    // page is tried instead.
                    int position = adapter.getPagePosition(selectedPage);
                    if (position == -1 && selectedPage instanceof File2) {
                        BinderPage file = ((File2) selectedPage).getFirstPage();
                        if (file != null) {
                            position = adapter.getPagePosition(file);
                        }
                    }
                    if (position != -1) {
                        // Calls ViewPager's two-argument method directly, bypassing this class's
                        // override so changedByCode is not rewritten, and jumps without animation.
                        BinderPager.super.setCurrentItem(position, false);
                    }
                }

                if (coreListener != null) {
                    // A non-empty list reports the current position. An empty list calls onBack
                    // unless selectedPageRemoved is still true, which here happens only when
                    // keepFocus was set with no prior selection.
                    if(!realPages.isEmpty()) {
                        coreListener.onPageSelected(getCurrentItem());
                    } else if (!selectedPageRemoved) {
                        coreListener.onBack();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (null != coreListener) {
                    // For error 400 with the message item object not found, the listener is asked
                    // canGoBack and the answer is not used; every error is logged.
                    if (errorCode == 400 && "item object not found".equals(errorMessage)) {
                        coreListener.canGoBack();
                    }
                }
                Log.e(TAG, "reload(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * mark as changed by user.
     */
    public void markChangedByUser() {
        // Called from onInterceptTouchEvent on each down gesture.
        this.changedByCode = false;
    }

    /**
     * unregister the zd bus listener.
     */
    protected void unregisterEventBus() {
        // Guarded so that unregistering a subscriber that was never registered is skipped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // ========================================================================
    // Inner classes and enumerations

    public interface PagerContainerListener {

        /**
         * Called for notice type 504 with the notice's MotionEvent.
         */
        void onPageTouch(MotionEvent t);

        /**
         * Called for notice type 503 with the notice's string.
         */
        void showMessage(String message);

        /**
         * Called for notice type 501 with the notice's MotionEvent.
         */
        void onSingleTapConfirmed(MotionEvent t);

        /**
         * Called for notice type 502 with the url and fileName values from the notice's map.
         */
        void openFile(String url, String displayName);
    }


}
