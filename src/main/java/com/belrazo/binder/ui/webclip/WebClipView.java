/*
 * Presenter calls, typed on the user binder, that the fragment uses to store a bookmarked URL or a
 * saved clip image in a folder.
 */
package com.belrazo.binder.ui.webclip;

import app.model.Folder;
import app.model.UserBinder;
import app.mvp.MxView;
import app.mvp.Presenter;

public interface WebClipView extends Presenter<MxView, UserBinder> {

    void addBookmark(String url, Folder folder, String title);

    void saveWebClip(Folder folder, String path, String fileName, long width, long height, String thumbnailPath, String originalPath);
}
