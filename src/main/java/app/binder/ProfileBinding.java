package app.binder;

import app.copy.CopyRequest;

import vb.Binding;

/**
 * Holds a listener and a callback together so they can be passed as one binding.
 */
public final class ProfileBinding implements Binding {

    public final CopyRequest listener;
    public final rc.l_2 callback;

    public ProfileBinding(CopyRequest listener, rc.l_2 callback) {
        this.listener = listener;
        this.callback = callback;
    }
}
