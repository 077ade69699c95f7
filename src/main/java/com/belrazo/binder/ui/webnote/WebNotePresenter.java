package com.belrazo.binder.ui.webnote;

import app.mvp.Presenter;

import app.model.Folder;
import app.model.BinderPage;
import app.model.UserBinder;

/**
 * Presenter contract for the web note editor, bound to a user binder.
 */
public interface WebNotePresenter extends Presenter<WebNoteView, UserBinder> {
    /**
     * Parameters are passed through to the implementation unchanged.
     */
    void insertImage(Folder attachmentFolder, String str, String str2, int i, int i2, String str3, int i3, boolean z);

    void loadWebNote(BinderPage binderPage);

    void updateAutoSaveSettings2(BinderPage binderPage, boolean z);

    void updateEditorType(BinderPage binderPage, int i);

    void updateWebNote2(BinderPage binderPage, String str, boolean z);
}
