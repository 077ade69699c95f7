package app.binder;

/**
 * The signed-in user's session: gives the one profile of the current user (permissions, tags,
 * meet room, settings), which MyProfileInteractorImpl keeps.
 */
public final class SessionManager {

    private SessionManager() {
    }

    public static MyProfile getInstance() {
        return MyProfileInteractorImpl.getInstance();
    }

    /**
     * Asks the server for an access token of the signed-in user.
     */
    public static void generateAccessToken(ResultCallback2<String> callback) {
        MyProfileInteractorImpl.generateAccessToken(callback);
    }
}
