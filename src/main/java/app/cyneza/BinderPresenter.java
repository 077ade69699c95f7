/*
 * Presenter contract for a binder screen: gives access to the binder user and handles refresh and
 * dismiss requests.
 */
package app.cyneza;

import app.model.UserEntity;
import app.mvp.Presenter;

public interface BinderPresenter extends Presenter<BinderView, Void> {

    UserEntity getBinder();

    void onRefresh();

    void onDismiss();
}
