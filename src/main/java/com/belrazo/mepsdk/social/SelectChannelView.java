package com.belrazo.mepsdk.social;

/**
 * The channel picker as its host screen (CreateSocialChannelActivity) drives it.
 */
public interface SelectChannelView {

    /** What the picker tells its host. */
    interface ViewListener {
        /** A request runs (true) or ended (false). */
        void showProgress(boolean show);

        /** The user chose a channel. */
        void onChannelSelected(ChannelAdapter.ChannelItem item);

        /** The address typed for the chosen channel became usable (true) or not. */
        void onInputValidityChanged(boolean valid);
    }

    /** The host's Invite: checks the client's address, then creates the channel. */
    void onInvite();

    void setListener12(ViewListener listener);

    /** The org settings changed: the picker shows again what they allow. */
    void onDataChanged();
}
