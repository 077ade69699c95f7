/*
 * Holds app-wide feature switches as static state read through static getters. Most switches are
 * plain booleans and ints fixed at class load; others are ObservableField<Boolean> values that the
 * getters unwrap on each read, and a few getters and the one setter pass straight through to
 * MeetFeatureConfig without keeping anything here. Fields without the private modifier are
 * package-visible, so other classes in app.meet.client can change them, while the private ones
 * keep their initial values unless this class assigns them. Several getters log the value they
 * return on every call.
 */
package app.meet.client;

import androidx.databinding.ObservableField;

import com.belrazo.util.Log;

import meet.config.MeetFeatureConfig;

public class FeatureConfig {

    private static final String TAG = "FeatureConfig";

    /**
     * Package-visible, so classes in this package can switch leaving a chat off;
     * isLeaveChatEnabled logs the current value on each read.
     */
    static boolean leaveChatEnabled = true;

    static boolean meetEnabled = true;
    static boolean optionalFlag = false;
    /**
     * Boxed and starting as null, so callers of getCachedIntegerValue must handle a null result.
     */
    private static Integer cachedIntegerValue = null;
    private static Integer secondaryIntegerValue = null;
    private static boolean inactiveRelationChatHidden = false;
    /**
     * The three counts (3 here, 7 for medium, 15 for large) are each returned unchanged by their
     * own getter.
     */
    private static int maxCount = 3;
    private static boolean renameFlag = false;
    private static int maxCountLarge = 15;
    private static int maxCountMedium = 7;
    private static boolean presenceFlag = false;
    private static boolean primaryOptionEnabled = true;
    private static boolean secondaryOptionEnabled = true;
    private static boolean tertiaryOptionEnabled = false;
    /** The outlined search box style (app.common.SearchViewStyler); on unless turned off here. */
    static boolean searchViewStyleEnabled = true;
    /** The timeline offers its "Summary" mode; with homeHidden the "Home" mode is then left out. */
    static boolean summaryEnabled = true;
    static boolean homeHidden = false;
    /** Client-project mode: the app's home is the client project screen (ClientProjectActivity); off in this app. */
    static boolean clientProject = false;

    /**
     * Each ObservableField flag is read with get() and unboxed with booleanValue() in its getter,
     * so storing null in one makes that getter throw NullPointerException; keep these set to TRUE
     * or FALSE.
     */
    static ObservableField<Boolean> renameChatEnabled = new ObservableField<>(Boolean.TRUE);

    static ObservableField<Boolean> inactiveRelationChatHiddenFlag = new ObservableField<>(Boolean.FALSE);

    static ObservableField<Boolean> chatNotificationsSettingHidden = new ObservableField<>(Boolean.FALSE);

    static ObservableField<Boolean> primaryObservableFlag = new ObservableField<>(Boolean.TRUE);


    static ObservableField<Boolean> secondaryObservableFlag = new ObservableField<>(Boolean.TRUE);

    public static Integer getCachedIntegerValue() {
        return cachedIntegerValue;
    }

    public static boolean isPrimaryOptionEnabled() {
        return primaryOptionEnabled;
    }

    /**
     * Whether web views may read local files (WebSettings.allowFileAccess).
     */
    public static boolean isEnabledQ() {
        return optionalFlag;
    }

    public static int getMaxCount() {
        return maxCount;
    }

    public static int getMaxCountMedium() {
        return maxCountMedium;
    }

    public static int getMaxCountLarge() {
        return maxCountLarge;
    }

    public static boolean isPresenceFlag() {
        return presenceFlag;
    }

    public static boolean isChatNotificationsSettingHidden() {
        // The observable value is read fresh on every call, so a change made through the field
        // shows up on the next call without any refresh step.
        Boolean isChatNotificationsSettingHidden = FeatureConfig.chatNotificationsSettingHidden.get();
        Log.d(TAG, "isChatNotificationsSettingHidden: {}", isChatNotificationsSettingHidden);
        return isChatNotificationsSettingHidden.booleanValue();
    }

    public static boolean isInactiveRelationChatHidden()
    {
        return inactiveRelationChatHidden;
    }

    public static boolean isRenameFlag()
    {
        return renameFlag;
    }

    /**
     * Reads the observable flag, which is separate from the plain inactiveRelationChatHidden
     * boolean behind isInactiveRelationChatHidden; the two start equal (false) but can drift apart
     * if only one is changed.
     */
    public static boolean isInactiveRelationChatHiddenFlagValue() {
        Boolean inactiveRelationChatHiddenFlagValue = inactiveRelationChatHiddenFlag.get();
        Log.d(TAG, "isInactiveRelationChatHidden={}", inactiveRelationChatHiddenFlagValue);
        return inactiveRelationChatHiddenFlagValue.booleanValue();
    }

    public static boolean isLeaveChatEnabled() {
        Log.d(TAG, "isLeaveChatEnabled: {}", Boolean.valueOf(leaveChatEnabled));
        return leaveChatEnabled;
    }

    public static boolean isMeetEnabled() {
        return meetEnabled;
    }

    public static boolean isRenameChatEnabled() {
        Boolean isRenameChatEnabled = renameChatEnabled.get();
        Log.d(TAG, "isRenameChatEnabled={}", isRenameChatEnabled);
        return isRenameChatEnabled.booleanValue();
    }

    public static boolean isShowOOOOnly()
    {
        // No local copy is kept; the answer comes from MeetFeatureConfig on every call and is
        // logged before being returned.
        boolean isShowOOOOnly = MeetFeatureConfig.isShowOooOnly();
        Log.d(TAG, "isShowOOOOnly: {}", Boolean.valueOf(isShowOOOOnly));
        return isShowOOOOnly;
    }

    public static boolean isTertiaryOptionEnabled() {
        return tertiaryOptionEnabled;
    }

    public static boolean isSummaryEnabled() {
        return summaryEnabled;
    }

    public static boolean isHomeHidden() {
        return homeHidden;
    }

    public static boolean isSearchViewStyleEnabled() {
        return searchViewStyleEnabled;
    }

    public static boolean isClientProject() {
        return clientProject;
    }

    public static boolean isSecondaryOptionEnabled() {
        return secondaryOptionEnabled;
    }

    /**
     * The option switches by number: 1 = primary, 2 = secondary, 3 = tertiary; any other number is off.
     */
    public static boolean isOptionEnabled(int option) {
        // Reads the same three fields as the named getters, so isOptionEnabled(2) and
        // isSecondaryOptionEnabled() give the same answer; with the initial values, options 1 and
        // 2 are on and 3 is off.
        switch (option) {
            case 1:
                return primaryOptionEnabled;
            case 2:
                return secondaryOptionEnabled;
            case 3:
                return tertiaryOptionEnabled;
            default:
                return false;
        }
    }

    public static boolean isUserPresenceEnabled() {
        // Like isShowOOOOnly, this defers entirely to MeetFeatureConfig and only adds a debug log
        // line.
        boolean isUserPresenceEnabled = MeetFeatureConfig.isUserPresenceEnabled();
        Log.d(TAG, "isUserPresenceEnabled={}", Boolean.valueOf(isUserPresenceEnabled));
        return isUserPresenceEnabled;
    }

    public static void setSaveMeetFilesEnabled(boolean saveMeetFilesEnabled) {
        Log.i(TAG, "setSaveMeetFilesEnabled: {}", Boolean.valueOf(saveMeetFilesEnabled));
        // Only forwards the value; nothing in this class stores it, so no getter here reports it
        // back.
        MeetFeatureConfig.setSharingRequested(saveMeetFilesEnabled);
    }
}
