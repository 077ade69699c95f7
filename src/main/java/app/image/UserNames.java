package app.image;

import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.SessionRoster;
import app.model.User;
import app.model.UserBinder;
import app.util2.NameFormatter;

import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for getting user name.
 */
public class UserNames {
    private static final String TAG = "F1";
    /**
     * Matches one or more characters in the common CJK ideograph range; buildInitials tests it
     * against a single first character only.
     */
    private static Pattern CHINESE_NAME_PATTERN = Pattern.compile("[\u4e00-\u9fa5]+");
    private static Pattern UPPERCASE_PATTERN = Pattern.compile("[A-Z]");
    private static final Pattern DIGIT_PATTERN = Pattern.compile("[0-9]");

    /**
     * Get user's name if first name is not empty.
     * Otherwise, get last name or display name or email.
     */
	public static String getUserDisplayName(User user) {
		if (user == null) {
			return "";
		}
        // A locked user is shown as the "Deleted User" text unless the current user may view
        // deleted users; this check comes before the org-team branch.
        if (user.isLocked() && !canSeeDeletedUsers()) {
            return ApplicationDelegate.getString2(R.string.Deleted_User);
        }
        if (user instanceof BoardUserGroup) {
            BoardUserGroup userGroup = (BoardUserGroup)user;
            // Org-type groups are named by team name and skip the personal-name chain entirely.
            if (userGroup.isOrgType()) {
                return userGroup.getTeamName();
            }
        }

        // Order of preference is first name, last name, display name, email; getFallbackUserName
        // uses display name first instead.
        String userName = user.getFirstName();
        if (InputValidator.isBlank(userName)) {
            userName = user.getLastName();
        }
        if (InputValidator.isBlank(userName)) {
            userName = user.getDisplayName();
        }
        if (InputValidator.isBlank(userName)) {
            userName = user.getEmail();
        }

        if (InputValidator.isBlank(userName)) {
            // Final fallback so the result is never blank for a non-null user, e.g. "member" when
            // every field is blank.
            userName = ApplicationDelegate.getString2(R.string.Member).toLowerCase();
        }

        return userName;
    }

    /**
     * In SR or ACD binders, an unknown-type user is shown by first name.
     * Otherwise the regular display name is used.
     *
     * @param user
     *      The user object whose name want to get.
     *
     * @param binder
     *      The binder object
     *
     * @return Return user display name.
     */
    public static String getDisplayNameInBinder(User user, Board binder) {
        if (user == null) {
            return "";
        }

        // For SR or ACD binders an unknown-type user returns the raw first name, which may be
        // blank or null since no fallback is applied.
        if (binder != null && (binder.isSr() || binder.isAcd()) && user.isUnknownType()) {
            return user.getFirstName();
        }

        return getUserDisplayName(user);
    }

    /**
     * Return the name of a user, preferring the display name.
     * 1. if the user is deleted and deleted users are hidden, return the "Deleted User" text
     * 2. else return the first non-blank of display name, first name, last name, email,
     *    falling back to the "member" text
     *
	 * @param user The user object whose name want to get.
     * @return Return user display name.
     */
    public static String getFallbackUserName(User user) {
    	if (user == null) {
			return "";
		}
		if (!canSeeDeletedUsers() && user.isLocked()) {
			return ApplicationDelegate.getString2(R.string.Deleted_User);
		}
		String displayName = user.getDisplayName();
		if (InputValidator.isBlank(displayName)) {
			displayName = user.getFirstName();
		}
		if (InputValidator.isBlank(displayName)) {
			displayName = user.getLastName();
		}
		if (InputValidator.isBlank(displayName)) {
			displayName = user.getEmail();
		}
		// Email may still be blank here but not empty; only null or empty falls through to the
		// "member" text, so a whitespace-only email is returned as is.
		if (displayName == null || TextUtils.isEmpty(displayName)) {
			displayName = ApplicationDelegate.getString2(R.string.Member).toLowerCase();
		}
		return displayName;
	}

	/**
     * In SR or ACD binders, an unknown-type user is shown by first name.
     * Otherwise the fallback user name is used.
     *
     * @param user
     *      The user object whose name want to get.
     *
     * @return Return user display name.
     */
    public static String getFallbackNameInBinder(User user, Board binder) {
        if (user == null) {
            return "";
        }
        if (binder != null && (binder.isAcd() || binder.isSr()) && user.isUnknownType()) {
            return user.getFirstName();
        }

        return getFallbackUserName(user);
    }

    /**
	 * In SR or ACD user binders, an unknown-type user is shown by first name.
	 * Otherwise the fallback user name is used.
     * @param user
     *      The user object whose name want to get.
     *
     * @param binderId
     *      The user binder object
     *
     * @return Return user display name.
     */
    public static String getDisplayNameForChat(User user, UserBinder binderId) {
        if (user == null) {
            return "";
        }
        if (binderId != null && (binderId.isAcd() || binderId.isSr()) && user.isUnknownType()) {
            return user.getFirstName();
        }
        return UserNames.getFallbackUserName(user);
    }
    
    /**
     * Return full name of the actor in feed.
     *
     * @param feed
     *      The feed obj.
     *
     * @return Return actor's full name.
     */
    public static String getActorName(Feed2 feed) {
        if (feed == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed object!");
            return "";
        }

        Board board = feed.getBoard();
        User actor = feed.getActor2();
        if (actor != null) {
            if (board != null && (board.isAcd() || board.isSr()) && actor.isUnknownType()) {
                return actor.getFirstName();
            }
            return UserNames.getFallbackUserName(actor);
        } else {
            Log.w(TAG, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
            return "";
        }
    }

    /**
     * Get contact name
     *
     * @param user
     * @return
     */
    public static String getContactName(BoardUserGroup user) {
        if (user == null) {
            return "";
        }
        if (user.isLocked() && !canSeeDeletedUsers()) {
        	return ApplicationDelegate.getString2(R.string.Deleted_User);
		}
        // Org and invited groups use the team name; other groups use display name then email,
        // returning "" rather than a placeholder.
        if (user.isOrgType() || user.isInvitedType()) {
            return user.getTeamName();
        } else {
            String name = user.getDisplayName();
            if (InputValidator.isBlank(name)) {
                name = user.getEmail();
            }
            if (InputValidator.isBlank(name)) {
                return "";
            }
            return name;
        }
    }

	/**
	 * Contact name inside a binder; in SR or ACD binders an unknown-type user is shown by first name.
	 *
	 * @param user
	 * @return
	 */
    public static String getContactNameInBinder(BoardUserGroup user, Board binder) {
        if (user == null) {
            return "";
        }

        if (binder != null && (binder.isAcd() || binder.isSr()) && user.isUnknownType()) {
            return user.getFirstName();
        }

        return UserNames.getContactName(user);
    }
    
    public static String getPlainContactName(User user) {
        if (user == null) {
            return "";
        } 

        // Group users go through getContactName so the deleted-user and team-name rules apply;
        // plain users skip them.
        if (user instanceof BoardUserGroup) {
        	return UserNames.getContactName((BoardUserGroup) user);
        } else {
	        String displayName = user.getDisplayName();
	        if (InputValidator.isBlank(displayName)) {
	        	displayName = user.getEmail();
	        }
	        if (InputValidator.isBlank(displayName)) {
	        	return "";
	        } else {        		
	        	return displayName;
	        }    		
        }
    }

    public static String getFeedObjectName(Feed2 feed) {
    	String objName = "";
    	if (feed != null && feed.getFirstEffectedUser() != null) {
    		objName = getTeamOrUserName(feed.getFirstEffectedUser());
    	}
    	return objName;
    }
    
    /**
     * Get use initials
     * @param user
     * @return
     */
    public static String getInitials(User user) {
        StringBuilder builder = new StringBuilder();

        String firstName = user.getFirstName();
        String lastName = user.getLastName();

        // Display name stands in for the first name only when both first and last names are empty.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            firstName = user.getDisplayName();
        }

        if (!TextUtils.isEmpty(firstName)) {
            String tmp = firstName.substring(0, 1).toUpperCase();
            Matcher m = UPPERCASE_PATTERN.matcher(tmp);
            if (m.find()) {
                builder.append(tmp);
            } else {
                // Any part whose first character is not A-Z after upper-casing makes the whole
                // result "", e.g. "Émile" or "3Com" yield no initials.
                return "";
            }
        }

        if (!TextUtils.isEmpty(lastName)) {
            String tmp = lastName.substring(0, 1).toUpperCase();
            Matcher m = UPPERCASE_PATTERN.matcher(tmp);
            if (m.find()) {
                builder.append(tmp);
            } else {
                return "";
            }
        }
        return builder.toString();
    }

    /**
     * Get the user's nickname (first name)
     *
     * @param user
     *      The user object.
     *
     * @return Return the user's nick name.
     */
    public static String getNickname(User user) {
        return user.getFirstName();
    }

    /**
     * Format the full name.
     *
     * @param firstName
     *      The first name.
     *
     * @param lastName
     *      The last name.
     *
     * @return Return the formatted full name.
     */
    public static String formatFullName(String firstName, String lastName) {
        NameFormatter formatter = new NameFormatter(null, null, null, null, Locale.getDefault());

        NameFormatter.Name name = new NameFormatter.Name(null, firstName, null, lastName, null);
        formatter.setName(name);
        String fullName = formatter.format(name, true, false);
        return fullName;
    }

    public static String getMemberInitials(SessionRoster roster) {
        if (roster == null) {
            return "#";
        }

        String userName = roster.getFirstName();
        String lastName = roster.getLastName();

        if (InputValidator.isBlank(userName) && InputValidator.isBlank(lastName)) {
            return buildInitials(roster.getEmail(), "");
        }

        return buildInitials(userName, lastName);
    }

    public static String getUserInitials(User user) {
        if (user == null) {
            return "#";
        }

        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        // Prefers display name over email when both name parts are blank, e.g. "Ann Lee" as
        // display name gives "A".
        if (InputValidator.isBlank(firstName) && InputValidator.isBlank(lastName)) {
            String name = user.getDisplayName();
            if (!InputValidator.isBlank(name)) {
                return buildInitials(name, "");
            }

            return buildInitials(user.getEmail(), "");
        }

        return buildInitials(firstName, lastName);
    }

    /**
     * Build the initials String.
     *
     * @param firstName
     *      The first name.
     *
     * @param lastName
     *      the last name.
     *
     * @return Return the initials String.
     */
    public static String buildInitials(String firstName, String lastName) {
        StringBuilder builder = new StringBuilder();
        if (!InputValidator.isBlank(firstName)) {
            String tmp = firstName.substring(0, 1).toUpperCase();
            Matcher uppercase = UPPERCASE_PATTERN.matcher(tmp);
            Matcher chineseName = CHINESE_NAME_PATTERN.matcher(tmp);
            if (uppercase.find()) {
                builder.append(tmp);
            } else if (chineseName.find()) {
                if (InputValidator.isBlank(lastName)) {
                    builder.append(firstName);
                }
            } else if (DIGIT_PATTERN.matcher(tmp).find()) {
                builder.append(tmp);
            } else {
                builder.append(tmp);
            }
        }

        if (!InputValidator.isBlank(lastName)) {
            String tmp = lastName.substring(0, 1).toUpperCase();
            Matcher uppercase = UPPERCASE_PATTERN.matcher(tmp);
            Matcher chineseName = CHINESE_NAME_PATTERN.matcher(tmp);
            if (uppercase.find()) {
                builder.append(tmp);
            } else if (chineseName.find()) {
                // A CJK last name discards anything built so far and becomes the whole result,
                // e.g. first "Wei", last "王" gives "王".
                builder = new StringBuilder();
                builder.append(lastName);
            } else if (DIGIT_PATTERN.matcher(tmp).find()){
                builder.append(tmp);
            } else {
                builder.append(tmp);
            }
        }

        // Returns "" when both parts are blank; the "#" placeholder applies only to a null user or
        // roster.
        return builder.toString();
    }

    /**
     * Return the team name for org groups, otherwise the fallback user name.
     *
     * @return contact name
     */
    public static String getTeamOrUserName(BoardUserGroup user) {
        if (user == null) {
            return "";
        }

        if (user.isOrgType()) {
            return user.getTeamName();
        } else {
            return getFallbackUserName(user);
        }
    }
    
    /**
     * In SR or ACD binders, an unknown-type user is shown by first name.
     *
     * @param user the user group whose name want to get
     * @param binder the binder object
     */
    public static String getContactInitialsInBinder(BoardUserGroup user, Board binder) {
        if (user == null) {
            return "";
        }
        if (binder != null && (binder.isAcd() || binder.isSr()) && user.isUnknownType()) {
            return user.getFirstName();
        }

        return getTeamOrUserName(user);
    }

    public static String getGivenName(String fullname) {
        if (!TextUtils.isEmpty(fullname)) {
            // Commas count as spaces, so "Smith,John" splits into "Smith" and "John".
            String fullname1 = fullname.replace(",", " ");
            String[] names = fullname1.split(" ");
            // Consecutive spaces make empty tokens, so "A  B" still counts as more than one part.
            if (names.length > 1) {
                return names[0].trim();
            }
            return fullname;
        }
        return "";
    }

    public static String getRestOfName(String fullname) {
        if (!TextUtils.isEmpty(fullname)) {
            String fullname1 = fullname.replace(",", " ");
            String[] names = fullname1.split(" ");
            if (names.length > 1) {
                // Skips the first token and one separator, e.g. "Ann Mary Lee" gives "Mary Lee".
                return fullname1.substring((names[0].length() + 1)).trim();
            }
        }
        return "";
    }

	private static boolean canSeeDeletedUsers() {
		// Requires a current user to be present; called on every deleted-user check.
		return MepCoreManager.getInstance().getUserManager().getCurrentUser().canViewDeletedUsers();
	}


    /** The short name (first name first). */
    public static String getName(User user) {
        return getUserDisplayName(user);
    }

    public static String getShortName(User user) {
        return getUserDisplayName(user);
    }

    /** The full name (display name first). */
    public static String getFullName(User user) {
        return getFallbackUserName(user);
    }

    public static String getActorFullName(User user) {
        return getFallbackUserName(user);
    }

    /** The contact name: a team's name for a team, else the display name (or e-mail). */
    public static String getDisplayName(User user) {
        return getPlainContactName(user);
    }

    public static String getDisplayName(User user, Board binder) {
        return getDisplayNameInBinder(user, binder);
    }

    public static String getNameInBoard(User user, Board binder) {
        return getFallbackNameInBinder(user, binder);
    }

    public static String getMemberNameInBoard(BoardUserGroup user, Board binder) {
        return getContactNameInBinder(user, binder);
    }

    public static String getGroupDisplayName(BoardUserGroup user) {
        return getContactName(user);
    }

    public static String getGroupContactName(BoardUserGroup user) {
        return getContactName(user);
    }

    public static String getBoardGroupName(BoardUserGroup user) {
        return getContactName(user);
    }

    public static String getFeedActorName(Feed2 feed) {
        return getActorName(feed);
    }

    /** The name of the feed's subject user (whom the feed is about). */
    public static String getSubjectName(Feed2 feed) {
        return feed == null ? "" : getFallbackNameInBinder(feed.getSubjectUser(), feed.getBoard());
    }

    /** The user the feed's action went to (a new assignee), or null. */
    public static User getTargetUser(Feed2 feed) {
        return feed == null ? null : feed.getNewAssignee();
    }

    public static String parseLastName(String fullname) {
        return getRestOfName(fullname);
    }
}
