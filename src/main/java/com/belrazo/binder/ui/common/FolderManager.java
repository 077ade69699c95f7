package com.belrazo.binder.ui.common;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;

import app.model.Folder;

/**
 * Names of binder folders as the file list shows them.
 */
public final class FolderManager {

    private FolderManager() {
    }

    /**
     * The folder's title: the emails folder (type 10) by its fixed label, others by their name.
     */
    public static String folderTitle(Context context, Folder folder) {
        if (folder == null) {
            return "";
        }
        if (folder.getType() == 10) {
            return context.getString(R.string.Emails_Folder);
        }
        String name = folder.getName();
        return TextUtils.isEmpty(name) ? "" : name;
    }
}
