package app.copy;

import android.text.TextUtils;

import java.util.Locale;

/**
 * What the app hands to a host's content hooks (the content check and the copy manager) before it
 * sends a message or a file: the kind of content, its name and size, and the custom info the host
 * attaches, which the app then sends to the server with the content ("custom_info").
 */
public class CopyItem {

    public enum CopyItemType {
        TextMessage,
        VoiceMessage,
        File
    }

    protected CopyItemType type;
    protected String name;
    protected long size;
    protected String customInfo;
    protected boolean async;
    protected boolean visible;
    protected boolean overwrite;

    public CopyItemType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /**
     * The lower-case extension of the name, or null when the name has none.
     */
    public String getContentType() {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public boolean hasCustomInfo() {
        return customInfo != null;
    }

    /**
     * Whether the host shows the content to the user while it processes it.
     */
    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return "CopyItem{type=" + type + ", name=" + name + ", size=" + size + ", async=" + async
                + ", customInfo=" + customInfo + "}";
    }
}
