/*
 * View contract that receives a user's latest presence data.
 */
package app.cyneza;

import app.binder.PresenceInteractor;
import app.mvp.MxView;

public interface UserPresenceView extends MxView {
    void onPresenceChanged(PresenceInteractor.PresenceData presence);
}
