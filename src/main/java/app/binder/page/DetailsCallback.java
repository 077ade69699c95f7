/*
 * Receives download results for FileDetailsFragment and forwards each to that fragment's current
 * presenter. A PDF link is sent to the board, and a binder link is shared as a view URL. Results
 * that arrive after the presenter has been cleared are dropped.
 */
package app.binder.page;

import app.action.BaseFilePresenter;

import app.image.DownloadHelper;

import app.model.BinderPage;
import app.model.Resource;

import java.util.List;

class DetailsCallback implements DownloadHelper.DownloadCallback {
    final FileDetailsFragment fragment;

    DetailsCallback(FileDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPdfLink(String filePath, List<BinderPage> pages, boolean forSigning) {
        if (fragment.presenter != null) {
            ((BaseFilePresenter)fragment.presenter).sendToBoard(filePath, pages, forSigning);
        }
    }

    @Override
    public void onBinderLink(String binderId, Resource file) {
        if (fragment.presenter != null) {
            ((BaseFilePresenter)fragment.presenter).shareViewUrl(binderId, file);
        }
    }
}
