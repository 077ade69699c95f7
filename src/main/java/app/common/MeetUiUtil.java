/*
 * Static rules about what the current user may see or do, and how a user is labelled. Most of
 * these rules read the current user from MyProfileInteractorImpl.getPermissions() and the org
 * config from MepCoreManager. getDisplayNameOrEmail and getDisplayId pick the first non-empty
 * identifier in a fixed order, then gate it by whether the viewer is a guest and by permission
 * checks in this class. Two methods post Payload events on the default EventBus.
 */
package app.common;

import android.content.Intent;
import android.text.TextUtils;
import com.belrazo.util.Log;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.SsoOption;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;

import app.binder.MyProfileInteractorImpl;

import app.image.BinderUtil;
import app.image.PhoneFormatter;

import app.collab.MepCoreManager;

import app.events2.Payload;

public final class MeetUiUtil {
    /**
     * True when the current user is of unknown type, the org allows editing, or the given user
     * passes isMyself2; a null item falls back to the first two tests.
     */
    public static boolean canEditSession(User item) {
        final User me = MyProfileInteractorImpl.getInstance().getPermissions();
        return me.isUnknownType() || MepCoreManager.getInstance().getUserManager().getOrgConfig().isEditAllowed() || (item != null && item.isMyself2());
    }

    /**
     * Guest viewers always pass. Otherwise the parameter, which getDisplayId passes as the
     * displayed user rather than the viewer, passes when it is of unknown type, and failing that
     * the org chat setting decides.
     */
    public static boolean canAccessChat(User me) {
        if (MyProfileInteractorImpl.getInstance().getPermissions().isGuest()) {
            return true;
        }
        if (me.isUnknownType()) {
            return true;
        }
        return MepCoreManager.getInstance().getUserManager().getOrgConfig().isChatAllowed();
    }

    /**
     * Checks only the current user's unknown-type flag, unlike the overload below, which checks
     * ownership of a given user.
     */
    public static boolean isHostUser() {
        final User me = MyProfileInteractorImpl.getInstance().getPermissions();
        return me.isUnknownType();
    }

    /** The member owns (hosts) the meet whose members are shown. */
    public static boolean isHostUser(User user) {
        return user != null && user.isOwner();
    }

    public static boolean isCurrentUser(User user) {
        return user != null && user.isMyself();
    }

    /** A meet is running in this app already. */
    public static boolean isJoined() {
        return com.belrazo.binder.ui.meet.LiveMeetManager.isInMeet();
    }

    /**
     * binder is dereferenced only when the current user is of unknown type, so a null binder
     * throws only in that case.
     */
    public static boolean isSessionHost(UserBinder binder) {
        final User me = MyProfileInteractorImpl.getInstance().getPermissions();
        // Requires an unknown-type current user, plus an external or relation binder, or a 1:1 conversation with a client.
        return me.isUnknownType() && (binder.isExternal() || binder.isRelation() || BinderUtil.isMeetOwnedByMe(binder));
    }

    /**
     * Needs three things: an unlocked presenter, a guest presenter, and a current user of unknown
     * type.
     */
    public static boolean isPresenting(User presenter) {
        if (presenter == null) {
            return false;
        }
        final User me = MyProfileInteractorImpl.getInstance().getPermissions();
        return !presenter.isLocked() && me.isUnknownType() && presenter.isGuest();
    }

    /**
     * Only group types 30 and 20 can return true; any other type, or a null team, gives false.
     */
    public static boolean isTypeEnabled(UserTeam team) {
        if (team == null) {
            return false;
        }
        final User me = MyProfileInteractorImpl.getInstance().getPermissions();
        if (team.getGroupType() == 30) {
            // The team's board must be non-null here; a missing member group gives false.
            Board binder = team.getObjectRef();
            BoardUserGroup group = binder.getMemberByGroupId(team.getGroupId());
            return me.isUnknownType() && group != null && group.hasClientInFlexibleTeam();
        } else if (team.getGroupType() == 20) {
            return me.isUnknownType();
        }
        return false;
    }

    /**
     * Posts code 264 with the intent attached, while checkSessionTimeout posts code 263 with no
     * intent.
     */
    public static void forceCheckSessionTimeout(Intent notificationIntent) {
        Log.d("MEPUIUtil", "forceCheckingSessionTimeout: notificationIntent={}", notificationIntent);
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(notificationIntent, 264));
    }
    /**
     * Falls back to the display email when the email is null or empty; the result itself may still
     * be null or empty.
     */
    public static String getDisplayEmail(User user) {
        String userEmail = user.getEmail();
        if (TextUtils.isEmpty(userEmail)) {
            userEmail = user.getDisplayEmail();
        }
        return userEmail;
    }
    /**
     * Returns a phone number, primary first, else secondary; may be empty or
     * null.
     */
    public static String getPhoneNumber(User user) {
        String phoneNumber = user.getPhoneNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = user.getSecondaryPhoneNumber();
        }
        return phoneNumber;
    }
    /**
     * Takes the first non-empty of: display id (only when useDisplayId), email, formatted phone,
     * display email, formatted secondary phone. If none is found, a non-empty title is returned as
     * is and, when the title is empty too, "". With an identifier found, the flag for the viewer
     * decides: true keeps it, false swaps in the title. For example, email "a@b" and title "Ann"
     * give "a@b" with useEmail and "Ann" without; an empty title then gives the org name for a
     * guest viewer and "" otherwise.
     */
    public static String getDisplayNameOrEmail(User user, boolean useDisplayId, boolean guestUseEmail, boolean useEmail) {
        String id;
        // Each condition assigns id before testing it, so the empty branches leave id holding the
        // first non-empty value; phone numbers are tested after formatting, so one that formats to
        // empty is skipped.
        if (useDisplayId && !TextUtils.isEmpty(id = user.getDisplayId())) {
            /* skip the rests */
        } else if (!TextUtils.isEmpty(id = user.getEmail())) {
            /* skip the rests */
        } else if (!TextUtils.isEmpty(id = PhoneFormatter.toInternationalFormat(user.getPhoneNumber()))) {
            /* skip the rests */
        } else if (!TextUtils.isEmpty(id = user.getDisplayEmail())) {
            /* skip the rests */
        } else if (!TextUtils.isEmpty(id = PhoneFormatter.toInternationalFormat(user.getSecondaryPhoneNumber()))) {
            /* skip the rests */
        } else if (!TextUtils.isEmpty(id = user.getTitle())){
            return id;
        } else {
            return "";
        }

        if (MyProfileInteractorImpl.getInstance().getPermissions().isGuest()) {
            if (guestUseEmail) {
                return id;
            } else {
                id = user.getTitle();
                if (!TextUtils.isEmpty(id)) {
                    return id;
                } else {
                    return MepCoreManager.getInstance().getUserManager().getOrgConfig().getOrgName();
                }
            }
        } else {
            if (useEmail) {
                return id;
            } else {
                id = user.getTitle();
                if (!TextUtils.isEmpty(id)) {
                    return id;
                } else {
                    return "";
                }
            }
        }
    }

    /**
     * A non-empty title is returned at once, with no permission check. Otherwise the first
     * non-empty of email, formatted phone, display email and formatted secondary phone is taken.
     * If none is found, the display id is used, but only when the current user is of unknown type,
     * else "-". For example, a non-guest viewer looking at a user with no title and email "a@b",
     * who is not of unknown type, gets "-" when org chat is off.
     */
    public static String getDisplayId(User user) {
        String id;
        if (!TextUtils.isEmpty(id = user.getTitle())) {
            return id;
        } else if (!TextUtils.isEmpty(id = user.getEmail())) {
            /* skip the rests */
        } else if (!TextUtils.isEmpty(id = PhoneFormatter.toInternationalFormat(user.getPhoneNumber()))) {
            /* skip the rests */
        } else if (!TextUtils.isEmpty(id = user.getDisplayEmail())) {
            /* skip the rests */
        } else if (!TextUtils.isEmpty(id = PhoneFormatter.toInternationalFormat(user.getSecondaryPhoneNumber()))) {
            /* skip the rests */
        } else {
            if (isHostUser()) {
                if (!TextUtils.isEmpty(id = user.getDisplayId())) {
                    /* skip the rests */
                } else {
                    return "-";
                }
            } else {
                return "-";
            }
        }

        // Guest viewers see the id only if canEditSession passes for this user; an unknown-type
        // user then shows the org name and anyone else "-".
        if (MyProfileInteractorImpl.getInstance().getPermissions().isGuest()) {
            if (canEditSession(user)) {
                return id;
            } else {
                if (user.isUnknownType()) {
                    return MepCoreManager.getInstance().getUserManager().getOrgConfig().getOrgName();
                } else {
                    return "-";
                }
            }
        } else {
            if (canAccessChat(user)) {
                return id;
            } else {
                return "-";
            }
        }
    }

    public static void checkSessionTimeout() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(263));
    }

    /**
     * An unknown-type user needs a non-empty internal IdP id and any other user a non-empty client
     * IdP id; the SSO option must be non-null.
     */
    public static boolean hasContactInfo(User user) {
        final SsoOption ssoOption = MepCoreManager.getInstance().getUserManager().getSsoOption();
        if (user.isUnknownType()) {
            return !TextUtils.isEmpty(ssoOption.internalIdpId);
        } else {
            return !TextUtils.isEmpty(ssoOption.clientIdpId);
        }
    }
}
