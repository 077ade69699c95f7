package app.ui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Text emoticons typed in a message or a page note and the emoji they are sent as. The keys are
 * regular expressions (the quoted emoticon) for String.replaceAll; longer emoticons come first so
 * ":-)" is not read as ":" and "-)".
 */
public final class EmoticonMap {

    private static final Map<String, String> EMOTICONS;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        put(map, ":'(", "\uD83D\uDE22");
        put(map, ":-)", "\uD83D\uDE42");
        put(map, ":-(", "\uD83D\uDE41");
        put(map, ";-)", "\uD83D\uDE09");
        put(map, ":-D", "\uD83D\uDE03");
        put(map, ":-P", "\uD83D\uDE1B");
        put(map, ":-O", "\uD83D\uDE2E");
        put(map, ":)", "\uD83D\uDE42");
        put(map, ":(", "\uD83D\uDE41");
        put(map, ";)", "\uD83D\uDE09");
        put(map, ":D", "\uD83D\uDE03");
        put(map, ":P", "\uD83D\uDE1B");
        put(map, ":O", "\uD83D\uDE2E");
        put(map, "<3", "\u2764\uFE0F");
        EMOTICONS = Collections.unmodifiableMap(map);
    }

    private EmoticonMap() {
    }

    private static void put(Map<String, String> map, String emoticon, String emoji) {
        map.put(Pattern.quote(emoticon), emoji);
    }

    /** Emoticon pattern to emoji, in the order to apply them. */
    public static Map<String, String> getEmoticons() {
        return EMOTICONS;
    }
}
