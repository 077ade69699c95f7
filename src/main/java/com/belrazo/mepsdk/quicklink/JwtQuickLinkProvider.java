/*
 * Creates a token from the entry's extra id by passing that text to createJwt, and forwards the
 * result or the error code to the callback when one is given. The click handler writes a JSON
 * payload into the extra id just before calling this, so that payload is what the token is made
 * from.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.util.Log;

import app.actionitem.AppEntry;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.events3.Callback;

public class JwtQuickLinkProvider implements QuickLinkProvider {
    @Override
    public void generateLink(AppEntry entry, Callback<String> callback) {
        String rawData = entry.getExtraId();
        Log.i("JwtServiceProvider", "generateLink: {}", rawData);

        MyProfileInteractorImpl.createJwt(900000L, rawData, new ResultCallback2<String>() {
            @Override
            public void onResult(String jwt) {
                if (callback != null) {
                    callback.onSuccess(jwt);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
