/*
 * Relays download callbacks to the fragment's presenter. When the fragment's arguments carry a
 * view token, binder links are first rewritten into a token-authorized signature path.
 */
package com.belrazo.binder.ui.pageview;

import app.image.DownloadHelper;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.Resource;

import java.util.List;

class TokenSignatureForwarder implements DownloadHelper.DownloadCallback {

    final PageViewFragment fragment;
    final EntityBase item;

    TokenSignatureForwarder(PageViewFragment fragment, EntityBase item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onPdfLink(String url, List<BinderPage> linkedPages, boolean bDelete) {
        if (fragment.presenter != null) {
            fragment.presenter.handlePdfLink(url, linkedPages, bDelete);
        }
    }

    @Override
    public void onBinderLink(String url, Resource resource) {
        String authUrl;
        // With a view token, the signature resource is addressed through a token-authorized path
        if (fragment.getArguments().containsKey("key_view_token")) {
            // Example: item sequence 12, resource sequence 5 and token abc give
            // "/signature/12/5?t=abc"; the incoming url is then ignored. Needs non-null arguments,
            // and item must be a File2 or the cast throws ClassCastException.
            authUrl = "/signature/" + ((File2) item).getSequence() + "/" + resource.getSequence() + "?t=" + fragment.getArguments().getString("key_view_token");
        } else {
            authUrl = url;
        }
        // The token check runs even when the presenter is null, but the link is then dropped.
        if (fragment.presenter != null) {
            fragment.presenter.handleBinderLink(authUrl, resource, item);
        }
    }
}
