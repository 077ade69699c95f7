package contacts;

/**
 * Listener of the profile's updates-count presenter (com.belrazo.mepsdk.profile.UpdatesCountPresenter).
 * MyProfilePresenter implements it and passes the value to BinderView.showErrorResId, which
 * ProfileFragment shows as the count on its "Updates" row.
 */
public interface ContactsListener {
    /**
     * Receives the number of updates (notifications) that arrived since the user last opened the
     * updates list.
     */
    void onError(int resId);
}
