/*
 * Fills a MentionListAdapter with board members and bots, and finds who is mentioned as "@name" in
 * chat text. reloadBinderMembers2 indexes the adapter's current User items by id before clearing
 * it, then re-adds those same objects for known ids. If any member was new, it runs
 * fetchMemberDetails, which queries presence for every adapter user and refreshes the list when
 * the answer arrives. reloadBots2 appends bots to the items already present. Both loaders turn off
 * per-change notification, sort with the shared memberComparator, and then notify once.
 */
package app.image;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.mention.MentionListAdapter;
import app.model.BoardUserGroup;
import app.model.Bot;
import app.model.OrgActor;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;
import app.util2.CollectionUtils;

import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemberListHelper {
    public static final String TAG = "X0";

    public static void reloadBinderMembers2(MentionListAdapter adapter, List<BoardUserGroup> members,
                                            boolean includeSupport) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }
        if (CollectionUtils.isEmpty(members)) {
            return;
        }

        // The index has to be built before adapter.clear(). Built afterwards, the map would be
        // empty, every member would count as new, and the presence query would run on each reload.
        Map<String, User> mapForPicture = indexMembersById(adapter);

        boolean fetchMembersDetail = false;
        // With notification off, the clear and each add don't refresh the list one by one; the
        // single notifyDataSetChanged after sorting does that.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        // Skipped: null, deleted, pending, invited and requesting members, and support members
        // unless includeSupport is true. Team and non-team members both end up in
        // addOrUpdateMember.
        for (BoardUserGroup user : members) {
            if (user == null || user.isDeleted()) {
                continue;
            }
            if (user.isPending() || user.isInvited()) {
                continue;
            }
            if (user.isRequesting()) {
                continue;
            }
            if (includeSupport || !user.isSupport()) {
                if (user.isTeam()) {
                    if (addOrUpdateMember(adapter, mapForPicture, user)) {
                        fetchMembersDetail = true;
                    }
                } else if (!user.isDeleted()) {
                    if (addOrUpdateMember(adapter, mapForPicture, user)) {
                        fetchMembersDetail = true;
                    }
                }
            }
        }

        adapter.sort(memberComparator);
        adapter.notifyDataSetChanged();
        // Set only when some member id was not already in the adapter. A reload where every id is
        // already known skips the presence query.
        if (fetchMembersDetail) {
            fetchMemberDetails(adapter);
        }
    }

    public static void reloadBots2(final MentionListAdapter adapter, final List<Bot> bots) {
        if (adapter == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
            return;
        }
        if (bots == null || bots.isEmpty()) {
            return;
        }
        adapter.setNotifyOnChange(false);
        // An iterator is used so that null bots can be removed from the caller's own list; that
        // list must support remove. The adapter is not cleared here, so bots are added to whatever
        // it already holds.
        Iterator<Bot> iterator = bots.iterator();
        while (iterator.hasNext()) {
            Bot bot = iterator.next();
            if (bot == null) {
                iterator.remove();
                continue;
            }
            adapter.add(bot);

        }

        adapter.sort(memberComparator);
        adapter.notifyDataSetChanged();
    }


    /**
     * Returns true only when the id was not indexed, in which case the new object is added.
     * Otherwise the object taken from the adapter before the clear is added back instead of the
     * new one. Example: the map holds "a"; member "a" re-adds the old object and returns false,
     * while member "b" adds itself and returns true.
     */
    private static boolean addOrUpdateMember(MentionListAdapter adapter, Map<String, User> mapForPicture, User user) {
        User origin = mapForPicture.get(user.getId());
        if (origin == null) {
            adapter.add(user);
            return true;
        } else {
            adapter.add(origin);
        }
        return false;
    }


    /**
     * 搜索到被@的人
     *
     * @param text          输入框文字
     * @param containerList 成员列表
     */
    public static BoardUserGroup findMentionedUser(String text, ArrayList<?> containerList, UserBinder userBinder) {

        // Only non-team support users are checked. The first one whose "@" plus chat display name
        // appears anywhere in text is returned, and null is returned if none matches. text must
        // not be null.
        if (containerList == null || containerList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < containerList.size(); i++) {
            Object object = containerList.get(i);
            if (object instanceof BoardUserGroup) {
                BoardUserGroup user = (BoardUserGroup) object;
                if (user.isTeam()) {
                    continue;
                }
                if (user.isSupport()) {
                    if (text.contains("@" + UserNames.getDisplayNameForChat(user, userBinder))) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects the user ids mentioned in text. A mentioned team expands to the user id of each of
     * its non-deleted members, and OrgActor items are matched by plain contact name. Ids are not
     * de-duplicated, so a user mentioned both directly and through a team appears twice.
     */
    public static List<String> collectMentionedIds(String text, ArrayList<?> containerList, UserBinder userBinder) {
        List<String> mentioned = new ArrayList<>();
        if (containerList == null || containerList.isEmpty()) {
            return mentioned;
        }
        for (int i = 0; i < containerList.size(); i++) {
            Object object = containerList.get(i);
            // BoardUserGroup is checked before OrgActor. Both are treated as User, which the casts
            // require.
            if (object instanceof BoardUserGroup) {
                User user = (User) object;
                // The match is a substring test, so "@Ann" also matches inside "@Anna".
                if (text.contains("@" + UserNames.getDisplayNameForChat(user, userBinder))) {
                    if (((BoardUserGroup) user).isTeam()) {
                        UserTeam channel = ((BoardUserGroup) user).getTeam();
                        if (channel != null) {
                            List<OrgActor> actors = channel.getMembers();
                            if (actors != null) {
                                for (OrgActor actor : actors) {
                                    User userExtra = actor;
                                    if (userExtra != null && !userExtra.isDeleted()) {
                                        mentioned.add(userExtra.getUserId());
                                    }
                                }
                            }
                        }
                    } else {
                        mentioned.add(user.getUserId());
                    }
                }
            } else if (object instanceof OrgActor) {
                User contact = (User) object;
                if (text.contains("@" + UserNames.getPlainContactName(contact))) {
                    mentioned.add(contact.getUserId());
                }
            }
        }
        return mentioned;
    }

    /**
     * Order: nulls first, then support users before everyone else, then non-customers before
     * customers, then a case-insensitive name comparison. Bots count as neither support nor
     * customer. Example: a support user "zed" sorts before a customer "amy" because the support
     * check comes before the name; a customer "amy" sorts after a plain user "bob".
     */
    private static final Comparator<Object> memberComparator = new Comparator<Object>() {

        // Objects that are neither User nor Bot get "", which places them before any object with a
        // non-empty name.
        private String sortName(Object object) {
            if (object instanceof User) {
                return UserNames.getFallbackUserName((User) object);
            } else if (object instanceof Bot) {
                return ((Bot) object).getName();
            } else {
                return "";
            }
        }

        @Override
        public int compare(Object object1, Object object2) {
            if (object1 == object2) {
                return 0;
            }
            if (object1 == null) {
                return -1;
            }
            if (object2 == null) {
                return 1;
            }
            User user1 = object1 instanceof User ? (User) object1 : null;
            User user2 = object2 instanceof User ? (User) object2 : null;
            boolean user1Support = user1 != null && user1.isSupport();
            boolean user2Support = user2 != null && user2.isSupport();
            boolean user1Customer = user1 != null && user1.isCustomer();
            boolean user2Customer = user2 != null && user2.isCustomer();
            if (user1Support != user2Support) {
                return user1Support ? -1 : 1;
            }

            if (user1Customer != user2Customer) {
                return user1Customer ? 1 : -1;
            }
            return sortName(object1).compareToIgnoreCase(sortName(object2));
        }
    };

    private static Map<String, User> indexMembersById(MentionListAdapter adapter) {
        // The empty map is immutable. That is fine here because callers only read it through get
        // and values.
        Map<String, User> indexUserMap = Collections.<String, User>emptyMap();
        List<?> originMemberList = adapter.getAllItems();
        if (originMemberList != null) {
            // Sized to the number of items. Only User items are indexed, keyed by getId.
            indexUserMap = new indexGroup.IndexMap<String, User>(originMemberList.size());

            for (Object obj : originMemberList) {
                if (obj instanceof User) {
                    User origin = (User) obj;
                    indexUserMap.put(origin.getId(), origin);
                }
            }
        }
        return indexUserMap;
    }

    /**
     * Does nothing unless the presence feature is enabled. Every User in the adapter is sent, not
     * only the newly added ones. On success the adapter is notified so rows redraw; errors are
     * only logged.
     */
    public static void fetchMemberDetails(final MentionListAdapter adapter) {
        if (!MeetFeatureConfig.isUserPresenceEnabled())
            return;
        Map<String, User> indexUserMap = indexMembersById(adapter);
        ArrayList<User> filterList = new ArrayList<>(indexUserMap.values());
        MepCoreManager.getInstance().getOrgManager().queryUserPresence(filterList, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "query errorCode={}, message={}", errorCode, message);
            }
        });
    }

}
