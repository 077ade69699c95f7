/*
 * Static methods for BinderPageService.PageListener events on page elements, the page itself, its
 * vector and its position comments. Each writes one fixed debug line through Log.d under the tag
 * OnBinderPageCallback, whose 20 characters fit lint's tag limit without a suppression.
 */
package app.binder;

import com.belrazo.util.Log;

import java.util.List;

public final class BinderPageCallbacks {

    public static void onPageElementsCreated(final BinderPageService.PageListener listener, List data) {
        Log.d("OnBinderPageCallback", "onPageElementsCreated: ");
    }

    public static void onPageElementsUpdated(final BinderPageService.PageListener listener, List data) {
        Log.d("OnBinderPageCallback", "onPageElementsUpdated: ");
    }

    public static void onPageElementsDeleted(final BinderPageService.PageListener listener, List data) {
        Log.d("OnBinderPageCallback", "onPageElementsDeleted: ");
    }

    /**
     * The page deleted, page updated and vector updated methods take only the listener, since
     * these three events pass no list.
     */
    public static void onPageDeleted(final BinderPageService.PageListener listener) {
        Log.d("OnBinderPageCallback", "onPageDeleted: ");
    }

    public static void onPageUpdated(final BinderPageService.PageListener listener) {
        Log.d("OnBinderPageCallback", "onPageUpdated: ");
    }

    public static void onPageVectorUpdated(final BinderPageService.PageListener listener) {
        Log.d("OnBinderPageCallback", "onPageVectorUpdated: ");
    }

    /**
     * Position comment events follow the same created, updated and deleted pattern as element
     * events, each with its list.
     */
    public static void onPositionCommentsCreated(final BinderPageService.PageListener listener, List data) {
        Log.d("OnBinderPageCallback", "onPositionCommentsCreated: ");
    }

    public static void onPositionCommentsUpdated(final BinderPageService.PageListener listener, List data) {
        Log.d("OnBinderPageCallback", "onPositionCommentsUpdated: ");
    }

    public static void onPositionCommentsDeleted(final BinderPageService.PageListener listener, List data) {
        Log.d("OnBinderPageCallback", "onPositionCommentsDeleted: ");
    }

}
