package app.image;

import android.net.Uri;

import app.core2.ApplicationDelegate;
import app.model.BizGroupMember;
import app.model.EntityBase;
import app.model.User;
import app.util.StringUtils;

import java.util.Locale;

/**
 * This utility class provides some common operations about avatar
 * related to User SDK object.
 */
public final class AvatarUtils {
    /**
     * Load the original avatar image of the user.
     *
     * @param user the user instance
     * @param p    The listener on this object.
     */
    public static void loadAvatar(User user, EntityBase.OnDownloadListener p) {
        loadAvatarBySize(user, p, 1);
    }

    /**
     * Load the avatar image of the user with the given size type.
     *
     * @param user the user instance
     * @param p    The listener on this object.
     * @param size The size type of avatar (1, 2 or 4).
     */
    private static void loadAvatarBySize(User user, EntityBase.OnDownloadListener p, int size) {
        // A locked user is rejected before the picture check, so a locked user never gets a custom
        // or initials avatar. The callback is optional: with a null callback the call just
        // returns.
        if (user.isLocked()) {
            if (p != null) {
                p.onError("", -1, "deleted user has no avatar");
            }
            return;
        }

        // A custom picture always wins over initials. Size 2 loads the 2x picture, size 4 the 4x
        // picture, and any other value, including 1, the original.
        if (isCustomAvatar(user)) {
            switch (size) {
                case 2:
                    user.updatePicture2x(p);
                    break;
                case 4:
                    user.updatePicture4x(p);
                    break;
                default:
                    user.updatePicture(p);
                    break;
            }

        } else if (hasInitials(user)) {

            // The default avatar is requested with the lowercased initials as its key, the same
            // key hasInitials just tested as non-empty.
            user.requestDefaultAvatar(getNameKey(user), p);
        } else {
            // this user has no avatar image
            if (p != null) {
                // Reached only when the user has neither a custom picture nor non-empty initials.
                p.onError("", -1, "user has no avatar");
            }
        }
    }

    /**
     * Load the thumbnail type of avatar image of the user.
     *
     * @param user the user instance
     * @param p    The listener on this object.
     */
    public static void loadAvatarThumbnail(User user, EntityBase.OnDownloadListener p) {
        loadAvatarBySize(user, p, 2);
    }

    /**
     * Returns the avatar Uri of the user group member.
     *
     * @param member Binder User group member object.
     * @return the avatar Uri of the user group member, or null if the member is not valid
     */
    public static Uri groupMemberAvatarUri(BizGroupMember member, String token) {
        Uri uri = null;
        // An invalid member yields null rather than a Uri, so callers must handle null.
        if (member.isValidMember()) {
            String uriPath = String.format(Locale.ROOT, "%s/group/%s/member/%d/%d?t=%s",
                    ApplicationDelegate.getInstance().getBizServerFactory().getDomainConfig().getBaseUrl(),
                    member.getGroupId(),
                    member.getSequence(),
                    member.getMemberId(),
                    token);
            uri = Uri.parse(uriPath);
        }
        return uri;
    }

    /**
     * Returns the avatar image URL of the user.
     * If return String only contain text, it is the text abbreviation of user name.
     *
     * @return the avatar image URL of the user
     */
    public static String getAvatarUrl(User user) {
        return getAvatarUrlBySize(user, 1);
    }

    /**
     * Returns the avatar image URL of the user with specific avatar size.
     * If return String only contain text, it is the text abbreviation of user name.
     *
     * @return the avatar image URL of the user
     */
    private static String getAvatarUrlBySize(User user, int size) {

        // A locked user gets "", the same value as a user with no picture and no initials, so
        // callers cannot tell the two apart.
        if (user.isLocked()) {
            return "";
        }

        if (isCustomAvatar(user)) {
            switch (size) {
                case 2:
                    return user.getPicture2x();
                case 4:
                    return user.getPicture4x();
                default:
                    return user.getPicture();
            }

        } else {
            // Without a custom picture the result is initials data rather than a URL, whatever
            // size was asked for.
            return getInitialsText(user);
        }
    }

    /**
     * Returns the avatar thumbnail image URL of the user.
     * If return String only contain text, it is the text abbreviation of user name.
     *
     * @return the avatar image URL of the user
     */
    public static String getAvatarThumbUrl(User user) {
        return getAvatarUrlBySize(user, 2);
    }

    /**
     * Returns the avatar large image URL of the user.
     * If return String only contain text, it is the text abbreviation of user name.
     *
     * @return the avatar image URL of the user
     */
    public static String getAvatarLargeUrl(User user) {
        return getAvatarUrlBySize(user, 4);
    }

    private static String getInitialsText(User user) {
        String nameKey = getNameKey(user);
        // Empty initials return "" without calling fetchAvatarData.
        if (StringUtils.isNullOrEmpty(nameKey)) {
            return "";
        } else {
            return user.fetchAvatarData(nameKey);
        }
    }

    /**
     * Returns the lowercase initials of the user, used as the key for the default avatar.
     *
     * @return the key
     */
    private static String getNameKey(User user) {
        // toLowerCase(Locale.ROOT) does not depend on the default locale, so every key built here
        // is the same on every device.
        return UserNames.getInitials(user).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the initials image Uri of the user.
     *
     * @return the Uri
     */
    public static Uri getInitialsImageUri(User user) {
        String key = getNameKey(user);
        if (StringUtils.isNullOrEmpty(key)) {
            return null;
        } else {
            // Example: initials "JD" give key "jd" and the path base +
            // "/web/assets/initials/jd.png".
            String uriPath =
                    ApplicationDelegate.getInstance().getBizServerFactory().getDomainConfig().getBaseUrl() +
                            "/web/assets/initials/" + key + ".png";
            return Uri.parse(uriPath);
        }
    }

    /**
     * Returns the role image Uri of the user.
     *
     * @return the Uri
     */
    public static Uri getRoleImageUri(User user) {
        String key = getNameKey(user);
        if (StringUtils.isNullOrEmpty(key)) {
            return null;
        } else {
            // Same key as the initials image, under the roles folder instead: "jd" gives base +
            // "/web/assets/roles/jd.png".
            String uriPath =
                    ApplicationDelegate.getInstance().getBizServerFactory().getDomainConfig().getBaseUrl() +
                            "/web/assets/roles/" + key + ".png";
            return Uri.parse(uriPath);
        }
    }

    /**
     * @return True if the user has Initials.
     */
    private static boolean hasInitials(User user) {
        return !StringUtils.isNullOrEmpty(getNameKey(user));
    }

    /**
     * @return True if the user has a custom avatar.
     */
    private static boolean isCustomAvatar(User user) {
        return user.hasPicture();
    }

    /** Fetches the user's avatar (its picture, else the initials image) and tells the listener. */
    public static void downloadAvatar(User user, EntityBase.OnDownloadListener listener) {
        loadAvatar(user, listener);
    }

    public static void requestAvatar(User user, EntityBase.OnDownloadListener listener) {
        loadAvatar(user, listener);
    }

    /** The avatar's path (or initials data, see getAvatarUrl). */
    public static String getAvatarPath(User user) {
        return getAvatarUrl(user);
    }

    public static String getAvatarName(User user) {
        return getAvatarUrl(user);
    }

    /** The local path of the user's downloaded picture ("" when there is none yet). */
    public static String getCachedAvatarPath(User user) {
        if (user == null || user.isLocked() || !isCustomAvatar(user)) {
            return "";
        }
        String path = user.getPicture();
        return path != null && new java.io.File(path).exists() ? path : "";
    }

    /** The picture downloaded, else the initials image on the server. */
    public static Uri getAvatarUri(User user) {
        String path = getCachedAvatarPath(user);
        if (!StringUtils.isNullOrEmpty(path)) {
            return Uri.fromFile(new java.io.File(path));
        }
        return getInitialsImageUri(user);
    }

    public static Uri getAvatarUri(BizGroupMember member, String token) {
        return groupMemberAvatarUri(member, token);
    }

    public static Uri getDefaultAvatarUri(User user) {
        return getInitialsImageUri(user);
    }

    public static Uri getRoleAvatarUri(User user) {
        return getRoleImageUri(user);
    }
}
