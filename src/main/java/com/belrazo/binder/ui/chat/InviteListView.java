/*
 * View contract for the member request list: close it, add, show or replace the listed request
 * feeds.
 */
package com.belrazo.binder.ui.chat;

import app.mvp.MxView;

import app.model.Feed2;

import java.util.List;

public interface InviteListView extends MxView {
    void close();

    void addItems(List<Feed2> items);

    void showRequests(List<Feed2> items);

    void setListItems(List<Feed2> items);
}
