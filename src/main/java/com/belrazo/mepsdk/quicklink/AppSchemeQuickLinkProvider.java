/*
 * Opens an app-scheme quick link directly rather than producing a link. When the entry's platform
 * list contains "android", its url is parsed and handed to the system as a browsable VIEW intent
 * started from the application context.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.actionitem.AppEntry;
import app.core2.ApplicationDelegate;
import app.events3.Callback;

import com.belrazo.util.Log;

import java.util.List;

public class AppSchemeQuickLinkProvider implements QuickLinkProvider {
    @Override
    public void generateLink(AppEntry entry, Callback<String> callback) {
        // A null entry, a null platform list or a list without "android" does nothing.
        if (entry != null) {
            List platforms = entry.getPlatforms();
            Log.d("QuickLink", "generateLink: platform=" + platforms);
            if (platforms != null && platforms.contains("android")) {
                openAppScheme(entry);
            }
        }
    }

    private void openAppScheme(AppEntry entry) {
        String schema = entry.getUrl();
        Log.d("QuickLink", "showAppScheme: url=" + schema);

        if (!TextUtils.isEmpty(schema)) {
            Uri uri = Uri.parse(schema);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK is needed because the intent is started from the application context, not
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ApplicationDelegate.getContext().startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                exception.printStackTrace();
            }
        }
    }
}
