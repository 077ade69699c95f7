/*
 * Callback for an invite URL request: on success it sends the stored welcome message to the
 * returned id and has the presenter fetch and show that channel; on failure it reports to the
 * presenter's view if one is attached.
 */
package app.meetings.channel;

import app.binder.ResultCallback2;

class ForwardingCallback implements ResultCallback2<String> {
    final ChannelPresenter presenter;
    final String message;

    ForwardingCallback(final ChannelPresenter presenter, final String message) {
        this.presenter = presenter;
        this.message = message;
    }

    @Override
    public void onResult(final String url) {
        ChannelPresenter.sendWelcomeMessage(url, message);
        presenter.notifyChannelCreated(url);
    }

    @Override
    public void onError(final int errorCode, final String errorMsg) {
        if (presenter.view != null) {
            presenter.view.onChannelError(errorCode, errorMsg);
        }
    }
}
