/*
 * Static helpers that decide what the signed-in user may do with chats (Board) and meets
 * (UserBinder), build their display titles and recurrence texts, and send a few server requests.
 * Most checks come in pairs: a Board version that reads owner and members directly, and a
 * UserBinder version that reads getSession() and getBoardBinder() for the same facts. The helpers
 * keep no state of their own; they read the current profile from MyProfileInteractorImpl and the
 * board, user, chat and contact managers from MepCoreManager on every call. The request helpers
 * build a JsonRequest with a fresh random UUID request id, send it through the TracerManager
 * tracer and answer through a ResultCallback2. The many one-line methods near the end forward to
 * the earlier helpers under other names.
 */
package app.image;

import app.core.InteractorFactory;

import app.core2.ApplicationDelegate;

import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;

import app.livechat.MEPClientDelegate;

import api.Remote.ApiClient;

import app.update.TracerManager;

import api.json.JsonRequest;
import api.json.JsonResponse;

import app.util2.ThreadUtils;
import app.binder.ResultCallback2;
import app.binder.SearchService;
import app.binder.UserBindersInteractorImpl;
import app.binder.MyProfileInteractorImpl;

import app.chat.ChatFeed;

import app.collab.ConversationManager;
import app.collab.UserDirectory;
import app.collab.MepCoreManager;
import app.collab.RelationManager;

import app.feed.model.ContactInfo;

import app.model.BinderEntity;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.File2;
import app.model.GroupObject;
import app.model.SignatureFile;
import app.model.SimpleEntity;
import app.model.Task2;
import app.model.Transaction;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.model.UserTeam;
import app.model.Workflow;

import meet.config.MeetFeatureConfig;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Every member is static and no instance field exists, so the class is only used through its name;
 * the only shared object is the MEMBER_ORDER comparator, which holds no state.
 */
@SuppressWarnings("unchecked")
public class BinderUtil {
    private static final String TAG = "BinderUtil";
    /**
     * Grace period of 8*60*60*1000 = 28,800,000 ms. isMeetExpired and canStartMeetNow add it to a
     * meet's scheduled end time, so a meet stays usable for eight hours after its planned end. The
     * L suffix makes the last multiplication run in long arithmetic.
     */
    public static final Long EIGHT_HOURS_MILLIS =8*60*60*1000L;
    /**
     * Orders members with inherited access before all others, and within each group by ascending
     * sequence. Example: A (inherited, seq 5), B (not inherited, seq 1), C (inherited, seq 2)
     * sorts to C, A, B. buildMemberNames sorts the list it is given in place with it, and
     * buildGroupTitle sorts its filtered copy.
     */
    private static final Comparator<BoardUserGroup> MEMBER_ORDER = new Comparator<BoardUserGroup>() {
        @Override
        public int compare(BoardUserGroup boardUser, BoardUserGroup boardUser2) {
            // The two mixed cases decide the order alone; only when both flags are equal does the
            // sequence break the tie.
            if (boardUser.isInheritedAccess() && !boardUser2.isInheritedAccess()) {
                return -1;
            } else if (!boardUser.isInheritedAccess() && boardUser2.isInheritedAccess()) {
                return 1;
            } else {
                // Long.compare gives the sign directly, where subtracting two long sequences and
                // casting the result to int could overflow and flip it.
                return Long.compare(boardUser.getSequence(), boardUser2.getSequence());
            }
        }
    };

    /**
     * When the board manager is not yet available, local boards count as allowed, so callers see
     * true rather than a failure.
     */
    public static boolean isLocalAllowed() {
        return MepCoreManager.getInstance().getBoardManager() != null ?
                MepCoreManager.getInstance().getBoardManager().isLocalEnabled() : true;
    }

    /**
     * True only when every exclusion fails: an Sr board is excluded unless it is also an anonymous
     * board, and ACD, social, meeting-type and alternate-folder boards are always excluded. Local
     * boards must be allowed, and an anonymous board with chat disabled is excluded through
     * isRecordingEnabledForMember.
     */
    public static boolean isMeetOrOwnedFlagCheck(Board board) {
        return !(board.isSr() && !board.isAnonymousBoard()) &&
                !board.isAcd() &&
                !isSocialChannel(board) &&
                !board.isMeetingType() && !board.isFolderTypeAlt() &&
                isLocalAllowed() && !isRecordingEnabledForMember(board);
    }

    /**
     * The profile's guest flag is passed along so ConversationManager can apply the guest-specific
     * rule to the binder.
     */
    public static boolean isMeetOwnedByMe(UserBinder binder) {
        return ConversationManager.isRelationBinder(binder,
                MyProfileInteractorImpl.getInstance().getPermissions().isGuest());
    }

    /**
     * True only for a non-guest user whose org object has isDeleteFileAfterFlowAllowed set; the
     * board and meet are not consulted at all.
     */
    public static boolean isRecordingAllowedForGuest() {
        return !MyProfileInteractorImpl.getInstance().getPermissions().isGuest()
                && MepCoreManager.getInstance().getUserManager().getGroupObject().isDeleteFileAfterFlowAllowed();
    }

    /**
     * Decides, in a fixed order, whether sending is blocked in a chat. A null board and a folder
     * board are never blocked; the folder check runs first, so a local folder board is still open.
     * Local boards and meeting-type boards with a guest among their active users are always
     * blocked. Conversations and non-external relations are blocked when the owner or the peer is
     * missing, disabled or anonymous; every other board type is open.
     */
    public static boolean isChannelSendBlocked(Board board) {
        if (board == null) return false;
        if (board.isFolderTypeAlt()) return false;
        if (board.isLocal()) return true;
        if (hasOwnerMember(board)) return true;
        if (board.isConversation()) {
            BoardUserGroup owner = board.getOwner();
            BoardUserGroup peerMember = getPeerMember(board);
            // The null checks come first in the chain, so resolveContactOrSelf never receives
            // null. Anonymity is read from the relation, entity or profile record it resolves, not
            // from the raw member entry.
            return owner == null ||
                    owner.isDisabled() || resolveContactOrSelf(owner).isAnonymous() ||
                    peerMember == null ||
                    peerMember.isDisabled() || resolveContactOrSelf(peerMember).isAnonymous();
        }
        if (board.isRelation()) {
            // External relation channels (social type set and channel status 20 or 10) skip the
            // owner and peer checks entirely and stay open.
            if (isExternalChannel(board)) return false;
            BoardUserGroup owner = board.getOwner();
            BoardUserGroup peerMember = getPeerMember(board);
            return owner == null ||
                    owner.isDisabled() || resolveContactOrSelf(owner).isAnonymous() ||
                    peerMember == null ||
                    peerMember.isDisabled() || resolveContactOrSelf(peerMember).isAnonymous();
        }
        return false;
    }

    /**
     * A null binder or one with a single member gives false; two or more members give true.
     */
    public static boolean hasMultipleParticipants(UserBinder binder) {
        return binder != null && binder.getTotalMembers() > 1;
    }

    /**
     * Mirrors isChannelSendBlocked for a meet. The inbox takes the place of the folder exemption,
     * the owner comes from getSession(), the peer from getPeerOfMeet, and guests are looked up
     * through hasOwnerMemberInGroup on the binder's board.
     */
    public static boolean isMeetSendBlocked(UserBinder binder) {
        if (binder == null) return false;
        if (binder.isInbox()) return false;
        if (binder.isLocal()) return true;
        if (hasOwnerMemberInGroup(binder)) return true;
        if (binder.isConversation()) {
            BoardUserGroup owner = binder.getSession();
            BoardUserGroup peerMember = getPeerOfMeet(binder);
            return owner == null ||
                    owner.isDisabled() || resolveContactOrSelf(owner).isAnonymous() ||
                    peerMember == null ||
                    peerMember.isDisabled() || resolveContactOrSelf(peerMember).isAnonymous();
        }
        if (binder.isRelation()) {
            if (isExternalMeet(binder)) return false;
            BoardUserGroup owner = binder.getSession();
            BoardUserGroup peerMember = getPeerOfMeet(binder);
            return owner == null ||
                    owner.isDisabled() || resolveContactOrSelf(owner).isAnonymous() ||
                    peerMember == null ||
                    peerMember.isDisabled() || resolveContactOrSelf(peerMember).isAnonymous();
        }
        return false;
    }

    /**
     * Guests are refused whatever the flag says; for every other user the passed state is returned
     * unchanged.
     */
    public static boolean isAllowedForNonOwner(boolean state) {
        return !MyProfileInteractorImpl.getInstance().getPermissions().isGuest() && state;
    }

    /**
     * Reads the binder without a null check, so callers must pass a loaded binder.
     */
    public static boolean isGroupOrMeetingType(UserBinder binder) {
        return binder.isConversation() ||
                binder.isRelation() ||
                binder.isMeetingType();
    }

    /**
     * A meet can be started only by its owner, only once (not yet started), and not when it is an
     * exception meet, a vendor service meet or already expired under the eight-hour grace rule of
     * isMeetExpired.
     */
    public static boolean canStartMeet(UserBinder binder) {
        return binder != null &&
                !binder.isExceptionMeet() &&
                !isMeetExpired(binder) &&
                !binder.isVendorService() &&
                binder.isOwner() &&
                !binder.isMeetStarted();
    }

    /**
     * Only meeting-type boards with a member list can pass. An empty list gives true, a single
     * member of unknown type gives false, and a null list or any other board type gives false.
     */
    public static boolean hasNoPendingMembers(Board board) {
        if (board.isMeetingType()) {
            List<BoardUserGroup> members = board.getMembers();
            if (members != null) {
                for (BoardUserGroup user : members) {
                    if (user.isUnknownType()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Needs an access type of at least 200 (so 200 passes and 199 fails) and a board where sending
     * is not blocked.
     */
    public static boolean canEditBoard(Board board) {
        if (board == null) return false;
        return board.getAccessType() >= 200 && !isChannelSendBlocked(board);
    }

    /**
     * Only meeting-type boards are scanned; the first active user flagged as guest ends the search
     * with true.
     */
    public static boolean hasOwnerMember(Board board) {
        if (board.isMeetingType()) {
            List<BoardUserGroup> members = board.getActiveUsers();
            for (BoardUserGroup user : members) {
                if (user.isGuest()) return true;
            }
        }
        return false;
    }

    /**
     * Same rule as canEditBoard, read from the binder and checked with the meet version of the
     * send block.
     */
    public static boolean canEditBinder(UserBinder binder) {
        if (binder == null) return false;
        return binder.getAccessType() >= 200 && !isMeetSendBlocked(binder);
    }

    /**
     * Scans the active users of the binder's board; unlike the board version it tolerates a null
     * list, which gives false.
     */
    public static boolean hasOwnerMemberInGroup(UserBinder binder) {
        if (binder.isMeetingType()) {
            List<BoardUserGroup> members = binder.getBoardBinder().getActiveUsers();
            if (members != null) {
                for (BoardUserGroup user : members) {
                    if (user.isGuest()) return true;
                }
            }
        }
        return false;
    }

    /**
     * An ended recurring meet can be restarted only if it is the last ended meet in the list
     * and no meet in the list is started or scheduled on the same day.
     */
    public static boolean isEligibleForRestart(UserBinder meetItem, List<UserBinder> meetList) {
        // A meet without a scheduled start (value 0) has no schedule to return to, so it is never
        // restartable.
        if (isUnscheduled(meetItem)) {
            return false;
        }
        if (!meetItem.isMeetEnded()) {
            return false;
        }
        // Only the host of the session may restart it.
        if (!meetItem.getSession().isMyself2()) {
            return false;
        }
        // Once the scheduled end has passed, restart is refused. Example: scheduled end 10:00 and
        // now 10:05 gives false.
        if (meetItem.getScheduledEndTime() <= System.currentTimeMillis()) {
            return false;
        }
        Log.d(TAG, "isMeetCanRestart topic = {}", meetItem.getMeetTopic());
        // Set to true when the meet was actually started on the same calendar day as its scheduled
        // start; the later recurring checks depend on it.
        boolean isHostedMeetToday = false;
        if (!DateTextFormatter.isSameDay(meetItem.getMeetStartTime(), meetItem.getScheduledStartTime())) {
            Log.d(TAG, "isMeetCanRestart meetStartTime = {}, scheduledStartTime = {}",
                    DateTextFormatter.formatSmartDate(meetItem.getMeetStartTime()),
                    DateTextFormatter.formatSmartDate(meetItem.getScheduledStartTime()));
            // Builds a calendar with the scheduled end's time of day but the date of the actual
            // start. Example: a meet scheduled 09:00–10:00 on an earlier day but started on day D
            // yields day D at 10:00.
            Calendar meetStartCal = Calendar.getInstance();
            meetStartCal.setTimeInMillis(meetItem.getMeetStartTime());
            Calendar meetScheduledEndCal = Calendar.getInstance();
            meetScheduledEndCal.setTimeInMillis(meetItem.getScheduledEndTime());
            // set(year, month, day) replaces only the date fields, so hour, minute, second and
            // millisecond keep the scheduled end's values.
            meetScheduledEndCal.set(meetStartCal.get(Calendar.YEAR), meetStartCal.get(Calendar.MONTH), meetStartCal.get(Calendar.DAY_OF_MONTH));
            // For a recurring meet started on another day, restart ends once today's copy of the
            // scheduled end time has passed.
            if (meetItem.isRecurringMeet() && meetScheduledEndCal.getTimeInMillis() <= System.currentTimeMillis()) {
                Log.d(TAG, "isMeetCanRestart meet's schedule date is not today and meet is past the today's schedule end time");
                return false;
            }
        } else {
            isHostedMeetToday = true;
        }
        // recurringEndedList gathers every ended meet in the list; recurringHostList gathers every
        // entry scheduled on the day the meet was actually started.
        List<UserBinder> recurringEndedList = new ArrayList<>();
        List<UserBinder> recurringHostList = new ArrayList<>();
        // Null entries are skipped. The loop stops with false as soon as any meet in the list is
        // running, or as soon as a not-yet-ended one is scheduled on the start day of meetItem.
        for (UserBinder temp : meetList) {
            if (temp == null) {
                continue;
            }
            if (DateTextFormatter.isSameDay(meetItem.getMeetStartTime(), temp.getScheduledStartTime())) {
                recurringHostList.add(temp);
            }
            if (temp.isMeetStarted()) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is started ", temp.getMeetTopic());
                return false;
            } else if (temp.isMeetEnded()) {
                recurringEndedList.add(temp);
            } else {
                if (DateTextFormatter.isSameDay(meetItem.getMeetStartTime(), temp.getScheduledStartTime())) {
                    Log.d(TAG, "isMeetCanRestart meet ({}) is scheduled ", temp.getMeetTopic());
                    return false;
                }
            }
        }
        // Without any ended meet in the list there is nothing to compare against, so the answer is
        // false.
        if (recurringEndedList.isEmpty()) {
            return false;
        }

        // A recurring meet started on another day than scheduled still needs some entry in the
        // list scheduled for that day.
        if (meetItem.isRecurringMeet() && !isHostedMeetToday && recurringHostList.isEmpty()) {
            Log.d(TAG, "isMeetCanRestart no today's schedule time's meet ({})", meetItem.getMeetTopic());
            return false;
        }

        // A recurring meet hosted on its own day that ended before its scheduled start time is not
        // offered for restart.
        if (meetItem.isRecurringMeet() && meetItem.getMeetEndTime() < meetItem.getScheduledStartTime() && isHostedMeetToday) {
            Log.d(TAG, "isMeetCanRestart meet ({}) is ended before schedule start time", meetItem.getMeetTopic());
            return false;
        }

        // Sorts the ended meets by ascending start time from getMeetStartTime, so the last element
        // is the most recently started. Example: ended meets starting 08:00, 09:00 and 11:00 leave
        // only the 11:00 one restartable; equality uses UserBinder.equals.
        Collections.sort(recurringEndedList, (o1, o2) -> compareByStartTime(o1, o2));
        if (meetItem.equals(recurringEndedList.get(recurringEndedList.size() - 1))) {
            Log.d(TAG, "isMeetCanRestart meet ({}) is the last ended meet and show restart", meetItem.getMeetTopic());
            return true;
        }
        return false;
    }

    /**
     * Non-meeting boards give false. Members whose type is unknown block acceptance unless they
     * are anonymous; an empty member list gives true.
     */
    public static boolean allMembersAccepted(Board board) {
        if (!board.isMeetingType()) {
            return false;
        }

        for (BoardUserGroup user : board.getMembers()) {
            if (user.isUnknownType() && !user.isAnonymous()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches by user id only; a null or empty list or a null member gives false.
     */
    public static boolean containsMember(List<BoardUserGroup> members, User member) {
        if (members == null || members.size() <= 0 || member == null) {
            return false;
        }

        for (BoardUserGroup user : members) {
            if (user.getUserId().equals(member.getUserId())) {
                return true;
            }
        }
        return false;
    }

    //see if meet unscheduled
    public static boolean isUnscheduled(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        return binder.getScheduledStartTime() == 0;
    }

    /**
     * Opens the direct chat with the meet's peer, but only when the binder is not the default one,
     * no meet session is active, and the meet is a conversation the user joined as a guest or
     * owns. It stops quietly when no peer or no UserRelation for that peer exists.
     */
    public static void openConversationForMeet(UserBinder binder) {
        if (binder.isDefault() || MEPClientInternal.isMeetSessionActive()) {
            return;
        }

        if (!isSelfInvitedChatMeet(binder)) return;

        // getPrimaryPeerOfMeet returns the session user unless that is the current user, in which
        // case it returns the conversation's other member.
        User peer = getPrimaryPeerOfMeet(binder);
        if (peer == null) return;

        UserRelation relation = MepCoreManager.getInstance().getChatManager().getRelation(peer.getUserId());
        if (relation == null) return;

        ThreadUtils.createDirectChat(relation, true, false, null);
    }

    /**
     * Exception meets are never joinable; otherwise an RSVP status of 10 (read through
     * getRsvpStatusOrIgnored with the given flag) or a binder status of 0 is enough.
     */
    public static boolean isJoinableMeet(UserBinder binder, boolean indicator) {
        if (binder == null) return false;
        if (binder.isExceptionMeet()) return false;
        return binder.getRsvpStatusOrIgnored(indicator) == 10 || binder.getStatus() == 0;
    }

    /**
     * Asks the server for a binder resource and reports the "resource" string found under the
     * response's "properties". An empty binder id returns at once without calling the callback, so
     * callers must not wait for an answer in that case.
     */
    public static void downloadBinderResource(String binderId, String sequence, final ResultCallback2<String> callback) {
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "downloadBinderResource: invalid binder id");
            return;
        }

        JsonRequest req = new JsonRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        try {
            // The sequence is parsed as a decimal integer: "12" becomes 12, while "a1" or null
            // throws, is caught and logged, and the request is then sent without a sequence.
            req.putData("sequence", Integer.valueOf(sequence));
        } catch (Exception e) {
            Log.e(TAG, "sequence is non digital");
        }

        Log.d(TAG, "downloadBinderResource: req={}", req);
        TracerManager.getTracer().sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String msg) {
                Log.d(TAG, "downloadBinderResource: response={}", resp);
                if (resp.getStatus() == JsonResponse.Status.SUCCESS) {
                    // A success response without data or without "properties" invokes no callback
                    // at all; only the failure branch reports an error.
                    if (resp.getData() != null && resp.getData().getJsonObject("properties") != null) {
                        if (callback != null) {
                            callback.onResult(resp.getData().getJsonObject("properties").getString("resource"));
                        }
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Requires a scheduled end time above 0 and a meet that has not expired; an unscheduled meet
     * therefore never counts as active here.
     */
    public static boolean isScheduledMeetActive(UserBinder binder) {
        return binder.getScheduledEndTime() > 0 && !isMeetExpired(binder);
    }

    /**
     * Looks for the board member among the contacts with a three-step key cascade per entry. When
     * both emails are present only the emails are compared, even if they differ and the user ids
     * would match; when either email is missing the user ids decide; when either user id is
     * missing the unique ids decide; entries with none of these comparable are skipped. For an
     * org-type member the membership's group id replaces its user id.
     */
    public static boolean isMemberInList(List<ContactInfo<?>> members, BoardUserGroup member) {
        if (member == null) {
            return false;
        }
        int size = members.size();
        String otherEmail = member.getEmail();
        String otherUserId = member.getUserId();
        if (member.isOrgType()) {
            otherUserId = member.getMembership().getGroupId();
        }
        String otherUniqueId = member.getId();

        // If the email is empty, then try to check the userid. Return true if they are same.
        // Return false if below two conditions are met:
        //   1. Find a empty email/userid in the list.
        //   2. There is no matched email/userid in the list.
        for (int i = 0; i < size; ++i) {
            ContactInfo<?> info = members.get(i);
            if (info == null) {
                continue;
            }
            String email = info.getEmail();
            String userId = info.getUserId2();
            String uniqueId = null;
            // Only contacts whose wrapped item is an EntityBase supply a unique id; for others
            // that final step of the cascade is always skipped.
            if (info.getItem() instanceof EntityBase) {
                uniqueId = ((EntityBase) info.getItem()).getId();
            }

            if (TextUtils.isEmpty(otherEmail) || TextUtils.isEmpty(email)) {
                if (TextUtils.isEmpty(otherUserId) || TextUtils.isEmpty(userId)) {
                    if (TextUtils.isEmpty(otherUniqueId) || TextUtils.isEmpty(uniqueId)) {
                        continue;
                    } else {
                        if (TextUtils.equals(otherUniqueId, uniqueId)) {
                            return true;
                        }
                    }

                } else {
                    if (TextUtils.equals(otherUserId, userId)) {
                        return true;
                    }
                }

            } else {
                if (TextUtils.equals(otherEmail, email)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All four conditions must hold: meetings enabled on the board manager (true when it is
     * absent), the org using one of the four listed meet services, the isFenvaRiaEnabled flag, and
     * a profile whose type is unknown.
     */
    public static boolean isMeetingFeatureReady() {
        final boolean isBoardMeetingEnabled = MepCoreManager.getInstance().getBoardManager() != null ?
                MepCoreManager.getInstance().getBoardManager().isMeetingEnabled() : true;

        GroupObject groupObject = MepCoreManager.getInstance().getUserManager().getGroupObject();
        boolean isMeetServiceReady = groupObject.isDefaultService() || groupObject.isZoomService()
                || groupObject.isOfflineService() || groupObject.isMsTeamService();
        boolean isFenvaRiaEnabled = groupObject.isFenvaRiaEnabled();
        return isBoardMeetingEnabled && isMeetServiceReady && isFenvaRiaEnabled &&
                MyProfileInteractorImpl.getInstance().getPermissions().isUnknownType();
    }

    /**
     * The reverse lookup of isMemberInList: one contact against board members, with the same
     * email, then user id, then unique id cascade. The contact's unique id comes from its item
     * only when that item is an EntityBase, and org-type members again contribute their group id
     * as the user id.
     */
    public static boolean containsContact(List<BoardUserGroup> members, ContactInfo<?> contact) {
        if (contact == null) {
            return false;
        }
        int size = members.size();
        String otherEmail = contact.getEmail();
        String otherUserId = contact.getUserId2();
        String otherUniqueId = null;
        if (contact.getItem() instanceof EntityBase) {
            otherUniqueId = ((EntityBase) contact.getItem()).getId();
        }

        // If the email is empty, then try to check the userid. Return true if they are same.
        // Return false if below two conditions are met:
        //   1. Find a empty email/userid in the list.
        //   2. There is no matched email/userid in the list.
        for (int i = 0; i < size; ++i) {
            BoardUserGroup user = members.get(i);
            if (user == null) {
                continue;
            }
            String email = user.getEmail();
            String userId = user.getUserId();
            if (user.isOrgType()) {
                userId = user.getMembership().getGroupId();
            }
            String uniqueId = user.getId();

            if (TextUtils.isEmpty(otherEmail) || TextUtils.isEmpty(email)) {
                if (TextUtils.isEmpty(otherUserId) || TextUtils.isEmpty(userId)) {
                    if (TextUtils.isEmpty(otherUniqueId) || TextUtils.isEmpty(uniqueId)) {
                        continue;
                    } else {
                        if (TextUtils.equals(otherUniqueId, uniqueId)) {
                            return true;
                        }
                    }
                } else {
                    if (TextUtils.equals(otherUserId, userId)) {
                        return true;
                    }
                }
            } else {
                if (TextUtils.equals(otherEmail, email)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Only conversations qualify, for guests or for the owner
    public static boolean isSelfInvitedChatMeet(UserBinder binder) {
        if (!binder.isConversation()) {
            return false;
        }
        // For a conversation, guests qualify whether or not they own it; everyone else must be the
        // owner.
        return MyProfileInteractorImpl.getInstance().getPermissions().isGuest() || binder.isOwner();
    }

    /**
     * The peer is whatever ConversationManager.findPrimaryUser reports for the board.
     */
    public static BoardUserGroup getPeerMember(Board board) {
        return ConversationManager.findPrimaryUser(board);
    }

    public static boolean isSocialSyncedChannel(Board board) {
        return ConversationManager.isGroupBoard(board);
    }

    /**
     * Same lookup as getPeerMember, run on the board behind the meet.
     */
    public static BoardUserGroup getPeerOfMeet(UserBinder binder) {
        return ConversationManager.findPrimaryUser(binder.getBoardBinder());
    }

    public static boolean isSocialSyncedMeet(UserBinder binder) {
        return ConversationManager.isTeamBoard(binder);
    }

    /**
     * Returns the owner, unless the owner is the current user, in which case the conversation's
     * primary user from getPeerMember is returned instead.
     */
    public static BoardUserGroup getPrimaryPeer(Board board) {
        BoardUserGroup primaryMember = board.getOwner();
        if (primaryMember.isMyself2()) {
            return getPeerMember(board);
        }
        return primaryMember;
    }


    /**
     * An ended meet is always expired. Otherwise it stays alive while running or until eight hours
     * after its scheduled end. Example: scheduled end 10:00 gives not expired at 17:59 and expired
     * at 18:01. An unscheduled meet that has not started has a scheduled end of 0, so it counts as
     * expired.
     */
    public static boolean isMeetExpired(UserBinder binder) {
        if(binder.isMeetEnded()){
            return true;
        }
        long delayMs=EIGHT_HOURS_MILLIS;
        return !(binder.isMeetStarted() || binder.getScheduledEndTime() + delayMs >= System.currentTimeMillis());
    }

    /**
     * Same rule as getPrimaryPeer, with the session user in the place of the owner.
     */
    public static BoardUserGroup getPrimaryPeerOfMeet(UserBinder binder) {
        BoardUserGroup primaryMember = binder.getSession();
        if (primaryMember.isMyself2()) {
            return getPeerOfMeet(binder);
        }
        return primaryMember;
    }

    /**
     * A social channel counts as external when getChannelStatus returns 20 or 10; status 0 or -1
     * does not.
     */
    public static boolean isExternalChannel(Board board) {
        if (board == null) return false;
        return isSocialChannel(board) &&
                (getChannelStatus(board) == 20 ||
                        getChannelStatus(board) == 10);
    }

    /**
     * Finds the other person of a relation chat. A profile of unknown type asks
     * ConversationManager for the single peer. For anyone else, a local board takes the member
     * created latest before the board itself, and the owner is the fallback. The UserRelation
     * record for that user id is preferred when one exists, and null is returned only when no peer
     * was found.
     */
    public static User getRelationPeer(Board board) {
        BoardUserGroup peerUser;
        if (MyProfileInteractorImpl.getInstance().getPermissions().isUnknownType()) {
            peerUser = ConversationManager.getSinglePeer(board);
        } else {
            if (board.isLocal()) {
                long boardCreationTime = board.getCreatedTime();
                peerUser = findLatestPeerBefore(boardCreationTime, board.getUserBoardsWithId());
            } else {
                peerUser = null;
            }
            if (peerUser == null) {
                peerUser = board.getOwner();
            }
        }

        if (peerUser == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", board.getObjectId());
            return null;
        }

        UserRelation relation = MepCoreManager.getInstance().getChatManager().getRelation(peerUser.getUserId());
        if (relation != null) {
            return relation;
        }
        return peerUser;
    }

    public static boolean isExternalMeet(UserBinder binder) {
        if (binder == null) return false;
        return isSocialMeet(binder) &&
                (getMeetStatus(binder) == 20 ||
                        getMeetStatus(binder) == 10);
    }

    /**
     * Same search as getRelationPeer for a meet. The binder's feed sequence serves as the cutoff
     * against members' getCreatedTime2, the session user is the fallback, and null comes back only
     * when no peer exists.
     */
    public static User getMeetPeer(UserBinder binder) {
        BoardUserGroup peerUser;
        if (MyProfileInteractorImpl.getInstance().getPermissions().isUnknownType()) {
            peerUser = ConversationManager.getPeerForBinder(binder);
        } else {
            if (binder.isLocal()) {
                long boardCreationTime = binder.getFeedSequence();
                peerUser = findLatestPeerBefore(boardCreationTime, binder.getBoardBinder().getUserBoardsWithId());
            } else {
                peerUser = null;
            }
            if (peerUser == null) {
                peerUser = binder.getSession();
            }
        }

        if (peerUser == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", binder.getObjectId());
            return null;
        }

        UserRelation relation = MepCoreManager.getInstance().getChatManager().getRelation(peerUser.getUserId());
        if (relation != null) {
            return relation;
        }
        return peerUser;
    }

    /**
     * A plain chat is a board that is none of the nine special kinds tested here.
     */
    public static boolean isPlainChat(Board board) {
        return !board.isAcd() && !board.isConversation()
                && !board.isMeetingType() && !board.isRelation()
                && !board.isSr() && !board.isSubscription()
                && !board.isTransaction() && !board.isAnonymousBoard()
                && !board.isBoardType();
    }

    /**
     * Groups digits by length only; no characters are stripped first. "12345678" becomes "123 456
     * 78", "123456789" becomes "123 456 789" and "1234567890" becomes "123 4567 890". Any other
     * length is returned unchanged, and null or empty gives "".
     */
    public static String formatPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        if (phoneNumber.length() == 8) {
            return String.format("%s %s %s", phoneNumber.substring(0, 3),
                    phoneNumber.substring(3, 6),
                    phoneNumber.substring(6));
        } else if (phoneNumber.length() == 9) {
            return String.format("%s %s %s", phoneNumber.substring(0, 3),
                    phoneNumber.substring(3, 6),
                    phoneNumber.substring(6));
        } else if (phoneNumber.length() == 10) {
            return String.format("%s %s %s", phoneNumber.substring(0, 3),
                    phoneNumber.substring(3, 7),
                    phoneNumber.substring(7));
        } else {
            return phoneNumber;
        }
    }

    /**
     * Equal when they are the same object, or when both getId() and getObjectId() match; either
     * null gives false.
     */
    public static boolean isSameMeet(UserBinder binder, UserBinder binder2) {
        if (binder2 == null || binder == null) return false;
        if (binder == binder2) return true;
        return binder.getId().equals(binder2.getId())
                && binder.getObjectId().equals(binder2.getObjectId());
    }

    /**
     * Requests a view token for the board; the answer arrives on the tracer's callback and is
     * handed to onViewTokenResponse, which reads "view_token" from the data.
     */
    public static void requestViewToken(String boardID, final ResultCallback2<String> callback) {
        JsonRequest req = new JsonRequest("CREATE_BOARD_VIEW_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardID);
        Log.i(TAG, "generateViewToken: req={}", req);
        TracerManager.getTracer().sendRequest(req,
                (resp, msg) -> onViewTokenResponse(callback, resp, msg));
    }

    /**
     * Compares board ids only. Two different objects with empty board ids are never equal, even
     * though their ids look the same.
     */
    public static boolean isSameMeetByUniqueId(UserBinder binder, UserBinder binder2) {
        if (binder2 == null || binder == null) return false;
        if (binder == binder2) return true;
        if (TextUtils.isEmpty(binder.getBoardId()) || TextUtils.isEmpty(binder2.getBoardId()))
            return false;
        return binder.getBoardId().equals(binder2.getBoardId());
    }

    /**
     * Returns -1, 0, 10 or 20. For a social channel: -1 without a relation or without a client
     * member, 20 when the client member is disabled, 0 when its user type is 0, else 10. For other
     * boards the relation status is mapped: 200 gives 0, 100 gives 10, and anything else, or no
     * relation, is logged and gives -1.
     */
    public static int getChannelStatus(Board board) {
        if (isSocialChannel(board)) {
            if (MepCoreManager.getInstance().getContactManager().getRelationForBoard(board) == null) {
                return -1;
            }
            BoardUserGroup owner = RelationManager.getClientMember(board);
            if (owner == null) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", board.getObjectId());
                return -1;
            }
            if (owner.isDisabled()) {
                return 20;
            }
            if (owner.getUserType() == 0) {
                return 0;
            } else {
                return 10;
            }
        } else {
            UserRelation relation = MepCoreManager.getInstance().getContactManager().getRelationForBoard(board);
            if (relation != null) {
                int status = relation.getRelationStatus();
                if (status == 200) {
                    return 0;
                } else if (status == 100) {
                    return 10;
                }
            }
            Log.w(TAG, "Get channel[id={}] status failed, relation={}", board.getObjectId(), relation);
            return -1;
        }
    }

    /**
     * Any non-zero social type marks the board as social; the specific values 10, 20 and 30 only
     * matter for the display-name suffixes.
     */
    public static boolean isSocialChannel(Board board) {
        return board.getSocialType() != 0;
    }

    /**
     * Meet version of getChannelStatus with the same return values and mappings, using the
     * binder's relation and client member.
     */
    public static int getMeetStatus(UserBinder binder) {
        if (isSocialMeet(binder)) {
            if (MepCoreManager.getInstance().getContactManager().getRelationForBinder(binder) == null) {
                return -1;
            }
            BoardUserGroup owner = RelationManager.getBinderClientMember(binder);
            if (owner == null) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", binder.getBoardId());
                return -1;
            }
            if (owner.isDisabled()) {
                return 20;
            }
            if (owner.getUserType() == 0) {
                return 0;
            } else {
                return 10;
            }
        } else {
            UserRelation relation = MepCoreManager.getInstance().getContactManager().getRelationForBinder(binder);
            if (relation != null) {
                int status = relation.getRelationStatus();
                if (status == 200) {
                    return 0;
                } else if (status == 100) {
                    return 10;
                }
            }
            Log.w(TAG, "Get channel[id={}] status failed, relation={}", binder.getBoardId(), relation);
            return -1;
        }
    }

    public static boolean isSocialMeet(UserBinder binder) {
        return binder.getSocialType() != 0;
    }

    /**
     * Reports when the client member was invited, but only for boards where the user is in the
     * relation or the channel is active; otherwise, or when no client member exists, it returns 0.
     */
    public static long getChannelLastActivity(Board board) {
        if (RelationManager.isSelfInRelation(board) ||
                isChannelActive(board)) {
            BoardUserGroup owner = RelationManager.getClientMember(board);
            if (owner != null) {
                return owner.getInvitedTime();
            }
        }
        return 0;
    }

    /**
     * Takes a fresh Board for the member's object id and checks each of the member's team ids. Ids
     * that do not resolve, that are not org-type, or whose membership is null or of group type 30
     * are skipped; any other org team gives false at once. A user that is not a BoardUserGroup, or
     * one with no teams, gives false; if every team was skipped the result is true.
     */
    public static boolean isAllInvitesResolved(User user) {
        if (!(user instanceof BoardUserGroup)) {
            return false;
        }

        BoardUserGroup boardUser = (BoardUserGroup) user;
        Board board = new Board(boardUser.getObjectId());
        List<String> teamIds = boardUser.getTeams();
        if (teamIds == null || teamIds.isEmpty()) return false;

        for (String teamId : teamIds) {
            BoardUserGroup team = board.getBoardUser(teamId);
            if (team == null || !team.isOrgType()) {
                continue;
            }
            UserTeam userTeam = team.getMembership();
            if (userTeam == null || userTeam.getGroupType() == 30) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Meet version of getChannelLastActivity, checked only through RelationManager.isSelfInBoard.
     */
    public static long getMeetLastActivity(UserBinder binder) {
        if (RelationManager.isSelfInBoard(binder)) {
            BoardUserGroup owner = RelationManager.getBinderClientMember(binder);
            if (owner != null) {
                return owner.getInvitedTime();
            }
        }
        return 0;
    }

    /**
     * Ascending order by the start time from getMeetStartTime; isEligibleForRestart relies on this
     * so the latest start ends up last.
     */
    private static int compareByStartTime(UserBinder t1, UserBinder t2) {
        return Long.compare(getSortStartTime(t1), getSortStartTime(t2));
    }

    /**
     * With no callback the response is dropped. On success the token is read straight from the
     * response data.
     */
    private static void onViewTokenResponse(final ResultCallback2<String> callback,
                                            JsonResponse resp, String msg) {
        if (callback == null) {
            return;
        }

        if (resp.getStatus() == JsonResponse.Status.SUCCESS) {
            callback.onResult(resp.getData().getString("view_token"));
        } else {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Combines the board manager's default end time with the feed's, where -1 means no limit.
     * Default 5000 with feed 3000 gives 3000, default 5000 with feed -1 gives 5000, default -1
     * with feed 3000 gives 3000, and -1 with -1 stays -1. A null feed returns the default.
     */
    public static long getEarliestEndTime(ChatFeed feed) {
        long endTime = MepCoreManager.getInstance().getBoardManager().getDefaultEndTime();
        if (feed != null) {
            long ts = feed.getEndTime();
            if (endTime == -1) {
                endTime = ts;
            } else if (ts != -1) {
                endTime = Math.min(endTime, ts);
            }
        }
        return endTime;
    }

    /**
     * Success is reported as onResult(null); failure passes the detail code and description on. A
     * null callback makes both branches silent.
     */
    private static void onUseCountResponse(final ResultCallback2<Void> callback,
                                           JsonResponse resp, String msg) {
        Log.d(TAG, "increaseUseCount: response={}", resp);
        if (resp.getStatus() == JsonResponse.Status.SUCCESS) {
            if (callback != null) {
                callback.onResult(null);
            }
        } else if (callback != null){
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Builds a chat title from member names. A one-member list yields a name only when that member
     * is the current user. Longer lists are sorted in place with MEMBER_ORDER, nulls and customer
     * users are skipped, and up to three names are joined with ", ". Example: me, A, B, C, D gives
     * "A, B, C". An empty result falls back to the localized Group_Chat text.
     */
    private static String buildMemberNames(List<BoardUserGroup> members) {
        int maxMembers = 3;
        String memberNames = "";
        if (members.size() == 1) {
            BoardUserGroup member = members.get(0);
            if (member != null && member.isMyself2()) {
                memberNames = UserNames.getTeamOrUserName(member);
            }
        } else {
            Collections.sort(members, MEMBER_ORDER);

            int validMembers = 0;
            for (BoardUserGroup member : members) {
                // Filter out customers
                if (member == null || member.isCustomerUser()) {
                    continue;
                }

                String memberName = UserNames.getTeamOrUserName(member);
                // The current user, unless listed as an org, adds no name and does not count
                // toward the limit of three.
                if (!member.isOrgType() && member.isMyself2()) {
                    // do nothing
                } else if (TextUtils.isEmpty(memberNames)) {
                    memberNames = String.format("%s", memberName);
                    validMembers++;
                } else {
                    memberNames = String.format("%s, %s", memberNames, memberName);
                    validMembers++;
                }

                // Stops right after the third name is added, so later members are never read.
                if (validMembers >= maxMembers) {
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(memberNames)) {
            memberNames = ApplicationDelegate.getString2(R.string.Group_Chat);
        }
        return memberNames;
    }

    /**
     * Returns the richest record for the user: the profile object for the current user, then the
     * chat manager's UserRelation, then an entity it finds by user id, and finally the input
     * itself.
     */
    private static User resolveContactOrSelf(User user) {
        if (user.isMyself2()) {
            return MyProfileInteractorImpl.getInstance().getPermissions();
        }

        UserDirectory chatManager = MepCoreManager.getInstance().getChatManager();
        UserRelation relation = chatManager.getRelation(user.getUserId());
        if (relation != null) {
            return relation;
        }

        SimpleEntity result = chatManager.findEntity(user.getUserId());
        if (result != null) {
            return result;
        }

        return user;
    }

    /**
     * The end time used for sorting. A live unscheduled meet gets its start plus 3,600,000 ms (one
     * hour), and a live scheduled one its scheduled end. An expired one gets its actual end,
     * falling back to the scheduled end. If the result is still 0, start plus one hour is used.
     * Example: expired with both ends at 0 and start S gives S + 3,600,000.
     */
    public static long getSortTime(UserBinder binder) {
        long sortTime = 0;
        if (isMeetNotExpired(binder)) {
            if (isUnscheduled(binder)) {
                sortTime = binder.getMeetStartTime() + 60 * 60 * 1000;
            } else {
                sortTime = binder.getScheduledEndTime();
            }
        } else {
            sortTime = binder.getMeetEndTime();
            if (sortTime == 0) {
                sortTime = binder.getScheduledEndTime();
            }
        }

        if (sortTime == 0) {
            sortTime = binder.getMeetStartTime() + 60 * 60 * 1000;
        }

        return sortTime;
    }

    /**
     * A null board, or one without a self entry, counts as not restricted; otherwise inherited
     * access or a pending or locked state restricts.
     */
    public static boolean isNotRestricted(Board board) {
        boolean isProbation = false;
        boolean isPending = false;
        if (board != null) {
            BoardUserGroup boardUser = board.getSelfBoardUser();
            if (boardUser != null) {
                isProbation = boardUser.isInheritedAccess();
                isPending = boardUser.isPendingOrLocked();
            }
        }
        return !isProbation && !isPending;
    }

    /**
     * Accepts the binder only when its status is 10. The callback receives onResult(null) on
     * success, on failure (after a warning is logged) and when nothing was needed, so callers
     * always continue; the callback must therefore be non-null.
     */
    public static void acceptBinderIfNeeded(UserBinder binder, final ResultCallback2<Void> callback) {
        if (binder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().getNotificationInteractor().acceptBinder(binder, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.i(TAG, "acceptBinder: success");
                    callback.onResult(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, message);
                    callback.onResult(null);
                }
            });
        } else {
            callback.onResult(null);
        }
    }

    /**
     * A live meet reports its actual start when unscheduled, otherwise its scheduled start; an
     * expired one reports its actual start, falling back to the scheduled start when that is 0.
     */
    public static long getMeetStartTime(UserBinder binder) {
        if (isMeetNotExpired(binder)) {
            if (isUnscheduled(binder)) {
                return binder.getMeetStartTime();
            } else {
                return binder.getScheduledStartTime();
            }
        }

        long startTime = binder.getMeetStartTime();
        if (startTime == 0) {
            startTime = binder.getScheduledStartTime();
        }

        return startTime;
    }

    /**
     * A meet is plain when sending is not blocked and it is not an external social meet.
     */
    public static boolean isPlainMeet(UserBinder binder) {
        if (binder == null) return false;
        return !isMeetSendBlocked(binder) &&
                !isExternalMeet(binder);
    }

    /**
     * Keeps the board name unless it is empty, or the board is a conversation whose name is
     * "Conversation", "Chat" or "New Chat" (any case) or that has at most two members; then names
     * come from buildMemberNames. Because && binds tighter than ||, an empty name is replaced for
     * every board type.
     */
    public static String getConversationTitle(Feed2 feed) {

        if (feed == null) return "";

        String boardName = feed.getBoardName();
        boolean hasNewChatName = "Conversation".equalsIgnoreCase(boardName) ||
                "Chat".equalsIgnoreCase(boardName) || "New Chat".equalsIgnoreCase(boardName);

        Board board = feed.getUserboardAccess();
        if (TextUtils.isEmpty(boardName) || board.isConversation() &&
                (hasNewChatName || board.getMembersCount() <= 2)) {
            boardName = buildMemberNames(board.getMembers());
        }
        return boardName;
    }

    /**
     * Needs status 10 with RSVP status 0. A recurring meet then qualifies regardless of time,
     * while a single one must not have expired.
     */
    public static boolean isPendingAutoJoinMeet(UserBinder item) {
        if (item != null &&
                item.getStatus() == 10 &&
                item.getRsvpStatus() == 0) {
            if (item.isRecurringMeet()) {
                return true;
            } else {
                return isMeetNotExpired(item);
            }
        }
        return false;
    }

    /**
     * Chooses a chat title in order: folder name; the cached binder name for ACD boards; for
     * meeting-type boards the localized inbox text, the inbox bot's name or the org name; a group
     * title for relation boards the user belongs to or for social-synced boards; else the board's
     * own name with member-name fallbacks. A localized label for social types 10, 30 or 20 is then
     * appended in parentheses.
     */
    public static String getChannelDisplayName(Board board) {
        final Context context = ApplicationDelegate.getContext();
        if (board == null) return "";

        if (board.isFolderTypeAlt()) {
            return board.getName();
        }

        // An ACD board whose binder is not in the cache falls through to the generic name rules
        // below.
        if (board.isAcd()) {
            BinderEntity binderEntry = BinderCache.getBinder(board.getBinderId());
            if (binderEntry != null) {
                return binderEntry.getName();
            }
        }

        String boardName = "";
        if (board.isMeetingType()) {
            if (board.isDefault()) {
                return context.getString(R.string.Your_Inbox);
            }

            User me = MyProfileInteractorImpl.getInstance().fetchInboxBot();
            if (me != null) {
                boardName = me.getName();
            }

            // With no bot name the org's display name is returned; both paths return the name
            // straight away, so no social suffix is added to a meeting-type title.
            if (TextUtils.isEmpty(boardName)) {
                boardName = MepCoreManager.getInstance().getUserManager().getGroupObject().getDisplayName();
                return boardName;
            }
            return boardName;
        }

        if (RelationManager.isSelfInRelation(board)) {
            User primaryPeer;
            if (board.isDefault()) {
                primaryPeer = getPrimaryPeer(board);
            } else {
                primaryPeer = getRelationPeer(board) ;
            }
            // Falls back to the owner, so buildGroupTitle always starts from some user.
            if (primaryPeer == null) primaryPeer = board.getOwner();
            boardName = buildGroupTitle(primaryPeer, board.getMembers());
        } else if (isSocialSyncedChannel(board)) {
            User primaryPeer = getPrimaryPeer(board);
            if (primaryPeer == null) primaryPeer = MyProfileInteractorImpl.getInstance().getPermissions();
            boardName = buildGroupTitle(primaryPeer, board.getMembers());
        } else {
            // Conversations and relations ignore their stored name here, which leaves it empty and
            // sends them to buildMemberNames below.
            if (!board.isConversation() && !board.isRelation()) {
                boardName = board.getName();
            }

            if (board.isAnonymousBoard() && TextUtils.isEmpty(boardName)) {
                // Anonymous boards without a name get a placeholder; that placeholder is not one
                // of the three default names, so it is kept unless the board is also a
                // conversation.
                boardName = "{...}";
            }

            boolean hasNewChatName = "Conversation".equalsIgnoreCase(boardName) ||
                    "Chat".equalsIgnoreCase(boardName) || "New Chat".equalsIgnoreCase(boardName);

            if (TextUtils.isEmpty(boardName) || board.isConversation() &&
                    (hasNewChatName || board.getMembersCount() <= 2)) {
                boardName = buildMemberNames(board.getMembers());
            }
        }

        if (board.getSocialType() == 10) {
            boardName = boardName + " (" + context.getString(R.string.social_wechat) + ")";
        } else if (board.getSocialType() == 30) {
            boardName = boardName + " (" + context.getString(R.string.social_whatsapp) + ")";
        } else if(board.getSocialType() == 20) {
            boardName = boardName + " (" + context.getString(R.string.social_line) + ")";
        }

        return boardName;
    }

    /**
     * Exception meets and meets with a scheduled start of 0 or below are excluded. Then either
     * status 10 with RSVP 0, or RSVP 30 (both read through getRsvpStatusOrIgnored(true)),
     * qualifies, provided the meet has not expired.
     */
    public static boolean isRestartableMeet(UserBinder item) {
        if (item == null || item.isExceptionMeet()) return false;
        long scheduledStartTime = item.getScheduledStartTime();
        if (scheduledStartTime <= 0) return false;

        int rsvp = item.getRsvpStatusOrIgnored(true);
        if (item.getStatus() == 10 && rsvp == 0 ||
                rsvp == 30) {
            return isMeetNotExpired(item);
        }

        return false;
    }

    /**
     * Meet version of getChannelDisplayName. The inbox uses its own display name, plain-meet types
     * use the cached binder found by routing channel, and a meeting-type binder resolves to the
     * inbox text, bot name or org name. Group titles are built from the session user and the
     * board's members. Unlike the board version, member names are only used when the board binder
     * exists, and the social suffix is read from the binder.
     */
    public static String getMeetDisplayName(UserBinder binder) {
        final Context context = ApplicationDelegate.getContext();
        if (binder == null) return "";

        if (binder.isInbox()) {
            return binder.getDisplayName();
        } else if (binder.isPlainMeetType()) {
            BinderEntity binderEntry = BinderCache.getBinder(binder.getRoutingChannel());
            if (binderEntry != null) {
                return binderEntry.getName();
            }
        }

        String boardName = "";
        if (binder.isMeetingType()) {
            if (binder.isDefault()) {
                return context.getString(R.string.Your_Inbox);
            }

            User me = MyProfileInteractorImpl.getInstance().fetchInboxBot();
            if (me != null) {
                boardName = me.getName();
            }
            if (TextUtils.isEmpty(boardName)) {
                boardName = MepCoreManager.getInstance().getUserManager().getGroupObject().getDisplayName();
            }
            return boardName;
        } else if (RelationManager.isSelfInBoard(binder)) {
            User primaryPeer;
            if (binder.isDefault()) {
                primaryPeer = getPrimaryPeerOfMeet(binder);
            } else  {
                primaryPeer = getMeetPeer(binder);
            }
            if (primaryPeer == null) primaryPeer = binder.getSession();
            boardName = buildGroupTitle(primaryPeer, binder.getBoardBinder().getMembers());
        } else if (isSocialSyncedMeet(binder)) {
            User primaryPeer = getPrimaryPeerOfMeet(binder);
            if (primaryPeer == null) primaryPeer = MyProfileInteractorImpl.getInstance().getPermissions();
            boardName = buildGroupTitle(primaryPeer, binder.getBoardBinder().getMembers());
        } else {
            if (!binder.isConversation() && !binder.isRelation()) {
                boardName = binder.getDisplayName();
            }

            if (binder.isAnonymousUser() && TextUtils.isEmpty(boardName)) {
                boardName = "{...}";
            }

            boolean hasNewChatName = "Conversation".equalsIgnoreCase(boardName) ||
                    "Chat".equalsIgnoreCase(boardName) || "New Chat".equalsIgnoreCase(boardName);

            // The group condition is wrapped in parentheses so the board-binder null check applies
            // to every reason for falling back to member names.
            if ((TextUtils.isEmpty(boardName) || binder.isConversation() &&
                    (hasNewChatName || binder.getTotalMembers() <= 2)) &&
                    binder.getBoardBinder() != null) {
                boardName = buildMemberNames(binder.getBoardBinder().getMembers());
            }
        }

        final int socialType = binder.getSocialType();
        if (socialType == 10) {
            boardName = boardName + " (" + context.getString(R.string.social_wechat) + ")";
        } else if (socialType == 30) {
            boardName = boardName + " (" + context.getString(R.string.social_whatsapp) + ")";
        } else if(socialType == 20) {
            boardName = boardName + " (" + context.getString(R.string.social_line) + ")";
        }

        return boardName;
    }

    /**
     * The shared core of several meet checks: a non-null meet that has not started, is not an
     * exception meet and has not expired.
     */
    private static boolean isMeetOrOwnedFlag(UserBinder binder) {
        return (binder != null &&
                !binder.isMeetStarted() &&
                !binder.isExceptionMeet() &&
                isMeetNotExpired(binder));
    }

    /**
     * Returns 0 when time limits are off; otherwise it merges the default end time with the feed's
     * finish time under the same -1 rules as getEarliestEndTime.
     */
    public static long getEarliestFinishTime(ChatFeed feed) {
        if (!MeetFeatureConfig.isTimeLimitEnabled()) {
            return 0;
        }
        long endTime = MepCoreManager.getInstance().getBoardManager().getDefaultEndTime();
        if (feed != null) {
            long ts = feed.getFinishTime();
            if (endTime == -1) {
                endTime = ts;
            } else if (ts != -1) {
                endTime = Math.min(endTime, ts);
            }
        }
        return endTime;
    }

    /**
     * Same merge as getEarliestEndTime but with the feed's retention time, and with no check of
     * the time-limit flag.
     */
    public static long getEarliestRetentionTime(ChatFeed feed) {
        long endTime = MepCoreManager.getInstance().getBoardManager().getDefaultEndTime();
        if (feed != null) {
            long ts = feed.getRetentionTime();
            if (endTime == -1) {
                endTime = ts;
            } else if (ts != -1) {
                endTime = Math.min(endTime, ts);
            }
        }
        return endTime;
    }

    /**
     * Asks the client delegate for its custom listener stub, casting it to MEPClientDelegate, and
     * discards the answer; the method returns true for every board.
     */
    public static boolean canAddUserToChannel(Board board) {
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getCustomListenerStub();

        boolean result = true ;
        Log.d(TAG, "canAddUserInChat: result={}", result);
        return result;
    }

    /**
     * Picks the member with the latest getCreatedTime2 strictly before the cutoff; on ties the
     * first one wins. Example: cutoff 100 with members at 40, 90 and 100 picks 90, since 100 is
     * not below the cutoff. An empty list gives null.
     */
    private static BoardUserGroup findLatestPeerBefore(long boardCreationTime, List<BoardUserGroup> members) {
        BoardUserGroup latestPeer = null;
        for (BoardUserGroup m : members) {
            if (m.getCreatedTime2() < boardCreationTime) {
                if (latestPeer == null || latestPeer.getCreatedTime2() < m.getCreatedTime2()) {
                    latestPeer = m;
                }
            }
        }
        return latestPeer;
    }

    /**
     * Same behaviour as canAddUserToChannel: the stub is fetched and discarded, and the answer is
     * always true.
     */
    public static boolean canAddUserToMeet(UserBinder binder) {
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getCustomListenerStub();

        boolean result = true ;
        Log.d(TAG, "canAddUserInChat: result={}", result);
        return result;
    }

    /**
     * Builds a meet title. Relation or social boards use the owner's first name, "+" and the first
     * guest member's first name; if no guest exists the name ends with "+". Conversations pair
     * owner and peer, owner first when the peer is a guest or the owner is the current user,
     * otherwise peer first. Other non-meeting boards use their display name, and meeting-type
     * boards the user's own first name.
     */
    public static String getMeetTitle(Board board) {
        final Context context = ApplicationDelegate.getContext();
        User me = MyProfileInteractorImpl.getInstance().getPermissions();

        String title = null;
        if (board.isRelation() || isSocialChannel(board)) {
            String tempName = board.getOwner().getFirstName() + "+";
            for (BoardUserGroup boardUser : board.getMembers()) {
                if (boardUser.isGuest()) {
                    tempName += boardUser.getFirstName();
                    break;
                }
            }
            title = context.getString(R.string._Meet, tempName);
        } else if (board.isConversation()) {
            String tempName;
            User primaryUser = board.getOwner();
            User myPeer = getPeerMember(board);
            if (myPeer.isGuest()) {
                tempName = primaryUser.getFirstName() + "+" + myPeer.getFirstName();
            } else {
                if (primaryUser.isMyself2()) {
                    tempName = primaryUser.getFirstName() + "+" + myPeer.getFirstName();
                } else {
                    tempName = myPeer.getFirstName() + "+" + primaryUser.getFirstName();
                }
            }
            title = context.getString(R.string._Meet, tempName);
        } else if (!board.isMeetingType()) {
            String meetTopic = getChannelDisplayName(board);
            title = context.getString(R.string.x_Meet, meetTopic);
        } else {
            title = context.getString(R.string._Meet, me.getFirstName());
        }
        return title;
    }

    /**
     * Needs a profile of unknown type, AI enabled for the org, and a board that is not an
     * alternate folder.
     */
    public static boolean isVoiceEnabledInChannel(Board board) {
        return MyProfileInteractorImpl.getInstance().getPermissions().isUnknownType() &&
                MepCoreManager.getInstance().getUserManager().getGroupObject().isAiEnabled()
                && !board.isFolderTypeAlt();
    }

    /**
     * Meet version of getMeetTitle, using the session user as owner, the board binder's members
     * and getPeerOfMeet as the peer, with getMeetDisplayName for other non-meeting binders.
     */
    public static String getMeetTitleForMeet(UserBinder room) {
        final Context context = ApplicationDelegate.getContext();
        User me = MyProfileInteractorImpl.getInstance().getPermissions();

        String title = null;
        if (room.isRelation() || isSocialMeet(room)) {
            String tempName = room.getSession().getFirstName() + "+";
            for (BoardUserGroup boardUser : room.getBoardBinder().getMembers()) {
                if (boardUser.isGuest()) {
                    tempName += boardUser.getFirstName();
                    break;
                }
            }
            title = context.getString(R.string._Meet, tempName);
        } else if (room.isConversation()) {
            String tempName;
            User primaryUser = room.getSession();
            User myPeer = getPeerOfMeet(room);
            if (myPeer.isGuest()) {
                tempName = primaryUser.getFirstName() + "+" + myPeer.getFirstName();
            } else {
                if (primaryUser.isMyself2()) {
                    tempName = primaryUser.getFirstName() + "+" + myPeer.getFirstName();
                } else {
                    tempName = myPeer.getFirstName() + "+" + primaryUser.getFirstName();
                }
            }
            title = context.getString(R.string._Meet, tempName);
        } else if (!room.isMeetingType()) {
            String meetTopic = getMeetDisplayName(room);
            title = context.getString(R.string.x_Meet, meetTopic);
        } else {
            title = context.getString(R.string._Meet, me.getFirstName());
        }
        return title;
    }

    /**
     * True for a meet the user owns that has not started, is not an exception and has not expired;
     * this is the same test as isActiveMeetingNow and isMeetInvitationValid.
     */
    public static boolean isActiveMeetInProgress(UserBinder binder) {
        if (binder == null) return false;
        return binder.isOwner() && !binder.isMeetStarted() &&
                !binder.isExceptionMeet() &&
                isMeetNotExpired(binder);

    }

    /**
     * Starts with the primary user's name and adds up to two more names. Members are dropped when
     * they are the current user, have the primary user's id, have inherited access or are customer
     * users. Since inherited-access members are already removed, only sequence decides the order.
     * Example: primary P with members me, P, X (seq 3), Y (seq 1) and Z (seq 2) gives "P, Y, Z".
     */
    private static String buildGroupTitle(User primaryUser, List<BoardUserGroup> members) {
        // Copy all valid members into a temporary list
        List<BoardUserGroup> memberList = new ArrayList<>(members.size());
        for (BoardUserGroup m : members) {
            if (m.isMyself2() || m.getUserId().equals(primaryUser.getUserId())
                    || m.isInheritedAccess() || m.isCustomerUser()) {
                continue;
            }
            memberList.add(m);
        }

        // Inherited-access members first, then by sequence
        Collections.sort(memberList, MEMBER_ORDER);
        StringBuilder builder = new StringBuilder();
        builder.append(UserNames.getFallbackUserName(primaryUser));
        int maxMembers = 2;
        // The bound i <= maxMembers-1 allows indexes 0 and 1, so at most two names follow the
        // primary one.
        for (int i = 0; i < memberList.size() && i <= maxMembers-1; i++) {
            builder.append(", ");
            User user = memberList.get(i);
            builder.append(UserNames.getFallbackUserName(user));
        }

        return builder.toString();
    }

    /**
     * True when the user owns a live, unstarted meet, or when isMeetRunning accepts it.
     */
    public static boolean isRepeatingMeet(UserBinder binder) {
        if (isActiveMeetingNow(binder) || isMeetRunning(binder)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the localized recurrence text. Frequency 1 gives the daily text, or the every-N-days
     * text when the interval is above 1. Frequencies 2 and 3 need at least one selected day, and
     * use the weekly, every-N-weeks or monthly text with the day list. Any other frequency, a
     * missing entity or an empty day list gives "".
     */
    public static String getRepeatText(RepeatEntity repeatEntity) {
        String repeatText = "";
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 1) {
                if (repeatEntity.getInterval() <= 1) {
                    repeatText = ApplicationDelegate.getString2(R.string.Msg_meet_recurring_daily);
                } else {
                    repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_number_days, repeatEntity.getInterval());
                }
            } else if (repeatEntity.getFreqType() == 2 ||
                    repeatEntity.getFreqType() == 3) {
                // The day list is turned into text by cutting the first and last character of its
                // toString and adding a space after each comma.
                String day = repeatEntity.getSelectDays().toString();
                day = day.substring(1, day.length() - 1).replace(",", ", ");
                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_weekly_days, day);
                        } else {
                            repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days, String.valueOf(repeatEntity.getInterval()), day);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_monthly, day);
                    }
                }
            }
        }
        return repeatText;
    }

    /**
     * An RSVP status of 20 rules the meet out; otherwise only an owner's meet that has neither
     * started nor ended qualifies.
     */
    public static boolean isMeetJoinable(UserBinder item) {
        if (item == null) return false;
        if (item.getRsvpStatus() == 20) {
            return false;
        } else if (item.isOwner() && !item.isMeetStarted() && !item.isMeetEnded()) {
            return true;
        }
        return false;
    }

    /**
     * Same selection as getRepeatText, using the "_flow" variants of each text.
     */
    public static String getRepeatFlowText(RepeatEntity repeatEntity) {
        String repeatText = "";
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 1) {
                if (repeatEntity.getInterval() <= 1) {
                    repeatText = ApplicationDelegate.getString2(R.string.Msg_meet_recurring_daily_flow);
                } else {
                    repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_number_days_flow, repeatEntity.getInterval());
                }
            } else if (repeatEntity.getFreqType() == 2 ||
                    repeatEntity.getFreqType() == 3) {
                String day = repeatEntity.getSelectDays().toString();
                day = day.substring(1, day.length() - 1).replace(",", ", ");
                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_weekly_days_flow, day);
                        } else {
                            repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days_flow, String.valueOf(repeatEntity.getInterval()), day);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_monthly_flow, day);
                    }
                }
            }
        }
        return repeatText;
    }

    /**
     * Same selection as getRepeatText, using the "_2" variants of each text.
     */
    public static String getRepeatSuffixText(RepeatEntity repeatEntity) {
        String repeatText = "";
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 1) {
                if (repeatEntity.getInterval() <= 1) {
                    repeatText = ApplicationDelegate.getString2(R.string.Msg_meet_recurring_daily_2);
                } else {
                    repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_number_days_2, repeatEntity.getInterval());
                }
            } else if (repeatEntity.getFreqType() == 2 ||
                    repeatEntity.getFreqType() == 3) {
                String day = repeatEntity.getSelectDays().toString();
                day = day.substring(1, day.length() - 1).replace(",", ", ");
                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_weekly_days_2, day);
                        } else {
                            repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days_2, String.valueOf(repeatEntity.getInterval()),
                                    day);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeatText = ApplicationDelegate.getFormattedString(R.string.Msg_meet_recurring_monthly_2, day);
                    }
                }
            }
        }
        return repeatText;
    }

    /**
     * Only owners qualify; for them the shared not-started, not-exception, not-expired test
     * decides.
     */
    public static boolean isActiveMeetingNow(UserBinder binder) {
        if (binder == null) return false;
        if (binder.isOwner()) {
            return isMeetOrOwnedFlag(binder);
        }
        return false;
    }

    /**
     * Only a meet with exactly two members qualifies; the first member that is neither the current
     * user nor an org entry is returned, or null if none is found.
     */
    public static BoardUserGroup getSinglePeerMember(UserBinder binder) {
        if (binder == null || !binder.isMeet() || binder.getTotalMembers() != 2) {
            return null;
        }
        BoardUserGroup result = null;
        List<BoardUserGroup> members = binder.getBoardBinder().getMembers();
        for (BoardUserGroup member : members) {
            if (!member.isMyself2() && !member.isOrgType()) {
                result = member;
                break;
            }
        }
        return result;
    }

    /**
     * RSVP 20 rules the meet out. Owners go straight to the shared live test. Others also need a
     * self entry on the board or a non-null password-protected value, and never qualify for
     * recurring meets.
     */
    public static boolean isMeetRunning(UserBinder item) {
        if (item == null) return false;

        if (item.getRsvpStatus() == 20) {
            return false;
        }

        if (item.isOwner()) {
            return isMeetOrOwnedFlag(item);
        } else {
            if (item.getBoardBinder().getSelfBoardUser() == null &&
                    item.getBoardBinder().getPasswordProtected() == null) {
                return false;
            }

            if (item.isRecurringMeet()) {
                return false;
            }

            return isMeetOrOwnedFlag(item);
        }
    }

    public static long getSortStartTime(UserBinder binder) {
        return getMeetStartTime(binder);
    }

    public static boolean isGroupChannel(Board board) {
        return board != null && (board.isRelation() || isChannelActive(board));
    }

    /**
     * For a meet: the actual start once running, else getLastFeedTimestamp2. For other binders:
     * the last feed timestamp, falling back to getLastFeedTimestamp2 and then the created time
     * whenever the value is 0 or below.
     */
    public static long getMeetActualStart(UserBinder item) {
        if (item.isMeet()) {
            if (item.isMeetStarted()) {
                return item.getMeetStartTime();
            } else {
                return item.getLastFeedTimestamp2();
            }
        } else {
            long lastActive = item.getLastFeedTimestamp();
            if (lastActive <= 0) {
                lastActive = item.getLastFeedTimestamp2();
                if (lastActive <= 0) {
                    lastActive = item.getCreatedTime();
                }
            }

            return lastActive;
        }
    }

    public static boolean isMeetOrOwned(UserBinder binder) {
        return binder != null && (binder.isRelation() || isMeetOwnedByMe(binder));
    }

    public static void fetchMeetById(String meetId, final ResultCallback2<UserBinder> callback) {
        // Each call creates a fresh interactor; the result and any error come through the given
        // callback.
        new UserBindersInteractorImpl().fetchTransaction(meetId, callback);
    }

    /**
     * Gates first: vendor service, exception, expired and RSVP 20 all give false. Then, if all is
     * set or the meet is joinable, a running meet gives true. A meet that has not ended passes
     * only as a non-owner JBH meet that starts within 1,800,000 ms (30 minutes) and is still
     * inside end plus eight hours.
     */
    public static boolean canStartMeetNow(UserBinder item, boolean all, boolean indicator) {
        if (item == null) return false;
        if (item.isVendorService()) return false;
        if (item.isExceptionMeet()) return false;
        if (isMeetExpired(item)) return false;
        if (item.getRsvpStatusOrIgnored(indicator) == 20) {
            return false;
        }

        if (all || isJoinableMeet(item, indicator)) {
            if (item.isMeetStarted()) return true;
            if (!item.isMeetEnded()) {
                long scheduleStart = item.getScheduledStartTime(),
                        scheduledEndTime = item.getScheduledEndTime(),
                        now = System.currentTimeMillis();

                // A start in the past makes the difference negative, so it also counts as soon.
                // Example: a start 20 minutes ahead gives 1,200,000 and passes; 40 minutes ahead
                // gives 2,400,000 and fails.
                boolean scheduledSoon = scheduleStart - now <= 1800000L;
                boolean notExceeded = scheduledEndTime + EIGHT_HOURS_MILLIS > now;
                boolean isPendingForJoin = item.isJbhMeet() && scheduledSoon && notExceeded;

                boolean meetNotIn = true;

                // When the client is linked, the current user's presence among the sessions sets
                // meetNotIn to false; when not linked it stays true.
                if (MEPClient.isLinked()) {
                    for (BoardUserGroup m : item.getSessions()) {
                        if (m.isMyself2()) {
                            meetNotIn = false;
                            break;
                        }
                    }
                }

                // Owners never get here with true; their pending meet falls through to false.
                if (isPendingForJoin && !item.isOwner()) {
                    return ((meetNotIn || all || isJoinableMeet(item, indicator)));
                }
            }
        }
        return false;
    }

    /**
     * A deactivated profile is refused; everyone else may enter only with a verified email.
     */
    public static boolean canEnterCurrentMeet() {
        if (MyProfileInteractorImpl.getInstance().getPermissions().isDeactivated()) {
            return false;
        } else {
            return MyProfileInteractorImpl.getInstance().getEmailVerified();
        }
    }

    /**
     * Blocked chats and deactivated users get false. Anonymous boards need a workflow with status
     * 10, plain chats and conversations always pass, and relations pass only when they are not
     * social; all other kinds give false.
     */
    public static boolean canSendInviteTo(Board board) {
        if (isChannelSendBlocked(board) || MyProfileInteractorImpl.getInstance().getPermissions().isDeactivated()) {
            return false;
        } else if (board.isAnonymousBoard()) {
            Workflow workflow = board.getWorkflow();
            return workflow != null && workflow.getStatus() == 10;
        } else if (BinderUtil.isPlainChat(board)) {
            return true;
        } else if (board.isRelation()) {
            return !BinderUtil.isSocialChannel(board);
        } else if (board.isConversation()) {
            return true;
        }
        return false;
    }

    public static void increaseContentUseCount(EntityBase entity, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("INCREASE_CONTENT_LIBRARY_USED_COUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());

        if (entity instanceof SignatureFile) {
            req.putData("type", "signature");
            req.putData("sequence", ((SignatureFile) entity).getSequence());
        } else if (entity instanceof Transaction) {
            req.putData("type", "transaction");
            req.putData("sequence", ((Transaction) entity).getSequence());
        } else if (entity instanceof Task2) {
            req.putData("type", "todo");
            req.putData("sequence", ((Task2) entity).getSequence());
        } else if (entity instanceof File2) {
            req.putData("type", "file");
            req.putData("sequence", ((File2) entity).getSequence());
        } else {
            Log.w(TAG, "increaseUseCount: entity not recognized!!");
            return;
        }

        Log.d(TAG, "increaseUseCount: req={}", req);
        TracerManager.getTracer().sendRequest(req,
                (resp, msg) -> onUseCountResponse(callback, resp, msg));
    }

    /** The leave rule of isPendingMeetInvite for a loaded board: its user binder's. */
    public static boolean isEligibleForRestart(Board board) {
        UserBinder userBinder = board == null ? null : board.getCurrentBinder();
        return userBinder != null && isPendingMeetInvite(userBinder);
    }

    /**
     * Meet counterpart of canSendInviteTo without the deactivation check. Blocked meets give
     * false; anonymous-user meets need a workflow with status 10; templates pass; relations pass
     * when not social; everything else passes only when it is a conversation.
     */
    public static boolean isPendingMeetInvite(UserBinder binder) {
        if (isMeetSendBlocked(binder))
            return false;
        if (binder.isAnonymousUser()) {
            Workflow workflow = binder.getWorkflowOrNull();
            return workflow != null && workflow.getStatus() == 10;
        } else if (binder.isTemplate()) return true;
        else if (binder.isRelation()) return !isSocialMeet(binder);
        return binder.isConversation();
    }

    public static boolean isMeetNotExpired(UserBinder binder) {
        return !isMeetExpired(binder);
    }


    /**
     * Requires a non-null meet owned by the user that passes the shared not-started,
     * not-exception, not-expired test.
     */
    public static boolean isMeetInvitationValid(UserBinder item) {
        return item != null && item.isOwner() && isMeetOrOwnedFlag(item);
    }


    public static boolean isMeetInvitedByMe(SearchService.SearchItem item) {
        // Builds a new UserBinder from the signed-in user's id and the search item's board id, and
        // reads its shared-not-completed state.
        UserBinder binder = new UserBinder(TracerManager.getTracer().getUserId(), item.getUserBoardId());
        return binder.isSharedNotCompleted();
    }

    /**
     * Shared and not completed, and not an anonymous-user meet.
     */
    public static boolean isMeetHostable(UserBinder item) {
        return item.isSharedNotCompleted() && !item.isAnonymousUser();
    }

    /**
     * Two-way comparison. Every contact must be found among the members, and every member except
     * the current non-org user and customer users must be found among the contacts. Example:
     * members me, A, B and contacts A, B give true; adding contact C, or member D, gives false. A
     * null list on either side gives true.
     */
    public static boolean containsAllContacts(List<BoardUserGroup> members, List<ContactInfo<?>> contactInfoList) {
        if (members == null || contactInfoList == null) {
            return true;
        }
        // uid1 is in uid2 list -> true, otherwise false
        for (ContactInfo<?> contactInfo : contactInfoList) {
            if (!containsContact(members, contactInfo)) {
                return false;
            }
        }
        // uid2 is in uid1 list -> true, otherwise false
        for (BoardUserGroup member : members) {
            if ((!member.isOrgType() && member.isMyself2()) || member.isCustomerUser()) {
                continue;
            }
            if (!isMemberInList(contactInfoList, member)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for conversations, relations, anonymous boards and plain chats; a null board gives
     * false.
     */
    public static boolean isSpecialChannel(Board board) {
        if (board == null) return false;
        return board.isConversation() || board.isRelation() ||
                board.isAnonymousBoard() || isPlainChat(board);
    }

    /**
     * For a UserBinder it creates a new Board carrying only the binder's board id and asks that
     * board whether chat is disabled, which also requires an anonymous-user binder. A Board needs
     * to be anonymous with chat disabled; any other entity type gives false.
     */
    public static boolean isRecordingEnabledForMember(EntityBase item) {
        if (item == null) return false;

        if (item instanceof UserBinder) {
            UserBinder binder = (UserBinder) item;
            Board board = new Board();
            board.setObjectId(binder.getBoardId());
            return binder.isAnonymousUser() && board.isChatDisabled();
        } else if (item instanceof Board) {
            Board board = (Board) item;
            return board.isAnonymousBoard() && board.isChatDisabled();
        }
        return false;
    }

    /**
     * The inbox never counts; conversations, relations, anonymous-user meets and templates do.
     */
    public static boolean isMeetLive(UserBinder item) {
        if (item == null) return false;
        if (item.isInbox()) return false;
        return item.isConversation() || item.isRelation() || item.isAnonymousUser() || item.isTemplate();
    }

    public static boolean isChannelActive(Board board) {
        // Same guest-aware relation check as isMeetOwnedByMe, applied to a board.
        return ConversationManager.isRelationBoard(board,
                MyProfileInteractorImpl.getInstance().getPermissions().isGuest());
    }

    /** When the meet ends (the actual end once over, else the scheduled end; an hour after its start when unscheduled). */
    public static long getMeetEndTime(UserBinder binder) {
        return getSortTime(binder);
    }

    /**
     * Same value as getMeetStartTime and getSortStartTime.
     */
    public static long getStartTime(UserBinder binder) {
        return getMeetStartTime(binder);
    }

    /**
     * Forwards to the list-based restart rule, not to the single-board overload of the same name.
     */
    public static boolean isRestartMeet(UserBinder meetItem, List<UserBinder> meetList) {
        return isEligibleForRestart(meetItem, meetList);
    }

    public static boolean isSameBinder(UserBinder binder, UserBinder binder2) {
        return isSameMeet(binder, binder2);
    }

    public static boolean isMeetOwner(UserBinder binder) {
        return binder != null && binder.isOwner();
    }

    public static boolean isScheduledMeet(UserBinder binder) {
        return binder != null && !isUnscheduled(binder);
    }

    public static boolean isAcdBinder(UserBinder binder) {
        return binder != null && binder.isAcdBinder();
    }

    /** A meet the signed-in user owns that has not started (an ended or running one stays). */
    public static boolean isDeletableMeet(UserBinder binder) {
        return binder != null && binder.isOwner() && !binder.isMeetStarted() && !binder.isMeetEnded();
    }

    public static String getDisplayName(UserBinder binder) {
        return getMeetDisplayName(binder);
    }

    public static String getBinderName(UserBinder binder) {
        return getMeetDisplayName(binder);
    }

    public static String getBinderName(Board board) {
        return getChannelDisplayName(board);
    }

    public static String getDisplayTitle(Board board) {
        return getChannelDisplayName(board);
    }

    public static String getDisplayTitle(UserBinder binder) {
        return getMeetDisplayName(binder);
    }

    /** The topic a meet started from the conversation gets ("Ann+Bob's Meet"). */
    public static String getDefaultMeetTopic(UserBinder binder) {
        return getMeetTitleForMeet(binder);
    }

    /** The signed-in user has a pending or probation membership in the conversation. */
    public static boolean isRestricted(UserBinder binder) {
        // A null binder is never restricted; otherwise the board behind it is judged by
        // isNotRestricted.
        return binder != null && !isNotRestricted(binder.getBoardBinder());
    }

    public static boolean isChatDisabled(Board board) {
        return isChannelSendBlocked(board);
    }

    /**
     * Exact negation of isChatDisabled, so the two always disagree.
     */
    public static boolean isChatEnabled(Board board) {
        return !isChannelSendBlocked(board);
    }

    public static boolean canInviteToChannel(Board board) {
        return canAddUserToChannel(board);
    }

    /**
     * Both invite checks for binders end in canAddUserToMeet and therefore return true.
     */
    public static boolean canInviteToChannel(UserBinder binder) {
        return canAddUserToMeet(binder);
    }

    public static boolean canInviteToBinder(UserBinder binder) {
        return canAddUserToMeet(binder);
    }

    /** The owner of the conversation (or an org admin) manages its members and settings. */
    public static boolean canManageBoard(Board board) {
        if (board == null) {
            return false;
        }
        BoardUserGroup me = board.getSelfBoardUser();
        // The admin flag comes from the profile, so an admin passes even without a self entry on
        // the board.
        return (me != null && me.isOwner()) || MyProfileInteractorImpl.getInstance().getPermissions().isAdmin();
    }

    public static boolean canManageBinder(UserBinder binder) {
        return binder != null && canManageBoard(binder.getBoardBinder());
    }

    public static boolean isChannelOwnedByMe(Board board) {
        return board != null && board.isOwnedByMe();
    }

    public static boolean isBoardOwnerDelegated(Board board) {
        return board != null && board.isOwnerDelegateEnabled();
    }

    /** The signed-in user may edit the binder's content (editor or owner). */
    public static boolean isEditor(Board board) {
        // A null board, or one without a self entry, gives false.
        BoardUserGroup me = board == null ? null : board.getSelfBoardUser();
        return me != null && me.canEdit();
    }

    public static boolean isActionBinder(Board board) {
        return board != null && board.isTransaction();
    }

    /** The type of an action binder's action (0 when it is none). */
    public static int getActionType(Board board) {
        // A null board reports type 0; otherwise the action config's type is returned unchanged.
        return board == null ? 0 : board.getActionConfig().getType();
    }

    /** The other person of a 1:1 conversation, whose presence it shows. */
    public static User getPresenceUser(Board board) {
        return getRelationPeer(board);
    }

    public static User getBoardPeer(Board board) {
        return getRelationPeer(board);
    }

    public static boolean isSocialSyncedBoard(Board board) {
        return isSocialSyncedChannel(board);
    }

    public static BoardUserGroup getPrimaryPeerOfBoard(Board board) {
        return getPrimaryPeer(board);
    }

    /** Reactions are offered where messages can be sent. */
    public static boolean canAddReaction(Board board) {
        // Needs an open chat and also the board's own chat-disabled flag to be off.
        return board != null && !isChannelSendBlocked(board) && !board.isChatDisabled();
    }

    /** Asking the AI assistant is offered to internal users of an org with AI on. */
    public static boolean canAskAi(Board board) {
        // Same answer as isVoiceEnabledInChannel, with a null guard in front.
        return board != null && isVoiceEnabledInChannel(board);
    }

    /** Members who left stay listed in a flow conversation (their steps still name them). */
    public static boolean shouldIncludeDeletedMembers(Board board) {
        // Any board with a workflow attached qualifies.
        return board != null && board.getWorkflow() != null;
    }

    /** Whether files saved into that conversation need a confirmation (it has external members). */
    public static boolean requiresSaveConfirmation(UserBinder binder) {
        // Scans every member of the binder's board; the first member flagged as guest gives true,
        // and a null binder gives false.
        if (binder == null) {
            return false;
        }
        Board board = binder.getBoardBinder();
        for (BoardUserGroup member : board.getMembers()) {
            if (member.isGuest()) {
                return true;
            }
        }
        return false;
    }

    /** The time limits for editing / deleting / finishing messages (0 when time limits are off). */
    public static long getEarliestEndTimeIfEnabled(ChatFeed feed) {
        return MeetFeatureConfig.isTimeLimitEnabled() ? getEarliestEndTime(feed) : 0;
    }

    public static long getEditTimeLimit(ChatFeed feed) {
        return getEarliestEndTimeIfEnabled(feed);
    }

    public static long getDeleteTimeLimit(ChatFeed feed) {
        // The delete limit uses the retention time, and is 0 when time limits are off.
        return MeetFeatureConfig.isTimeLimitEnabled() ? getEarliestRetentionTime(feed) : 0;
    }

    public static long getFinishTimeLimit(ChatFeed feed) {
        // getEarliestFinishTime checks the time-limit flag itself, so no extra guard is needed
        // here.
        return getEarliestFinishTime(feed);
    }

    /** Counts one more use of the content-library item (it was copied into a conversation). */
    public static void completeAction(EntityBase entity, ResultCallback2<Void> callback) {
        // Forwards the entity and callback unchanged, so an unrecognized entity again leaves the
        // callback uncalled.
        increaseContentUseCount(entity, callback);
    }

    /** Ends the subscription to a template binder that was only read. */
    public static void releaseBinder(Board template, ResultCallback2<Void> callback) {
        // The callback always reports success, even when there was no template to disconnect.
        if (template != null) {
            new app.binder.BinderInteractor(template).disconnect();
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * The action's title still carries a workflow variable reference (`${name}`) that no step
     * value has replaced yet.
     */
    public static boolean hasUnresolvedActionData(EntityBase entity) {
        // Only transactions are checked. Example: a title "Pay ${amount}" gives true, "Pay 5"
        // gives false, and a null title gives false.
        if (!(entity instanceof Transaction)) {
            return false;
        }
        String title = ((Transaction) entity).getTitle();
        return title != null && title.contains("${");
    }

    public static boolean isSignatureCompleted(EntityBase entity) {
        return BinderActionUtil.isSignatureCompleted(entity);
    }

    /** Speech-to-text input in service requests. */
    public static boolean isSttEnabled() {
        // Reads the enable_stt boolean resource through the shared feature-flag instance.
        return app.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_stt);
    }

    public static String getContactName(BoardUserGroup contact) {
        return UserNames.getContactName(contact);
    }
}
