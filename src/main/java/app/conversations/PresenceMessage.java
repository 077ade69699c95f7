/*
 * An immutable value for one presence choice, holding a status code, title, content, an optional
 * type and an index. An index of 0 or more marks a built-in entry, either a preset from
 * presetForStatus or an out-of-office entry from oooMessage. An index of -1 marks a custom
 * template from fromStatus. toBundle and fromBundle carry a message through fragment arguments and
 * dialog extras, and matches ties a custom message back to its server template.
 */
package app.conversations;

import app.collab.PresenceManager;
import app.core2.ApplicationDelegate;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepsdk.R;

public final class PresenceMessage {
    /**
     * Built lazily by getPresets and then reused, so the preset titles are resolved from resources
     * only once.
     */
    private static PresenceMessage[] PRESETS;

    final int status;
    final String title;
    final String content;
    final String type;
    final int index;

    /**
     * Null texts become empty strings, so title and content can be compared with equals without
     * null checks. Any negative index collapses to -1.
     */
    private PresenceMessage(int status, String title, String content, String type, int index) {
        this.status = status;
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
        this.type = type;
        this.index = index < 0 ? -1 : index;
    }

    @Nullable
    static PresenceMessage fromBundle(@Nullable Bundle bundle) {
        // Both the status and title keys are required, and otherwise null is returned. A bundle
        // without "index" defaults to -1 and so yields a custom message.
        if (bundle == null || !bundle.containsKey("status") || !bundle.containsKey("title")) {
            return null;
        }

        return new PresenceMessage(
                bundle.getInt("status", 300),
                bundle.getString("title", ""),
                bundle.getString("content", ""),
                bundle.getString("type"),
                bundle.getInt("index", -1)
        );
    }

    static PresenceMessage fromStatus(@NonNull PresenceManager.PresenceStatus status) {
        return new PresenceMessage(status.status, status.title, status.description, null, -1);
    }

    /**
     * Index 1 is the default out-of-office text, and any other index gives the "None" entry. The
     * status is 400 in every case.
     */
    static PresenceMessage oooMessage(int index) {
        String title = "", content = "";
        switch (index) {
            case 1:
                title = ApplicationDelegate.getString2(R.string.Default);
                content = ApplicationDelegate.getString2(R.string.Im_currently_out_of_office);
                break;
            default:
                title = ApplicationDelegate.getString2(R.string.None);
                content = ApplicationDelegate.getString2(R.string.No_message_will_be_displayed);
        }

        return new PresenceMessage(400, title, content, null, index);
    }

    /**
     * Each preset's index equals its argument, so all presets count as built-in. Case 2 shares
     * status 200 with Busy and is told apart only by type "away". An unknown value such as 7 maps
     * to 300 but keeps 7 as its index.
     */
    static PresenceMessage presetForStatus(int presence) {
        String type = null;
        String title;
        int status;
        switch (presence) {
            case 0:
                title = ApplicationDelegate.getString2(R.string.Presence_Available);
                status = 100;
                break;
            case 1:
                title = ApplicationDelegate.getString2(R.string.Presence_Busy);
                status = 200;
                break;
            case 2:
                status = 200;
                type = "away";
                title = ApplicationDelegate.getString2(R.string.Away);
                break;
            case 3:
            default:
                status = 300;
                title = ApplicationDelegate.getString2(R.string.Presence_Invisible);
        }

        return new PresenceMessage(status, title, "", type, presence);
    }

    @Nullable
    public static String oooMessageText(int outOfOfficeMessageIndex) {
        // Only index 1 has text, and every other index returns the empty string.
        if (outOfOfficeMessageIndex == 1) {
            return ApplicationDelegate.getString2(R.string.Im_currently_out_of_office);
        } else {
            return "";
        }
    }

    public static PresenceMessage[] getPresets() {
        if (PRESETS == null) {
            PRESETS = new PresenceMessage[]{
                    presetForStatus(0),
                    presetForStatus(1),
                    presetForStatus(2),
                    presetForStatus(3)
            };
        }

        return PRESETS;
    }

    boolean hasIndex() {
        return this.index >= 0;
    }

    /**
     * Only custom messages can match a template. The title must equal the template's title and the
     * content its description, and the status must be equal.
     */
    boolean matches(@NonNull PresenceManager.PresenceStatus status) {
        if (hasIndex()) {
            return false;
        }

        if (this.status != status.status) {
            return false;
        }

        if (!this.title.equals(status.title)) {
            return false;
        }

        return this.content.equals(status.description);
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("title", title);
        bundle.putString("content", content);
        // The type is omitted when it is null or empty, so fromBundle reads it back as null.
        if (!TextUtils.isEmpty(type)) {
            bundle.putString("type", type);
        }
        // The index is always written, so a round trip keeps the message built-in or custom.
        bundle.putInt("index", index);
        return bundle;
    }

    @NonNull
    @Override
    public String toString() {
        return "PresenceMessage{" +
                "mStatus=" + status +
                ", mTitle='" + title + '\'' +
                ", mContent='" + content + '\'' +
                ", type='" + type + '\'' +
                ", mIndex=" + index +
                '}';
    }
}
