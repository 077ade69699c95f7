/*
 * Same hand-off as the signature-download callback, used by FilesFragment.runFileAction for plain
 * downloads: PDF and binder links go to the presenter's share methods when one is attached. Both
 * methods set the fragment's pendingFile to null afterwards in every case.
 */
package app.files;

import app.model.BinderPage;
import app.model.Resource;
import app.image.DownloadHelper;

import java.util.List;

/**
 * Forwards the download result to the fragment's presenter and clears the pending file.
 */
class FallbackFileActionCallback implements DownloadHelper.DownloadCallback {
    final FilesFragment fragment;

    FallbackFileActionCallback(FilesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPdfLink(String link, List<BinderPage> linkedPages, boolean historyRequested) {
        if (fragment.controller != null) {
            fragment.controller.shareFilesFromList(link, linkedPages, historyRequested);
        }
        fragment.pendingFile = null;
    }

    @Override
    public void onBinderLink(String link, Resource resource) {
        if (fragment.controller != null) {
            // pendingFile must be passed before the clearing on the next line; swapping the two
            // steps would hand the presenter null.
            fragment.controller.fetchPublicViewUrlForShare(link, resource, fragment.pendingFile);
        }
        fragment.pendingFile = null;
    }
}
