/*
 * Callbacks the text message presenter uses to update the screen.
 */
package app.chat.row;

import app.action.FlowView;

public interface TextMessageDetailsView extends FlowView {
    void refreshOptionsMenu();

    void onLinkPreviewRemoved();

    void onRemoveLinkPreviewFailed();
}
