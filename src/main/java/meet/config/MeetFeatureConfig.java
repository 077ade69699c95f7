/*
 * Answers, through static checks, whether meeting and file features may be used right now, by
 * combining several sources: boolean resources via FeatureFlags, branding switches from
 * ChatSettingsStore, restriction levels from MeetRestrictions, the shared MeetPolicy flags, plan
 * packages from ErrorHandler and, when one is cached, the live session's overlay. Many meeting
 * checks end in the same rule on a MeetRestrictions level: level 1 forces false, while levels 0
 * and 2 pass the combined value through. The session overlay is looked up afresh on every call
 * from KeyedCache under the current meet id and the key MeetSessionController. A few static fields
 * and observable switches hold process-wide values that the checks also read.
 */
package meet.config;

import androidx.databinding.ObservableField;

import app.binder.MyProfileInteractorImpl;
import app.chatdata.ChatData;
import app.collab.MepCoreManager;
import app.core.KeyedCache;
import app.config.FeatureFlags;
import app.image.ErrorHandler;
import app.meet.MeetControls;
import app.meet.client.MEPClientInternal;
import app.meet.client.FeatureConfig;
import app.model.GroupObject;
import app.config.ChatSettingsStore;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class MeetFeatureConfig {

    /**
     * Switches an embedding app flips while the app runs (the office-hour view and the extra
     * contact filter); the dashboard and the contacts list observe them to refresh.
     */
    public static final ObservableField<Boolean> officeHourState = new ObservableField<>(Boolean.FALSE);
    public static final ObservableField<Boolean> extraState = new ObservableField<>(Boolean.FALSE);
    private static boolean sharingRequested;
    /**
     * Defaults for the switches read by isFeatureEnabled (and through it isTimeLimitEnabled),
     * isPanelVisible, isDownloadAllowed and isAnyFileAllowed.
     */
    private static boolean featureEnabled = true;
    private static boolean panelVisible = true;
    private static boolean downloadEnabled = true;
    private static boolean anyFileAllowed = true;

    private static ChatData config;
    /**
     * isUserPresenceEnabled needs both this switch and the current group's presence setting, while
     * isShowOooOnly returns showOooOnly as it stands.
     */
    public static final ObservableField<Boolean> userPresence = new ObservableField<>(Boolean.TRUE);
    public static final ObservableField<Boolean> showOooOnly = new ObservableField<>(Boolean.FALSE);

    /**
     * Gives the same answer as isDownloadAllowed(), which applies the per-role resource and the
     * downloadEnabled switch.
     */
    public static boolean canDownloadFile() {
        return isDownloadAllowed();
    }

    public static boolean canAddFile() {
        // Checks roles in order: an internal user is refused when
        // enable_add_file_for_internal_user is false, and a client user when
        // enable_add_file_for_client_user is false. Otherwise the board manager decides, and with
        // no board manager the answer is true.
        if (MyProfileInteractorImpl.getInstance().getPermissions().isInternalUser() &&
                !FeatureFlags.getInstance().getBoolean(R.bool.enable_add_file_for_internal_user)) {
            Log.d("MXUIFeatureConfig", "canAddFile: enable_add_file_for_internal_user is false!");
            return false;
        }
        if (MyProfileInteractorImpl.getInstance().getPermissions().isClientUser() &&
                !FeatureFlags.getInstance().getBoolean(R.bool.enable_add_file_for_client_user)) {
            Log.d("MXUIFeatureConfig", "canAddFile: enable_add_file_for_client_user is false!");
            return false;
        }
        return MepCoreManager.getInstance().getBoardManager() == null ? true : MepCoreManager.getInstance()
                .getBoardManager()
                .canAddFile();
    }

    public static boolean isAutoJoinAudioEnabled() {
        // Auto-join needs voice first, so a false hasVoipEnabled() ends the check before any level
        // or overlay is read.
        if (!hasVoipEnabled()) {
            return false;
        }
        // Starts from the branding switch, then narrows it by the overlay if a session is cached.
        boolean m = !ChatSettingsStore.getInstance()
                .isAutoJoinAudioDisabled();
        int level = MeetRestrictions.getInstance()
                .getLevels().autoJoinAudioLevel;
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (null != controls) {
            m = m && controls.getOverlay().isAutoJoinAudioEnabled();
        }
        // Example: with no setting, level 2 returns m; in a meeting, MEET_AUTO_JOIN_AUDIO of "1"
        // gives level 0 and also returns m; any other value gives level 1 and false. Outside a
        // meeting the level comes from the overlay instead: 0 when its auto-join is on, 1 when
        // off.
        return level == 2 ? m : m && level == 0;
    }

    public static boolean canUseChat() {
        // All three must hold: the current group's cb proxy flag, the SDK check in AndroidUtils
        // being false, and MEPClientInternal.hasSecurityFlagE(8).
        return MepCoreManager.getInstance().getUserManager().getCurrentGroup()
                .isCbProxyEnabled() && !AndroidUtils.isBelrazoSdk() && MEPClientInternal.hasSecurityFlagE(8);
    }

    public static boolean isRecordingControlEnabled() {
        if (!isRecordingAllowed()) {
            return false;
        }
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        // Unlike isShareFileAllowed or isUnmuteAllowed, a missing session controller gives false
        // here, so this is on only while a session is cached.
        return null != controls ? controls.getOverlay().isRecordingControlEnabled() : false;
    }

    public static boolean canAttendeeAnnotate() {
        int level = MeetRestrictions.getInstance().getLevels().attendeeAnnotateLevel;
        // Outside a meeting this level is never set by readSessionLevels and stays 2, so only the
        // policy flag decides.
        boolean m = MeetPolicy.getInstance().getFlags().enableAnnotateForParticipants;
        return level == 2 ? m : m && level == 0;
    }

    public static boolean isMuteOnEntryEnabled() {
        int level = MeetRestrictions.getInstance().getLevels().attendeeMuteOnEntryLevel;
        // Only level 0 counts as on here, so an unset MEET_ATTENDEE_AUDIO_MUTEONENTRY (level 2)
        // gives false. In a meeting the setting must equal "1"; outside one, the overlay's
        // mute-on-entry switch must be on, and a cached overlay must agree again below.
        boolean m = level == 0;
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        return null != controls ? m && controls.getOverlay().isAttendeeMuteOnEntryEnabled() : m;
    }

    public static boolean canAttendeeInvite() {
        int level = MeetRestrictions.getInstance().getLevels().attendeeInviteLevel;
        // Depends on isInviteAllowed(), so the invite level and the overlay both feed into
        // this result.
        boolean m = isInviteAllowed() && MeetPolicy.getInstance()
                .getFlags().inviteForAttendee;
        return level == 2 ? m : m && level == 0;
    }

    public static boolean canAttendeeVideo() {
        boolean videoEnabled = hasVideoEnabled();
        if (!videoEnabled) {
            return false;
        }

        int level = MeetRestrictions.getInstance().getLevels().attendeeVideoLevel;
        // Written as level != 1 rather than the usual ternary, with the same effect: only level 1
        // blocks. Outside a meeting attendeeVideoLevel stays 2.
        boolean m = level != 1;
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        return null != controls ? m && controls.getOverlay().isAttendeeVideoEnabled() : m;
    }

    public static boolean canJoinAudio() {
        // Gated on hasVideoEnabled(); after that, the overlay's video control decides, and with no
        // cached session the result is false.
        boolean videoEnabled = hasVideoEnabled();
        if (!videoEnabled) {
            return false;
        }
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        return null != controls ? controls.getOverlay().isVideoControlEnabled() : false;
    }

    public static boolean canUseTelephony() {
        // A true disable_telephony resource overrides every other source.
        if (FeatureFlags.getInstance().getBoolean(R.bool.disable_telephony)) {
            return false;
        }

        boolean branding = ChatSettingsStore.getInstance()
                .isMeetTelephonyEnabled();
        int level = MeetRestrictions.getInstance().getLevels().audioLevel;
        boolean bizPlan = ErrorHandler.hasTelephonyPackage();
        // During a meeting the plan must also include telephony for that meeting; outside one, the
        // plan package alone counts.
        if (LiveMeetManager.isMeetInProgress()) {
            if (bizPlan) {
                bizPlan = ErrorHandler.hasTelephonyPackageInMeet();
            }
        }

        boolean m = bizPlan && branding;
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (null != controls) {
            m = m && controls.getOverlay().isTelephonyEnabled();
        }
        Log.i("MXUIFeatureConfig",
                "hasTelephony bizPkg = " + bizPlan + " branding = " + branding + " tagSetting = " + level + " result = " + m);

        // Level 2 yields m, level 0 yields m, and level 1 yields false; the overlay check folded
        // into m applies at both levels 2 and 0.
        return level == 2 ? m : m && level == 0;
    }

    public static boolean hasVoipEnabled() {
        boolean branding = ChatSettingsStore.getInstance()
                .isMeetAudioShown();
        int level = MeetRestrictions.getInstance().getLevels().audioLevel;
        // Follows the same steps as canUseTelephony but without the resource switch, using the
        // voice packages and isMeetAudioShown. audioLevel is shared with telephony, so one
        // MEET_WITHOUT_AUDIO setting governs both.
        boolean bizPlan = ErrorHandler.hasVoipPackage();
        if (LiveMeetManager.isMeetInProgress()) {
            if (bizPlan) {
                bizPlan = ErrorHandler.hasVoipPackageInMeet();
            }
        }

        boolean m = bizPlan && branding;
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (null != controls) {
            m = m && controls.getOverlay().isVoipEnabled();
        }
        Log.i("MXUIFeatureConfig",
                "hasVOIP bizPkg = " + bizPlan + " branding = " + branding + " tagSetting = " + level + " result = " + m);
        return level == 2 ? m : m && level == 0;
    }

    public static boolean hasVideoEnabled() {
        boolean branding = ChatSettingsStore.getInstance()
                .isVideoEnabled();
        // Video has no plan check: branding and the overlay form m, and level 1 turns video off.
        // In a meeting, level 1 comes from MEET_WITHOUT_VIDEO set to anything other than "0".
        int level = MeetRestrictions.getInstance().getLevels().videoLevel;
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        boolean m = branding;
        if (null != controls) {
            m = m && controls.getOverlay().isVideoEnabled();
        }
        return level == 2 ? m : m && level == 0;
    }

    public static boolean isParticipantPanelEnabled() {
        int level = MeetRestrictions.getInstance().getLevels().participantLevel;
        // The policy flag has a negative sense, so it is inverted before the level rule. In a
        // meeting, level 0 needs MEET_WITHOUT_PARTICIPANT equal to "1", and any other non-empty
        // value gives level 1 and false.
        boolean m = MeetPolicy.getInstance().getFlags().participantPanelDisabled;
        return level == 2 ? !m : !m && level == 0;
    }

    public static boolean isInviteAllowed() {
        int level = MeetRestrictions.getInstance().getLevels().inviteLevel;
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        // With no cached session the overlay part counts as allowed, and only the level can
        // refuse.
        boolean m = controls != null ? controls.getOverlay().isInviteEnabled() : true;
        return level == 2 ? m : m && level == 0;
    }

    public static boolean isUnmuteAllowed() {
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        // No level or policy applies here; without a cached session, unmuting is allowed.
        return null != controls ? controls.getOverlay().isUnmuteAllowed() : true;
    }

    public static boolean isAttendeeUnmuteAllowed() {
        int level = MeetRestrictions.getInstance().getLevels().attendeeUnmuteLevel;
        // Only level 1 blocks. Outside a meeting the level mirrors the overlay's attendee-unmute
        // switch, which the overlay check below then tests again.
        boolean m = level != 1;
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        return null != controls ? m && controls.getOverlay().isAttendeeUnmuteEnabled() : m;
    }

    /** The host may unmute attendees (the meeting policy). */
    public static boolean isHostUnmuteEnabled() {
        return MeetPolicy.getInstance().getFlags().unMuteAttendeeForHost;
    }

    /** The presenter may unmute attendees (the meeting policy). */
    public static boolean isPresenterUnmuteEnabled() {
        return MeetPolicy.getInstance().getFlags().unMuteAttendeeForPresenter;
    }

    public static boolean isMeetLinkAllowed() {
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        // A cached overlay replaces the policy flag rather than combining with it.
        return null != controls ? controls.getOverlay().isMeetLinkEnabled() : MeetPolicy.getInstance().getFlags().meetLinkEnabled;
    }

    public static boolean canInviteViaSms() {
        // Three gates in order: invite allowed, meet link allowed, then the policy's SMS flag; the
        // first false one stops the rest.
        boolean m = isInviteAllowed();
        if (!m) {
            return false;
        }

        m = isMeetLinkAllowed();
        return m && MeetPolicy.getInstance().getFlags().inviteViaSms;
    }

    public static boolean isMeetChatEnabled(MeetControls controls) {
        // The security flag is checked first. A cached overlay then decides on its own; otherwise
        // either of the current group's chat switches is enough.
        boolean m = MEPClientInternal.hasSecurityFlagE(1);
        if (!m) {
            return false;
        }
        if (null != controls && controls.getOverlay() != null) {
            return controls.getOverlay().isChatEnabled();
        }

        GroupObject cfg = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
        return cfg.isHostPresenterChatEnabled() || cfg.isAttendeeChatEnabled();
    }

    public static boolean canShareScreen() {
        // Outside a meeting sharingLevel stays 2, so only the security flag, branding and the
        // policy flag decide.
        boolean m = MEPClientInternal.hasSecurityFlagE(2);
        if (!m) {
            return false;
        }

        boolean branding = ChatSettingsStore.getInstance()
                .isShareShown();
        int level = MeetRestrictions.getInstance().getLevels().sharingLevel;
        return level == 2 ? m && branding && MeetPolicy.getInstance()
                .getFlags().shareScreenEnabled : level == 0 && m && branding && MeetPolicy.getInstance()
                .getFlags().shareScreenEnabled;
    }

    public static boolean isShareFileAllowed() {
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        // With no cached session, file sharing counts as allowed.
        return null != controls ? controls.getOverlay().isShareFileEnabled() : true;
    }

    public static boolean canShareFile() {
        // Needs hasSecurityFlagE(4) first; outside a meeting shareFileLevel is never set and stays
        // 2.
        boolean m = MEPClientInternal.hasSecurityFlagE(4);
        if (!m) {
            return false;
        }

        int level = MeetRestrictions.getInstance().getLevels().shareFileLevel;
        // Same shape as canShareScreen, with isShareFileAllowed() as an extra condition.
        return level == 2 ? m && MeetPolicy.getInstance()
                .getFlags().shareDocumentEnabled && isShareFileAllowed() :
                level == 0 && m && MeetPolicy.getInstance()
                        .getFlags().shareDocumentEnabled && isShareFileAllowed();
    }

    public static boolean isRecordingAllowed() {
        // The group's recording switch is checked before any plan lookup, so when it is off no
        // other source is read.
        if (!MepCoreManager.getInstance()
                .getUserManager()
                .getCurrentGroup()
                .isRecordingMeetingsEnabled()) {
            return false;
        }

        // In a meeting the plan must also carry recording for that meeting; a cached overlay then
        // narrows the result further.
        boolean bizPlan = ErrorHandler.hasRecordingPackage();
        if (LiveMeetManager.isMeetInProgress()) {
            if (bizPlan) {
                bizPlan = ErrorHandler.hasRecordingPackageInMeet();
            }
        }
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        return null != controls ? bizPlan && controls.getOverlay().isRecordingEnabled() : bizPlan;
    }

    /**
     * The org records its meetings automatically (the host starts recording once two people are
     * in).
     */
    public static boolean isAutoRecordingEnabled() {
        // False when there is no board manager; otherwise the board manager answers.
        return MepCoreManager.getInstance().getBoardManager() != null
                && MepCoreManager.getInstance().getBoardManager().isAutoRecordingEnabled();
    }

    /**
     * Fixed at false; no state, flag or setting is read.
     */
    public static boolean isRecordingUnsupported() {
        return false;
    }

    public static boolean isClipUnsupported() {
        return false;
    }

    public static boolean isUserPresenceEnabled() {
        // Presence needs both the current group's presence setting and the userPresence switch,
        // which starts true.
        boolean m = MepCoreManager.getInstance()
                .getUserManager()
                .getCurrentGroup()
                .isPresenceStatusEnabled() && userPresence.get();
        Log.d("MXUIFeatureConfig", "isUserPresenceEnabled: {}",m);
        return m;
    }

    public static boolean isShowOooOnly() {
        // Returns the switch's current value, which starts false.
        boolean m = showOooOnly.get();
        Log.d("MXUIFeatureConfig", "isShowOOOOnly: {}",m);
        return m;
    }

    public static boolean useNewWorkbench() {
        return false;
    }

    public static boolean isLegacyMode() {
        return false;
    }

    public static boolean isBetaMode() {
        return false;
    }

    public static boolean isBrandingActive() {
        return ChatSettingsStore.getInstance()
                .isBrandingActive();
    }

    public static void setSharingRequested(boolean requested) {
        // Only stored here; isSharingRequested reads it back.
        sharingRequested = requested;
    }

    public static boolean isSharingRequested() {
        return sharingRequested;
    }

    public static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    /** The time limits on editing, deleting and finishing messages apply (the embedding switch). */
    public static boolean isTimeLimitEnabled() {
        return isFeatureEnabled();
    }

    /**
     * Files of every page type may be handled (FileListUtils refuses images, PDFs and media files
     * for deletion without it); only an embedding app would restrict them.
     */
    public static boolean isAnyFileAllowed() {
        return anyFileAllowed;
    }

    public static boolean isPanelVisible() {
        return panelVisible;
    }

    public static boolean isDownloadAllowed() {
        // The role decides which resource applies: internal users need
        // enable_download_for_internal_user, client users need enable_download_for_client_user,
        // and any other role depends on downloadEnabled alone.
        if (MyProfileInteractorImpl.getInstance()
                .getPermissions()
                .isInternalUser()) {
            return FeatureFlags.getInstance()
                    .getBoolean(R.bool.enable_download_for_internal_user) && downloadEnabled;
        } else if (MyProfileInteractorImpl.getInstance()
                .getPermissions()
                .isClientUser()) {
            return FeatureFlags.getInstance()
                    .getBoolean(R.bool.enable_download_for_client_user) && downloadEnabled;
        }

        return downloadEnabled;
    }

    public static boolean hasCapabilityBit1() {
        // Masks the low bit of FeatureConfig.getMaxCount(). For example, 3 gives true here and in
        // hasCapabilityBit2, while 2 gives false here and true there.
        return (FeatureConfig.getMaxCount() & 0x00000001) == 0x00000001;
    }

    public static boolean hasCapabilityBit2() {
        return (FeatureConfig.getMaxCount() & 0x00000002) == 0x00000002;
    }

    public static ChatData getConfig() {
        // Created on the first call; every later call returns the same ChatData.
        if (config == null) {
            config = new ChatData();
        }
        return config;
    }
}
