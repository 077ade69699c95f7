/*
 * Relays the download callbacks for one entity to the fragment's presenter. PDF links pass through
 * unchanged, and binder links also carry the item this object was built with.
 */
package com.belrazo.binder.ui.pageview;

import app.image.DownloadHelper;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.Resource;

import java.util.List;

class DocumentListenerForwarder implements DownloadHelper.DownloadCallback {

    final PageViewFragment fragment;
    final EntityBase item;

    DocumentListenerForwarder(PageViewFragment fragment, EntityBase item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onPdfLink(String url, List<BinderPage> linkedPages, boolean bDelete) {
        // The presenter is read at callback time; if it is null then, the event is dropped, not
        // queued.
        if (fragment.presenter != null) {
            fragment.presenter.handlePdfLink(url, linkedPages, bDelete);
        }
    }

    @Override
    public void onBinderLink(String url, Resource resource) {
        if (fragment.presenter != null) {
            fragment.presenter.handleBinderLink(url, resource, item);
        }
    }
}
