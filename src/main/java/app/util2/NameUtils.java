/*
 * Builds display names from first and last name parts with fallbacks, takes uppercase initials
 * from a group's names, and tests whether a character falls in CJK-related Unicode blocks, which
 * decides the name order.
 */
package app.util2;

import android.text.TextUtils;

import app.model.GroupObject;

public class NameUtils {
    /**
     * Join two parts of a name together.
     * <p>
     * If the last part starts with a CJK character, it comes first and no space is inserted.
     * Otherwise, first and last names are put together, separated by a space.
     * Falls back to the default display name, then to the default first name.
     */
    public static String joinFullName(String first, String last, String defFirstName, String defDisplayName) {
        if (first == null) first = "";
        if (last == null) last = "";
        // Only the first character of the last name decides the order.
        boolean orderedForCJK = !TextUtils.isEmpty(last) ? isCjkChar(last.charAt(0)) : false;
        if (!TextUtils.isEmpty(first) || !TextUtils.isEmpty(last)) {
            // Any non-empty part replaces the passed display name, so defDisplayName is used only
            // when both parts are empty. Example: "Ann" and "Lee" give "Ann Lee", "小明" and "王"
            // give "王小明", and "Ann" alone gives "Ann " before the trim.
            if (orderedForCJK)
                defDisplayName = last + first;
            else
                defDisplayName = first + " " + last;
        }
        if (TextUtils.isEmpty(defDisplayName)) {
            return TextUtils.isEmpty(defFirstName) ? "" : defFirstName;
        }
        return defDisplayName.trim();
    }

    public static String buildDisplayName(String first, String last, String email, String defName, String defDisplayName) {
        // Unlike joinFullName, a non-empty display name wins here, and the name parts are combined
        // only when it is empty; after that, the email is preferred over defName.
        if (TextUtils.isEmpty(defDisplayName)) {
            if (first == null) first = "";
            if (last == null) last = "";
            boolean orderedForCJK = !TextUtils.isEmpty(last) ? isCjkChar(last.charAt(0)) : false;
            if (!TextUtils.isEmpty(first) || !TextUtils.isEmpty(last)) {
                if (orderedForCJK)
                    defDisplayName = last + first;
                else
                    defDisplayName = first + " " + last;
            }
        }
        if (TextUtils.isEmpty(defDisplayName)) {
            if (!TextUtils.isEmpty(email)) {
                return email;
            }
            return TextUtils.isEmpty(defName) ? "" : defName;
        }
        return defDisplayName.trim();
    }

    public static String getFirstInitial(GroupObject group) {
        String initial = "";

        final String displayName = group.getDisplayName();
        // The group must be non-null, and a blank or whitespace-only name gives "". Example: "
        // bob" gives "B".
        if (TextUtils.isEmpty(displayName) || displayName.trim().length() <= 0) {
            initial = "";
        } else {
            initial = displayName.trim().substring(0,1).toUpperCase();
        }

        return initial;
    }

    public static String getSecondaryInitial(GroupObject group) {
        String initial = "";

        final String name = group.getName();
        if (TextUtils.isEmpty(name) || name.trim().length() <= 0) {
            // Use "" as the last choice.
            initial = "";
        } else {
            initial = name.trim().substring(0, 1).toUpperCase();
        }

        return initial;
    }

    /**
     * Besides ideographs, general punctuation and halfwidth/fullwidth forms also count, so a last
     * name starting with such a character is placed first without a space.
     */
    public static boolean isCjkChar(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                || (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                || (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                || (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B)
                || (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                || (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
                || (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION));
    }
}
