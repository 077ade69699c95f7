/*
 * Retries linking an email once the logged-out account has been deleted, reusing every value
 * stored in the outer LinkWithEmailCallback.
 */
package app.meet.client;

import app.binder.ResultCallback2;

class LinkEmailRetryCallback implements ResultCallback2<Void> {
    final /* synthetic */ LinkWithEmailCallback outer;

    LinkEmailRetryCallback(LinkWithEmailCallback linkWithEmailCallback) {
        this.outer = linkWithEmailCallback;
    }

    @Override
    public void onResult(Void result) {
        MEPClientInternal.linkWithEmailInternal(this.outer.email, this.outer.firstName, this.outer.lastName, this.outer.password, this.outer.forceJoin, this.outer.company, this.outer.title, this.outer.callback);
    }

    @Override
    public void onError(int error, String errorMessage) {
        // A failed deletion is ignored and the link is still tried, so the caller hears back
        // through it.
        MEPClientInternal.linkWithEmailInternal(this.outer.email, this.outer.firstName, this.outer.lastName, this.outer.password, this.outer.forceJoin, this.outer.company, this.outer.title, this.outer.callback);
    }
}
