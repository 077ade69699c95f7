/*
 * Presenter contract for the clients screen; it adds nothing to the base Presenter and takes no
 * data (Void).
 */
package app.cyneza;

import app.mvp.Presenter;

public interface ClientsPresenter extends Presenter<ClientsView, Void> {
}
