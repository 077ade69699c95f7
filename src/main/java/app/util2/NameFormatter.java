package app.util2;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Joins the parts of a person's name into a full name: given name first with spaces in between
 * ("Ann Lee"), or, for a name written in Chinese, Japanese or Korean script, family name first
 * with no space ("李安").
 */
public class NameFormatter {

    private final Locale locale;
    private boolean cjkStyle;

    /**
     * The prefix, last-name prefix, suffix and conjunction word lists (comma separated; null for
     * none) are accepted as the constructor of such splitters takes them; joining does not use them.
     */
    public NameFormatter(String commonPrefixes, String commonLastNamePrefixes, String commonSuffixes,
                         String commonConjunctions, Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /** Works out the name's writing style from its parts, then from the locale. */
    public void setName(Name name) {
        if (name == null) {
            cjkStyle = false;
            return;
        }
        String all = join(" ", name.prefix, name.givenNames, name.middleName, name.familyName, name.suffix);
        if (!TextUtils.isEmpty(all)) {
            cjkStyle = containsCjk(all);
        } else {
            String language = locale.getLanguage();
            cjkStyle = "zh".equals(language) || "ja".equals(language) || "ko".equals(language);
        }
    }

    /** The full name; "" when every part is empty. */
    public String format(Name name, boolean givenNameFirst, boolean includePrefix) {
        if (name == null) {
            return "";
        }
        String prefix = includePrefix ? name.prefix : null;
        if (cjkStyle) {
            return join("", prefix, name.familyName, name.middleName, name.givenNames, name.suffix);
        }
        if (givenNameFirst) {
            return join(" ", prefix, name.givenNames, name.middleName, name.familyName, name.suffix);
        }
        return join(" ", prefix, name.familyName, name.givenNames, name.middleName, name.suffix);
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(trimmed);
        }
        return sb.toString();
    }

    private static boolean containsCjk(String text) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /** The parts of a name; any may be null. */
    public static class Name {
        public final String prefix;
        public final String givenNames;
        public final String middleName;
        public final String familyName;
        public final String suffix;

        public Name(String prefix, String givenNames, String middleName, String familyName, String suffix) {
            this.prefix = prefix;
            this.givenNames = givenNames;
            this.middleName = middleName;
            this.familyName = familyName;
            this.suffix = suffix;
        }
    }
}
