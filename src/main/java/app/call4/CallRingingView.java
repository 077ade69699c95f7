/*
 * View contract for the ringing screen, which the presenter closes through dismiss.
 */
package app.call4;

import app.mvp.MxView;

public interface CallRingingView extends MxView {
    void dismiss();
}
