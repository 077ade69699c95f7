/*
 * Contract for the web note editor's presenter, which takes a UserBinder as its data. It inserts
 * an image as a new web note, watches a page, and updates a page's auto-save setting, editor type
 * and content file.
 */
package com.belrazo.binder.ui.webnote;

import app.mvp.Presenter;

import app.model.Folder;
import app.model.BinderPage;
import app.model.UserBinder;

public interface WebNotePresenter extends Presenter<WebNoteView, UserBinder> {
    void insertImage(Folder attachmentFolder, String filePath, String fileName, int width, int height, String background, int editorType, boolean autoSaveEnabled);

    void loadWebNote(BinderPage binderPage);

    void updateAutoSaveSettings(BinderPage binderPage, boolean autoSaveEnabled);

    void updateEditorType(BinderPage binderPage, int editorType);

    void updateWebNote(BinderPage binderPage, String filePath, boolean generateFeed);
}
