/*
 * Replaces each of the five XML-special characters with its predefined entity and copies every
 * other character unchanged, so the result fits inside an attribute value quoted with either quote
 * mark as well as in element text; null comes back as null.
 */
package app.util;

/**
 * Escapes text for use in XML (SVG) attribute values and element content.
 */
public final class XmlEscaper {

    private XmlEscaper() {
    }

    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        // The 16 spare chars leave room for a few entities before the builder grows; for example
        // "a&b" becomes "a&amp;b", 7 chars.
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
