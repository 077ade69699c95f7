/*
 * Builds a link by filling a token into the entry's url in two network steps. An access token is
 * fetched for the current user, then a GET to a fixed path on the url's host is sent through the
 * tracer, and the token in the response replaces the "$srltoken" placeholder. Failure paths end in
 * onError when a callback is given: 400 for a missing or unparsable url, 401 for token problems,
 * and the original code when fetching the access token fails.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import app.actionitem.AppEntry;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.events3.Callback;
import app.update.TracerManager;

import api.json.JsonRequest;
import api.json.JsonWrapper;

import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SrlQuickLinkProvider implements QuickLinkProvider {
    @Override
    public void generateLink(AppEntry entry, Callback<String> callback) {
        MyProfileInteractorImpl.generateAccessToken(new ResultCallback2<String>() {
            @Override
            public void onResult(String token) {
                // An empty access token is reported as 401 without any request being sent.
                if (!TextUtils.isEmpty(token)) {
                    requestSrlToken(entry, token, callback);
                } else {
                    if (callback != null) {
                        callback.onError(401, "invalid access token");
                    }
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

    private void requestSrlToken(AppEntry entry, String token, Callback<String> callback) {
        // Without a url there is no host to ask, so this ends with 400 before any request is
        // built.
        if (entry == null || TextUtils.isEmpty(entry.getUrl())) {
            if (callback != null) {
                callback.onError(400, "invalid request");
            }
            return;
        }

        try {
            URL url = new URL(entry.getUrl());
            // Only the host is kept: the request always uses https and the fixed srltoken path, so
            // any scheme, port, path or query of the entry url is dropped.
            String host = url.getHost();

            final JsonRequest req = new JsonRequest("SEND_HTTP_REQUEST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());

            req.putData("method", "GET");
            req.putData("url", "https://{{host}}/srltoken?moxtratoken={{token}}".replace("{{host}}", host).replace("{{token}}", token));

            // The request carries the access token, so it is not logged
            Log.d("SRLServiceProvider", "fetchSRLToken: sending request");

            TracerManager.getTracer().sendRequest(req, (response, requestId) -> {
                Log.d("SRLServiceProvider", "fetchSRLToken: resp received");
                // success stays false if any step below fails, so each response leads to exactly
                // one of onSuccess or the trailing onError.
                boolean success = false;
                if (response.isSuccess()) {
                    JsonWrapper jsonWrapper = response.getData();
                    if (jsonWrapper != null) {
                        String content = jsonWrapper.getString("content");

                        try {
                            JSONObject res = new JSONObject(content);
                            String srlToken = res.optString("token");
                            if (!TextUtils.isEmpty(srlToken)) {
                                success = true;
                                if (callback != null) {
                                    // Every "$srltoken" occurrence is replaced, e.g. a url ending
                                    // in "t=$srltoken" with token abc becomes one ending in
                                    // "t=abc"; a url without the placeholder comes back unchanged.
                                    callback.onSuccess(entry.getUrl().replace("$srltoken", srlToken));
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                Log.d("SRLServiceProvider", "fetchSRLToken: success={}", success);
                if (callback != null && !success) {
                    callback.onError(401, "invalid access token");
                }
            });

        } catch (MalformedURLException e) {
            if (callback != null) {
                callback.onError(400, "invalid request");
            }
            e.printStackTrace();
        }
    }
}
