/*
 * Presenter contract over BoardSettingsEditor exposing a setting's texts, its visible, enabled and
 * selected state, save and refresh.
 */
package boardsettings;

import app.mvp.Presenter;

public interface BoardSettings extends Presenter<BoardSettingsEditor, Boolean> {

    String getTitle();

    String getSubtitle();

    String getDisplayName();

    boolean isVisible();

    boolean isEnabled();

    boolean isSelected();

    void save();

    void refresh();

}
