package app.common;

/**
 * Cleans a link found in message text before its preview is fetched (UrlPreviewUtil): the
 * punctuation that ends the sentence around a link ("see https://a.com/x.") is not part of it.
 */
public final class MeetFilter {

    private static final String TRAILING = ".,;:!?'\"";

    private MeetFilter() {
    }

    /** The link without trailing sentence punctuation; null stays null. */
    public static String filter(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        while (end > 0 && TRAILING.indexOf(url.charAt(end - 1)) >= 0) {
            end--;
        }
        return url.substring(0, end);
    }
}
