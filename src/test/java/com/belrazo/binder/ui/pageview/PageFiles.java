package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import app.files.DevicePicker;
import standin.Host;

/** The page tests' way in: a new workspace, its Files tab, and a file the user adds from the device. */
final class PageFiles {

    private PageFiles() {
    }

    /** Makes a workspace, opens its Files tab and adds a 40 x 30 blue picture; returns the workspace screen. */
    static Activity workspaceWithPicture(Host host, String name) throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return workspaceWithFile(host, name, png.toByteArray());
    }

    /** Makes a workspace, opens its Files tab and adds a file with that content; returns the workspace screen. */
    static Activity workspaceWithFile(Host host, String name, byte[] content) throws Exception {
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, name, content);
        return chat;
    }
}
