package app.meet.client;

import app.binder.MyProfileInteractorImpl;

/**
 * The signed-in user's standing for the client's meeting checks.
 */
class ActionRegistry {

    /**
     * Whether the signed-in user is an admin of the org; such a user joins a password-protected
     * meeting only with its password.
     */
    static boolean isAdminUser() {
        return MyProfileInteractorImpl.getInstance().getPermissions().isAdmin();
    }
}
