/*
 * Presenter for the dial-in screen, fed a saved location-and-number array.
 */
package ixvalor;

import app.mvp.Presenter;

public interface IxvaLorPresenter extends Presenter<IxvaLorView, String[]> {
    void ixvaLor(String number);
}
