/*
 * Presenter for a BinderListCallback view that also accepts a text result.
 */
package app.sr.create;

import app.mvp.Presenter;

public interface SrDetailCallback extends Presenter<BinderListCallback, Void> {
    void onTextResult(String text);
}
