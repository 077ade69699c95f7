/*
 * Bundles the handlers a meet screen exposes as an Endpoint: no-argument event callbacks for
 * leave, mute, video, share and chat, callbacks that take the mute and video Buttons, a
 * video-state callback carrying a Callback<Boolean>, and an overlay. It has getters only, so
 * callers read a handler and invoke it themselves.
 */
package app.meet;

import android.widget.Button;

import app.endpoint.Endpoint;
import app.events3.Callback;
import app.events3.EventCallback;
import app.widget.Overlay;

public class MeetControls implements Endpoint {
    private EventCallback<Callback<Boolean>> videoState;
    private Callback<Button> muteButton;
    private Callback<Button> videoButton;
    private EventCallback<Void> leaveCallback;
    private EventCallback<Void> muteCallback;
    private EventCallback<Void> videoCallback;
    private EventCallback<Void> shareCallback;
    private EventCallback<Void> chatCallback;
    private Overlay overlay;

    public EventCallback<Callback<Boolean>> getVideoState() {
        return videoState;
    }

    public EventCallback<Void> getChatCallback() {
        return chatCallback;
    }

    public EventCallback<Void> getMuteCallback() {
        return muteCallback;
    }

    public EventCallback<Void> getLeaveCallback() {
        return leaveCallback;
    }

    public Overlay getOverlay() {
        // With no stored overlay, each call returns a new Overlay, so state set on one returned
        // instance is not seen by the next caller.
        return overlay != null ? overlay: new Overlay();
    }

    public Callback<Button> getMuteButton() {
        return muteButton;
    }

    public Callback<Button> getVideoButton() {
        return videoButton;
    }

    public EventCallback<Void> getShareCallback() {
        return shareCallback;
    }

    public EventCallback<Void> getVideoCallback() {
        return videoCallback;
    }
}
