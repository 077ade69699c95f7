/*
 * Maps a Feed2 to and from its parcelable form, copying only the object id and the id. copyFrom
 * overwrites both fields, and toBinderFeed returns a new Feed2 on each call.
 */
package com.belrazo.binder.ui.vo;

import app.model.Feed2;

import org.parceler.Parcel;

@Parcel
public class BinderFeedVO extends EntityVO {

    public static final String NAME = "BinderFeedVO";

    public void copyFrom(Feed2 feed2) {
        setObjectId(feed2.getObjectId());
        setItemId(feed2.getId());
    }

    public Feed2 toBinderFeed() {
        Feed2 feed = new Feed2();
        feed.setObjectId(getObjectId());
        feed.setId(getItemId());
        return feed;
    }
}
