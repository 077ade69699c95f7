/*
 * Retries linking a phone number once the logged-out account has been deleted, reusing every value
 * stored in the outer LinkWithPhoneCallback.
 */
package app.meet.client;

import app.binder.ResultCallback2;

class LinkPhoneRetryCallback implements ResultCallback2<Void> {
    final /* synthetic */ LinkWithPhoneCallback outer;

    LinkPhoneRetryCallback(LinkWithPhoneCallback linkWithPhoneCallback) {
        this.outer = linkWithPhoneCallback;
    }

    @Override
    public void onResult(Void result) {
        MEPClientInternal.linkWithPhoneNumberInternal(this.outer.phoneNumber, this.outer.firstName, this.outer.lastName, this.outer.password, this.outer.forceJoin, this.outer.company, this.outer.title, this.outer.callback);
    }

    @Override
    public void onError(int error, String errorMessage) {
        // A failed deletion is ignored and the link is still tried, so the caller hears back
        // through it.
        MEPClientInternal.linkWithPhoneNumberInternal(this.outer.phoneNumber, this.outer.firstName, this.outer.lastName, this.outer.password, this.outer.forceJoin, this.outer.company, this.outer.title, this.outer.callback);
    }
}
