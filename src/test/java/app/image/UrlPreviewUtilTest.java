/*
 * Checks extractFirstUrl: one link comes back without trailing sentence punctuation; text with two
 * links or none gives the empty string.
 */
package app.image;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link a chat message gets a preview for (UrlPreviewUtil.extractFirstUrl). */
@RunWith(RobolectricTestRunner.class)
public class UrlPreviewUtilTest {

    @Test
    public void firstLinkWithoutSentencePunctuation() {
        assertEquals("https://example.com/page",
                UrlPreviewUtil.extractFirstUrl("Please read https://example.com/page."));
        // The link ends at the space, and its query string stays whole.
        assertEquals("http://example.com/a?b=1",
                UrlPreviewUtil.extractFirstUrl("http://example.com/a?b=1 is the form"));
    }

    @Test
    public void noPreviewForTwoLinksOrNone() {
        assertEquals("", UrlPreviewUtil.extractFirstUrl("see https://a.com and https://b.com"));
        assertEquals("", UrlPreviewUtil.extractFirstUrl("no link here"));
    }
}
