/*
 * Passes both download callbacks straight to the fragment's presenter. Binder links also carry the
 * item given at construction, and PDF links pass through as they came.
 */
package com.belrazo.binder.ui.pageview;

import app.image.DownloadHelper;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.Resource;

import java.util.List;

class PlainForwarder implements DownloadHelper.DownloadCallback {

    final PageViewFragment fragment;
    final EntityBase item;

    PlainForwarder(PageViewFragment fragment, EntityBase item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onPdfLink(String url, List<BinderPage> linkedPages, boolean bDelete) {
        // Checked on each call: a null presenter means the event is ignored, with nothing queued.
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
