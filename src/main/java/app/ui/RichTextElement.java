package app.ui;

/**
 * One tappable piece of a rich text (FlexibleRichTextView): a link, an e-mail address or a
 * mention, with the text shown and the value it stands for (the URL, the address, the user).
 */
public class RichTextElement {

    public enum Type {
        LINK,
        EMAIL,
        MENTION
    }

    private final Type type;
    private final String text;
    private final String value;

    public RichTextElement(Type type, String text, String value) {
        this.type = type;
        this.text = text;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    /** The text shown. */
    public String getText() {
        return text;
    }

    /** What the text stands for: the URL of a link, the address of an e-mail. */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "RichTextElement{" + type + ", " + text + " -> " + value + "}";
    }
}
