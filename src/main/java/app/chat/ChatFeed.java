package app.chat;

import android.view.View;


import java.util.ArrayList;
import java.util.List;

/**
 * Chat settings that a ChatController carries for one chat: what the chat lets the user do, its
 * time limits, colors and input style, and extra entries for the add-file panel. A new instance
 * allows everything, has no time limits (-1) and no custom colors (0 = not set).
 */
public class ChatFeed {

    /**
     * Input bar style of the chat screen.
     */
    public enum ChatStyle {
        STYLE_DEFAULT, STYLE_CLASSIC
    }

    /**
     * An extra entry of the add-file panel: a label and icon (resources, or a name and logo path),
     * and what a tap does.
     */
    public static class ChatEntry {
        private String name;
        private String logoPath;
        private int labelRes;
        private int iconRes;
        private View.OnClickListener clickListener;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setIcon(String logoPath) {
            this.logoPath = logoPath;
        }

        public String getLogoPath() {
            return logoPath;
        }

        public int getLabelRes() {
            return labelRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setOnClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }
    }

    private final List<ChatEntry> chatEntries = new ArrayList<>();
    private ChatStyle style = ChatStyle.STYLE_DEFAULT;
    private boolean sendEnabled = true;
    private boolean receiveEnabled = true;
    private boolean reactionEnabled = true;
    private boolean pinEnabled = true;
    private boolean searchEnabled = true;
    private boolean copyEnabled = true;
    private boolean uploadAllowed = true;
    private boolean todoEnabled = true;
    private boolean locationEnabled = true;
    private boolean voiceAllowed = true;
    private boolean recordingAllowed = true;
    private boolean menuEnabled = true;
    private boolean shareEnabled = true;
    private boolean showReadStatus = true;
    private boolean allowToSeeMute = true;
    private boolean tabsVisible = true;
    private boolean legacyAction;
    private long endTime = -1;
    private long finishTime = -1;
    private long retentionTime = -1;
    private int backgroundColor;
    private int textColor;
    private int bubbleColor;
    private int lastRowType;
    private int incomingTextColor;
    private int outgoingTextColor;
    private int outgoingAccentColor;
    private int actionMode;
    private Object currentFeed;

    public List<ChatEntry> getChatEntries() {
        return chatEntries;
    }

    public ChatStyle getStyle() {
        return style;
    }

    public boolean isSendEnabled() {
        return sendEnabled;
    }

    public boolean isReceiveEnabled() {
        return receiveEnabled;
    }

    public boolean isReactionEnabled() {
        return reactionEnabled;
    }

    public boolean isPinEnabled() {
        return pinEnabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isCopyEnabled() {
        return copyEnabled;
    }

    /**
     * Files of a legacy action may be viewed but no longer added to.
     */
    public boolean isUploadAllowed() {
        return uploadAllowed && !legacyAction;
    }

    /**
     * The add-file button of a flow's details screen (same switch as uploads).
     */
    public boolean isAddFileEnabled() {
        return isUploadAllowed();
    }

    public void markLegacyAction() {
        legacyAction = true;
    }

    public boolean isTodoEnabled() {
        return todoEnabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Voice messages.
     */
    public boolean isAllowed() {
        return voiceAllowed;
    }

    public boolean isRecordingAllowed() {
        return recordingAllowed;
    }

    /**
     * The long-press menu of text and voice messages.
     */
    public boolean isMenuEnabled() {
        return menuEnabled;
    }

    /**
     * File sharing from chat rows.
     */
    public boolean isEnabled() {
        return shareEnabled;
    }

    public boolean isShowReadStatus() {
        return showReadStatus;
    }

    public boolean isAllowToSeeMute() {
        return allowToSeeMute;
    }

    /**
     * Whether the workspace tabs (files, actions, meets) are shown beside the chat.
     */
    public boolean isVisible() {
        return tabsVisible;
    }

    /**
     * The settings are complete from creation, so the tabs that wait for them can load at once.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Whether the given row is the one these settings were last applied to.
     */
    public boolean isCurrent(Object feed) {
        return feed != null && feed == currentFeed;
    }

    /**
     * Time limit for editing a message; -1 is none.
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Time limit for finishing (recalling) an item; -1 is none.
     */
    public long getFinishTime() {
        return finishTime;
    }

    /**
     * Time limit for deleting a message; -1 is none.
     */
    public long getRetentionTime() {
        return retentionTime;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBubbleColor() {
        return bubbleColor;
    }

    public int getLastRowType() {
        return lastRowType;
    }

    public int getIncomingTextColor() {
        return incomingTextColor;
    }

    public int getOutgoingTextColor() {
        return outgoingTextColor;
    }

    public int getOutgoingAccentColor() {
        return outgoingAccentColor;
    }

    public int getActionMode() {
        return actionMode;
    }
}
