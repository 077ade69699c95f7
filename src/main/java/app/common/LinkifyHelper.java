package app.common;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Makes the web links, e-mail addresses and phone numbers of a view's text tappable (call it after
 * the text is set).
 */
public final class LinkifyHelper {

    private LinkifyHelper() {
    }

    public static void linkifyView(TextView view) {
        if (view == null) {
            return;
        }
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
