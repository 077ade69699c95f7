package com.belrazo.mepwl.login;

import android.net.Uri;

/**
 * A login page that can continue the login from a URI sent back to the app (action=login or
 * action=register).
 */
public interface LoginUriListener {
    void handleLoginUri(Uri uri);
}
