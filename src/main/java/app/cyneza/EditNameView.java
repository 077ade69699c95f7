/*
 * Single callback telling the name editor whether the save succeeded.
 */
package app.cyneza;

import app.mvp.MxView;

public interface EditNameView extends MxView {
    void onNameSaved(boolean result);
}
