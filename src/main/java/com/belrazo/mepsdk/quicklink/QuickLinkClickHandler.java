/*
 * Handles a tap on a quick link by routing on the entry's identity. App-scheme entries are opened
 * by their provider with no callback, and normal entries marked for the native browser open their
 * url outside the app. Every other entry gets its link from the provider chosen by
 * QuickLinkProviderFactory while a spinner is shown. On success the link opens either in the
 * external browser with a jwt query parameter or in the in-app QuickLinkBrowser screen; on failure
 * an alert dialog is shown on the main thread.
 */
package com.belrazo.mepsdk.quicklink;

import parcel.ParcelUtils;

import app.actionitem.AppEntry;
import app.binder.MyProfileInteractorImpl;
import app.collab.MepCoreManager;
import app.core.ErrorMapper;
import app.core2.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.events3.Callback;
import app.meet.client.MEPClientInternal;
import app.model.Folder;
import app.model.User;
import app.model.UserEntity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinkClickHandler implements MEPClientInternal.QuickLinkHandler {

    /**
     * Fallback used to start activities and open urls when no fragment is given.
     */
    private final Context context;

    public QuickLinkClickHandler(Context context) {
        this.context = context;
    }

    /**
     * Puts the current user's ids at the top level and the other user's ids in a nested "client"
     * object, leaving out each id that is empty; org_id and app_language are always attempted. Any
     * exception is caught and the JSON built so far is still returned, e.g. a null otherUser stops
     * it after org_id and binder_id.
     */
    public static String buildRequestPayload(User otherUser, String binderId, String quicklinkUrl, String quicklinkTitle) {
        UserEntity currentUser = MyProfileInteractorImpl.getInstance().getPermissions();

        JSONObject payload = new JSONObject();

        try {
            payload.put("org_id", currentUser.getUserGroupId());
            if (!TextUtils.isEmpty(binderId)) {
                payload.put("binder_id", binderId);
            }

            // Other user info
            JSONObject client = new JSONObject();
            String uniqueId = otherUser.getUniqueId();
            if (!TextUtils.isEmpty(uniqueId)) {
                client.put("unique_id", uniqueId);
            }

            String email = otherUser.getEmail();
            if (!TextUtils.isEmpty(email)) {
                client.put("email", email);
            }

            String id = otherUser.getUserId();
            if (!TextUtils.isEmpty(id)) {
                client.put("id", id);
            }

            String phoneNumber = otherUser.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                client.put("phone_number", phoneNumber);
            }

            String displayId = otherUser.getDisplayId();
            if (!TextUtils.isEmpty(displayId)) {
                client.put("display_id", displayId);
            }

            // The client object is attached even when none of its fields were set, giving an empty
            // object.
            payload.put("client", client);

            // current user info
            String uniqueIdCurrent = currentUser.getUniqueId();
            if (!TextUtils.isEmpty(uniqueIdCurrent)) {
                payload.put("unique_id", uniqueIdCurrent);
            }

            String emailCurrent = currentUser.getEmail();
            if (!TextUtils.isEmpty(emailCurrent)) {
                payload.put("email", emailCurrent);
            }

            String idCurrent = currentUser.getUserId();
            if (!TextUtils.isEmpty(idCurrent)) {
                payload.put("id", idCurrent);
            }

            String phoneNumberCurrent = currentUser.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumberCurrent)) {
                payload.put("phone_number", phoneNumberCurrent);
            }

            String displayIdCurrent = currentUser.getDisplayId();
            if (!TextUtils.isEmpty(displayIdCurrent)) {
                payload.put("display_id", displayIdCurrent);
            }

            if (!TextUtils.isEmpty(quicklinkUrl)) {
                payload.put("quicklink_url", quicklinkUrl);
            }

            if (!TextUtils.isEmpty(quicklinkTitle)) {
                payload.put("quicklink_title", quicklinkTitle);
            }

            payload.put("app_language", LocaleManager.getAcceptLanguage(MEPClientInternal.getApplication()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return payload.toString();
    }

    // Stores the JSON data sent along with a JWT quick link in the entry's extra id
    private void addLinkFields(String data, AppEntry entry) {
        JSONObject object = new JSONObject();
        try {
            // data is the chat id passed to onQuickLink, sent here under the binder_id key.
            if (!TextUtils.isEmpty(data)) {
                object.put("binder_id", data);
            }

            UserEntity entity = MyProfileInteractorImpl.getInstance().getPermissions();
            // Only one identifier of the current user is sent, in the order email, unique_id,
            // phone_number; a user with both an email and a phone number gets only email.
            if (!TextUtils.isEmpty(entity.getEmail())) {
                object.put("email", entity.getEmail());
            } else if (!TextUtils.isEmpty(entity.getUniqueId())) {
                object.put("unique_id", entity.getUniqueId());
            } else if (!TextUtils.isEmpty(entity.getPhoneNumber())) {
                object.put("phone_number", entity.getPhoneNumber());
            }

            if (!TextUtils.isEmpty(entity.getDisplayId())) {
                object.put("display_id", entity.getDisplayId());
            }

            if (!TextUtils.isEmpty(entry.getName())) {
                object.put("quicklink_title", entry.getName());
            }

            if (!TextUtils.isEmpty(entry.getDescription())) {
                object.put("quicklink_description", entry.getDescription());
            }

            if (!TextUtils.isEmpty(entry.getUrl())) {
                object.put("quicklink_url", entry.getUrl());
            }

            // org_id is put without an emptiness check, unlike the fields above.
            object.put("org_id", entity.getUserGroupId());

            object.put("app_language", LocaleManager.getAcceptLanguage(MEPClientInternal.getApplication()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after a JSONException too, so the extra id is replaced with whatever was built;
        // JwtQuickLinkProvider reads this value, so it has to be set before generateLink.
        entry.setExtraId(object.toString());
    }

    /**
     * Starts QuickLinkBrowser for the entry, using the fragment's context over the stored one; a
     * fragment that is no longer attached stops the launch.
     */
    private void openInsidePortal(Fragment fragment, AppEntry aEntry, String jwt, String data, Folder currentFolder) {
        Log.d("QuickLinkCallback", "openInsidePortal: chatId={}", data);

        if (fragment != null && !fragment.isAdded()) {
            Log.i("QuickLinkCallback", "openInsidePortal: fragment is no longer attached.");
            return;
        }

        Intent intent = QuickLinkBrowser.createIntent(fragment != null ? fragment.getContext() : context, aEntry);
        intent.putExtra("chatId", data);
        if (!TextUtils.isEmpty(jwt)) {
            intent.putExtra("jwt", jwt);
        }
        // The folder is copied into a view object and marshalled to bytes so it can travel as an
        // intent extra.
        if (currentFolder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(currentFolder);
            intent.putExtra("folder", ParcelUtils.marshall(folderVO));
        }

        // With a fragment, the screen is started for a result and tagged with the web-clip action,
        // so the fragment receives what the browser returns; without one it is a plain start from
        // the stored context.
        if (fragment != null) {
            intent.putExtra("action", "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
            fragment.startActivityForResult(intent, 301);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Entry point for a tap: data is the chat id, and currentFolder, when set, is passed on to the
     * in-app browser. The provider is created first, even for the native-browser case that returns
     * early.
     */
    @Override
    public void onQuickLink(String data, Folder currentFolder, AppEntry entry, Fragment fragment) {
        QuickLinkProvider provider = QuickLinkProviderFactory.create(entry);

        if ("app".equals(entry.getIdentity())) {
            // App-scheme links open as a side effect of generateLink, so no callback or spinner is
            // used.
            provider.generateLink(entry, null);
        } else {
            if ("normal".equals(entry.getIdentity()) && entry.isOpenInNativeBrowser()
                    && !TextUtils.isEmpty(entry.getUrl())) {
                Log.d("QuickLinkCallback", "onQuickLinkClick: open in mobile browser.");
                UIDeviceHelper.openUri(context, android.net.Uri.parse(entry.getUrl()));
                return;
            }

            // isJwt is captured by the callback below and decides how the result is used and which
            // extras the browser gets.
            boolean isJwt = "JWT".equals(entry.getIdentity());

            if (isJwt) {
                // The JWT provider creates its token from the extra id, so the payload must be
                // stored there before generateLink runs.
                addLinkFields(data, entry);
            }

            // Both callback methods dismiss the spinner first.
            ProgressHudManager.showSpinner(ApplicationDelegate.getCurrentActivity());

            provider.generateLink(entry, new Callback<String>() {
                @Override
                public void onSuccess(String result) {
                    ProgressHudManager.dismiss2();

                    // For users with JWT access, the token is appended as an encoded jwt query
                    // parameter to the entry url and opened outside the app, and the in-app
                    // browser is skipped. For example, a url with no query gains "?jwt=" followed
                    // by the token, and one with a query gains "&jwt=".
                    if (isJwt && MepCoreManager.getInstance().getUserManager().getCurrentUser().hasJwtAccess()) {
                        Uri.Builder builder = Uri.parse(entry.getUrl()).buildUpon();
                        builder.appendQueryParameter("jwt", result);

                        if (fragment != null) {
                            UIDeviceHelper.openUri(fragment.getContext(), builder.build());
                        } else {
                            UIDeviceHelper.openUri(context, builder.build());
                        }
                        return;
                    }

                    // Providers other than JWT return the final url, such as the url with a token
                    // filled in, so it replaces the entry's url before the browser reads it; an
                    // empty result keeps the old url.
                    if (!isJwt && !TextUtils.isEmpty(result)) {
                        entry.setUrl(result);
                    }

                    // Only the JWT path passes a token to the browser; for other providers the jwt
                    // extra is left out.
                    if (isJwt) {
                        openInsidePortal(fragment, entry, result, data, currentFolder);
                    } else {
                        openInsidePortal(fragment, entry, null, data, currentFolder);
                    }
                }

                @Override
                public void onError(int errorCode, String errMsg) {
                    Log.e("QuickLinkCallback", "onQuickLinkClick: errorCode={}, errorMsg={}", errorCode, errMsg);
                    ProgressHudManager.dismiss2();
                    // Posting through a Handler on the main looper makes the dialog code run on
                    // the UI thread, whichever thread delivered the error.
                    new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The server code is mapped to an error type; only type 2 gets its own
                            // message, and every other type gets the generic retry message.
                            int errorType = ErrorMapper.mapServerCode(errorCode);
                            // The dialog needs a current Activity; without one the error is only
                            // logged.
                            if (ApplicationDelegate.getCurrentActivity() == null) {
                                Log.i("QuickLinkCallback", "The reference Activity for the dialog does not exist.");
                                return;
                            }
                            AlertDialogBuilder builder = new AlertDialogBuilder(ApplicationDelegate.getCurrentActivity());

                            // 2: no network connection
                            if (errorType == 2) {
                                builder.setTitle(ApplicationDelegate.getString2(R.string.No_internet_connection))
                                        .setMessage(ApplicationDelegate.getString2(R.string.Please_try_again_once_you_have_a_network_connection))
                                        .setPositiveButton(ApplicationDelegate.getString2(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                            } else {
                                builder.setTitle(ApplicationDelegate.getString2(R.string.Something_went_wrong))
                                        .setMessage(ApplicationDelegate.getString2(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue))
                                        .setPositiveButton(ApplicationDelegate.getString2(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                            }
                            builder.show();
                        }
                    }.sendEmptyMessage(0);

                }
            });
        }

    }
}
