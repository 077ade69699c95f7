/*
 * Fetches team member lists through BinderApi and caches each team's list by group id for the life
 * of the object. fetchTeamMembers2 answers from the cache or fetches and stores the result.
 * fetchTeamsMembers2 calls it for every team and merges all members into one map keyed by user id,
 * delivered once the last team has answered.
 */
package app.collab;

import com.belrazo.util.Log;

import app.binder.BinderApi;
import app.binder.ResultCallback2;
import app.model.BizGroupMember;
import app.model.User;
import app.model.UserTeam;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TeamManager {
    private final BinderApi binderApi;

    // cache for team members
    // key: teamId
    // value: team members list
    private final Map<String, List<BizGroupMember>> teamMembersCache;

    public TeamManager(BinderApi binderApi) {
        this.binderApi = binderApi;
        teamMembersCache = new HashMap<>();
    }

    /**
     * get team's members
     *
     * @param team     the team to get members
     * @param callback callback
     */
    public void fetchTeamMembers2(UserTeam team, final ResultCallback2<List<BizGroupMember>> callback) {
        final String teamId = team.getGroupId();
        Log.d("MEPTeamManager", "fetchTeamMembers(), teamId={}", teamId);

        // get data from cache first
        if (teamMembersCache.containsKey(teamId)) {
            if (null != callback) {
                callback.onResult(teamMembersCache.get(teamId));
            }
            return;
        }

        binderApi.fetchItemsOf(team, new ResultCallback2<List<BizGroupMember>>() {
            @Override
            public void onResult(List<BizGroupMember> data) {
                if (null != data) {
                    teamMembersCache.put(teamId, data);
                }
                if (null != callback) {
                    callback.onResult(data);
                }
            }

            @Override
            public void onError(int code, String reason) {
                if (null != callback) {
                    callback.onError(code, reason);
                }
            }
        });
    }

    /**
     * get teams' members
     *
     * @param teamList the team list to get members
     * @param callback callback
     */
    public void fetchTeamsMembers2(final Collection<UserTeam> teamList,
                                   final ResultCallback2<Map<String, User>> callback) {
        Log.d("MEPTeamManager", "fetchTeamsMembers(), teamList size={}", teamList.size());

        // check the teams
        if (teamList.size() <= 0) {
            if (null != callback) {
                callback.onResult(new HashMap<String, User>(0));
            }
            return;
        }

        // The latch only counts answers and is never awaited; whichever callback brings it to zero
        // delivers the merged map. Errors count down too but add no members, so the caller always
        // gets onResult, never onError. With three teams and one failing, the count goes 3, 2, 1,
        // 0 and the map holds the other two teams' members.
        final CountDownLatch latch = new CountDownLatch(teamList.size());
        final Map<String, User> membersById = new HashMap<>();

        for (UserTeam team : teamList) {
            fetchTeamMembers2(team, new ResultCallback2<List<BizGroupMember>>() {
                @Override
                public void onResult(List<BizGroupMember> data) {
                    if (null != data) {
                        for (User user : data) {
                            // A user in several teams appears once; the entry from the last team
                            // to answer wins.
                            membersById.put(user.getUserId(), user);
                        }
                    }

                    // check task
                    latch.countDown();
                    if (latch.getCount() == 0 && null != callback) {
                        callback.onResult(membersById);
                    }
                }

                @Override
                public void onError(int code, String reason) {
                    latch.countDown();
                    if (latch.getCount() == 0 && null != callback) {
                        callback.onResult(membersById);
                    }
                }
            });
        }
    }
}
