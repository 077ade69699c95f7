/*
 * Forwards DownloadHelper callbacks to the fragment's current presenter: PDF links go to
 * sendToBoard and binder links go to shareViewUrl. Each call reads the presenter when it runs and
 * does nothing once it is null.
 */
package files;

import app.image.DownloadHelper;
import app.model.BinderPage;
import app.model.Resource;

import java.util.List;

class FileDetailsListener implements DownloadHelper.DownloadCallback {

    final FileDetailsFragment fragment;

    FileDetailsListener(FileDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPdfLink(String url, List<BinderPage> pages, boolean isPage) {
        if (fragment.presenter != null) {
            fragment.presenter.sendToBoard(url, pages, isPage);
        }
    }

    @Override
    public void onBinderLink(String url, Resource r) {
        if (fragment.presenter != null) {
            fragment.presenter.shareViewUrl(url, r);
        }
    }
}
