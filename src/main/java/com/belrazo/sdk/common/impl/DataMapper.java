/*
 * Converts a Binder entity into SDK-facing objects, wrapping each member Creator in a UserImpl and
 * the binder category in a CategoryImpl.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.BinderCategory;
import com.belrazo.binder.model.entity.Creator;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.sdk.chat.impl.CategoryImpl;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

public class DataMapper {
    /**
     * Builds a new list on each call and skips null creators; a binder with no members gives an
     * empty list.
     */
    public static List<User> getMembersFromUserBinder(Binder binder) {
        List<User> members = new ArrayList<>();
        List<Creator> creators = binder.getBinderObject().getMembers();

        for (Creator creator : creators) {
            if (creator != null) {
                members.add(new UserImpl(creator));
            }
        }
        return members;
    }

    public static Category getCategory(Binder binder) {
        BinderCategory category = binder.getCategory();
        // Returns null rather than a wrapper when the binder has no category.
        if (category == null) return null;

        return new CategoryImpl(category);
    }

    /**
     * Gives exactly the result of getMembersFromUserBinder, with no ordering or filtering of its
     * own.
     */
    public static List<User> getLatestUpdatedMembers(Binder binder) {
        return getMembersFromUserBinder(binder);
    }

    public static User getLastFeedMember(Binder binder) {
        User lastFeedMember = null;
        FeedItem feedItem = binder.getBinderObject().getLastFeed();
        // The result stays null when the binder has no last feed item, or when that item has no
        // creator.
        if (feedItem == null)
            return lastFeedMember;

        Creator creator = feedItem.getCreator();
        if (creator != null) {
            lastFeedMember = new UserImpl(creator);
        }
        return lastFeedMember;
    }
}
