/*
 * Static handlers that only write a line to the log under the tag "OnBinderCallback" and never
 * touch the listener they are given. They share one signature pattern: the
 * BinderService.BinderEventListener comes first, then that event's own arguments. Only the scalar
 * arguments (type, error code and message, upToDate) are filled into the "{}" placeholders. Member
 * lists, the typing member and its timestamp, and the ItemState are accepted but not written out.
 */
package app.binder;

import app.model.BoardUserGroup;

import com.belrazo.util.Log;

import java.util.List;

/**
 *
 * Logging-only handlers for {@link BinderService.BinderEventListener} callbacks.
 *
 */
public final class BinderCallbackLogs {

    public static void onBaseObjectContentEdited(BinderService.BinderEventListener bel, int type) {
        Log.d("OnBinderCallback", "onBaseObjectContentEdited: type={}", type);
    }

    public static void onBinderDeleted(BinderService.BinderEventListener bel) {
        Log.d("OnBinderCallback", "onBinderDeleted: ");
    }

    /**
     * Load errors and load failures are logged at warning level. Every other event here, the
     * up-to-date failure included, goes out at debug level.
     */
    public static void onBinderLoadError(BinderService.BinderEventListener bel, int errorCode, String errorMessage) {
        Log.w("OnBinderCallback", "onBinderLoadError: code={}, message={}", errorCode, errorMessage);
    }

    public static void onBinderLoadFailed(BinderService.BinderEventListener bel, int errorCode, String errorMessage) {
        Log.w("OnBinderCallback", "onBinderLoadFailed: code={}, message={}", errorCode, errorMessage);
    }

    public static void onBinderLoadSuccess(BinderService.BinderEventListener bel, boolean upToDate) {
        Log.d("OnBinderCallback", "onBinderLoadSuccess: upToDate={}", upToDate);
    }

    /**
     * The member and timestamp are received only so the signature matches the listener event, and
     * are not logged.
     */
    public static void onBinderMemberTyping(BinderService.BinderEventListener bel, BoardUserGroup BoardUserGroup, long ts) {
        Log.d("OnBinderCallback", "onBinderMemberTyping: ");
    }

    /**
     * The raw list is not inspected, so even its size is absent from the log line.
     */
    public static void onBinderMembersCreated(BinderService.BinderEventListener bel, List list) {
        Log.d("OnBinderCallback", "onBinderMembersCreated: ");
    }

    public static void onBinderMembersDeleted(BinderService.BinderEventListener bel, List list) {
        Log.d("OnBinderCallback", "onBinderMembersDeleted: ");
    }

    public static void onBinderMembersUpdated(BinderService.BinderEventListener bel, List list) {
        Log.d("OnBinderCallback", "onBinderMembersUpdated: ");
    }

    public static void onBinderRSVPUpdated(BinderService.BinderEventListener bel) {
        Log.d("OnBinderCallback", "onBinderRSVPUpdated: ");
    }

    public static void onBinderRoutingStatusUpdated(BinderService.BinderEventListener bel) {
        Log.d("OnBinderCallback", "onBinderRoutingStatusUpdated: ");
    }

    public static void onBinderSessionsUpdated(BinderService.BinderEventListener bel) {
        Log.d("OnBinderCallback", "onBinderSessionsUpdated: ");
    }

    public static void onBinderThumbnailUpdated(BinderService.BinderEventListener bel) {
        Log.d("OnBinderCallback", "onBinderThumbnailUpdated: ");
    }

    public static void onBinderUpToDate(BinderService.BinderEventListener bel) {
        Log.d("OnBinderCallback", "onBinderUpToDate: ");
    }

    /**
     * This failure carries a code and message like the load errors, but it is logged with Log.d
     * rather than Log.w.
     */
    public static void onBinderUpToDateFailed(BinderService.BinderEventListener bel, int errorCode, String errorMessage) {
        Log.d("OnBinderCallback", "onBinderUpToDateFailed: code={}, message={}", errorCode, errorMessage);
    }

    public static void onBinderUpdated(BinderService.BinderEventListener bel) {
        Log.d("OnBinderCallback", "onBinderUpdated: ");
    }

    public static void onUserEnterBinder(BinderService.BinderEventListener bel, BinderService.ItemState is) {
        Log.d("OnBinderCallback", "onUserEnterBinder: ");
    }

}
