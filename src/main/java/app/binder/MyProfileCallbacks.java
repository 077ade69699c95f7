/*
 * Static hooks, one per profile event, that each write a single debug line naming that event under
 * the tag "OnMyProfileCallback". They take the ProfileCallback and, where relevant, the Board, but
 * nothing here forwards the event to them. Logging is their only effect.
 */
package app.binder;

import com.belrazo.util.Log;

import app.model.Board;

public final class MyProfileCallbacks {

    public static void onEmailVerified(MyProfile.ProfileCallback callback) {
        Log.d("OnMyProfileCallback","onEmailVerified: ");

    }

    public static void onMeetRoomUpdated(MyProfile.ProfileCallback callback, Board board) {
        Log.d("OnMyProfileCallback","onMeetRoomUpdated: ");
    }

    public static void onOrgUpToDate(MyProfile.ProfileCallback callback) {
        Log.d("OnMyProfileCallback","onOrgUpToDate: ");
    }

    public static void onUserLoadCompleted(MyProfile.ProfileCallback callback) {
        Log.d("OnMyProfileCallback","onUserLoadCompleted: ");
    }

    public static void onUserLoading(MyProfile.ProfileCallback callback) {
        Log.d("OnMyProfileCallback","onUserLoading: ");
    }

    public static void onUserOrgUpdated(MyProfile.ProfileCallback callback) {
        Log.d("OnMyProfileCallback","onUserOrgUpdated: ");
    }

    public static void onUserUpgradeCompleted(MyProfile.ProfileCallback callback) {
        Log.d("OnMyProfileCallback","onUserUpgradeCompleted: ");
    }

    public static void onUserUpgrading(MyProfile.ProfileCallback callback) {
        Log.d("OnMyProfileCallback","onUserUpgrading: ");
    }
}
