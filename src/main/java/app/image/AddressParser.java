package app.image;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Reads a call peer's SIP address, e.g. {@code "Ann Lee" <sip:+15551234567@sip.example;transport=tls>}:
 * the display name, the user part (a phone number when it is one) and the host.
 */
public final class AddressParser {

    /** The parts of one address; missing parts are "". */
    public static final class ParsedAddress {
        public String displayName = "";
        /** The user part when it is a phone number, else "". */
        public String phoneNumber = "";
        public String user = "";
        public String host = "";

        /** The phone number formatted for the device's country, else user@host (or the user). */
        public String getFormattedAddress() {
            if (!TextUtils.isEmpty(phoneNumber)) {
                String formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
                return TextUtils.isEmpty(formatted) ? phoneNumber : formatted;
            }
            if (TextUtils.isEmpty(host)) {
                return user;
            }
            return TextUtils.isEmpty(user) ? host : user + "@" + host;
        }
    }

    private AddressParser() {
    }

    public static ParsedAddress parse(String address) {
        ParsedAddress result = new ParsedAddress();
        if (TextUtils.isEmpty(address)) {
            return result;
        }
        String uri = address.trim();
        int open = uri.indexOf('<');
        int close = uri.lastIndexOf('>');
        if (open >= 0 && close > open) {
            result.displayName = unquote(uri.substring(0, open).trim());
            uri = uri.substring(open + 1, close).trim();
        }
        // Scheme, then user@host, then ";params" / "?headers".
        int colon = uri.indexOf(':');
        if (colon >= 0 && uri.regionMatches(true, 0, "sip", 0, 3)) {
            uri = uri.substring(colon + 1);
        }
        int end = indexOfAny(uri, ";?");
        if (end >= 0) {
            uri = uri.substring(0, end);
        }
        int at = uri.indexOf('@');
        if (at >= 0) {
            result.user = uri.substring(0, at);
            result.host = uri.substring(at + 1);
        } else {
            result.user = uri;
        }
        if (isPhoneNumber(result.user)) {
            result.phoneNumber = result.user;
        }
        return result;
    }

    /** What to show for an address without a display name. */
    public static String format(ParsedAddress address) {
        return address == null ? "" : address.getFormattedAddress();
    }

    private static boolean isPhoneNumber(String user) {
        if (TextUtils.isEmpty(user)) {
            return false;
        }
        int digits = 0;
        for (int i = 0; i < user.length(); i++) {
            char c = user.charAt(i);
            if (Character.isDigit(c)) {
                digits++;
            } else if ("+-(). ".indexOf(c) < 0) {
                return false;
            }
        }
        return digits > 0;
    }

    private static String unquote(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    private static int indexOfAny(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
