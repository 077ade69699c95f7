/*
 * View contract: show the editor and set its label, enabled state and flags.
 */
package boardsettings;

import app.mvp.MxView;

public interface BoardSettingsEditor extends MxView {

    void showEditor();

    void setLabel(String text);

    void setEnabled(boolean enabled);

    void setFlag(int source, boolean operated);

}
