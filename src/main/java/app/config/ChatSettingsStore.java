/*
 * Lazily created singleton over a BrandingInteractorImpl that serves organisation settings and
 * branding image paths and downloads. Integer settings are read with a default, and any non-zero
 * value counts as true. Methods with listener in their names start image downloads, while the
 * server and URL getters return stored image paths. User-type checks read MepCoreManager's user
 * config instead of the store, and many methods just forward to another one.
 */
package app.config;

import app.branding.BrandingManager;

import android.text.TextUtils;

import app.binder.BrandingInteractor;
import app.binder.BrandingInteractorImpl;
import app.collab.MepCoreManager;
import app.config.FeatureFlags;
import app.model.EntityBase;

import com.belrazo.mepsdk.R;

public class ChatSettingsStore {

    /**
     * Volatile, so a thread that sees a non-null instance after the unlocked check also sees it
     * fully constructed.
     */
    private static volatile ChatSettingsStore instance;

    private BrandingInteractor store = new BrandingInteractorImpl();

    private ChatSettingsStore() {
    }

    /**
     * getApiServer is reached only when Show_Note_Watermark is non-zero and Note_Watermark_Image
     * holds a non-empty path.
     */
    public static void refreshNoteWatermark() {
        if (getInstance().isNoteWatermarkShown()) {
            if (getInstance().hasWatermarkImage()) {
                getInstance().getApiServer();
            }
        }
    }

    public static ChatSettingsStore getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer test from each building an
        // instance.
        if (instance == null) {
            synchronized (ChatSettingsStore.class) {
                if (instance == null) {
                    instance = new ChatSettingsStore();
                }
            }
        }
        return instance;
    }

    public boolean shouldHideBrandLogo() {

        // The boolean feature-flag resource hides the logo regardless of branding; otherwise the
        // store's vendor-logo setting decides.
        if (FeatureFlags.getInstance().getBoolean(R.bool.hide_belrazo_logo)) {
            return true;
        }
        return store.isVendorLogoHidden();
    }

    public void clearStore() {
        if (store != null) {
            store.cleanup();
        }
    }

    public boolean isAutoJoinAudioDisabled() {
        // Defaults to 1 when unset, so auto-join audio counts as disabled unless 0 is stored.
        return store.getInt("Disable_Auto_Join_Meet_Audio", 1) != 0;
    }

    public void addConfigListener(EntityBase.OnDownloadListener listener) {
        // Each of the six listener methods starts one image download and passes the listener to
        // it; this one downloads the main-colour rectangle logo.
        store.fetchMainColorRectangleLogo(listener);
    }

    public void addMeetingListener(EntityBase.OnDownloadListener listener) {
        store.fetchDefaultProjectHeadImg(listener);
    }

    public void removeConfigListener(EntityBase.OnDownloadListener listener) {
        store.fetchMainColorSquareLogo(listener);
    }

    public void addAccessListener(EntityBase.OnDownloadListener listener) {
        store.fetchPoweredByLogo(listener);
    }

    public void removeAccessListener(EntityBase.OnDownloadListener listener) {
        store.fetchMainWhiteRectangleLogo(listener);
    }

    public void removeMeetingListener(EntityBase.OnDownloadListener listener) {
        store.fetchMainWhiteSquareLogo(listener);
    }

    public String getApiServer() {
        // Returns the record watermark path. The other server and URL getters below likewise
        // return stored branding image paths.
        return store.getRecordWaterMarkPath();
    }

    public String getWebServer() {
        return store.getBinderCoverPath();
    }

    public String getMeetServer() {
        return store.getDefaultProjectHeadImgPath();
    }

    public String getOrgDownloadLink() {
        // The only getter that returns a plain string setting; it gives null when the setting is
        // unset.
        return store.getString("OrgConfig_DownloadLink_Android", null);
    }

    public String getAppName() {
        return store.getMainColorSquareLogoPath();
    }

    public String getSupportUrl() {
        return store.getPoweredByLogoPath();
    }

    public String getPrivacyUrl() {
        return store.getMainWhiteRectangleLogoPath();
    }

    public String getTermsUrl() {
        return store.getMainWhiteSquareLogoPath();
    }

    public boolean isNoteWatermarkShown() {
        // Unlike the other switches, this one defaults to 0, so the note watermark stays off
        // unless it is set.
        return store.getInt("Show_Note_Watermark", 0) != 0;
    }

    public boolean hasWatermarkImage() {
        String path = store.getString("Note_Watermark_Image", null);
        // A null path and an empty path both count as no image.
        return !TextUtils.isEmpty(path);
    }

    public boolean isMeetTelephonyEnabled() {
        return store.getInt("Enable_Meet_Telephony", 1) != 0;
    }

    public boolean isEnterpriseUser() {
        // Reads the user config rather than the branding store, as isProfessionalUser does.
        return MepCoreManager.getInstance().getUserManager().getUserConfig().isEnterpriseUser();
    }

    public boolean isMeetAudioShown() {
        return store.getInt("Show_Meet_Audio", 1) != 0;
    }

    public boolean isVideoEnabled() {
        return store.getInt("Show_Meet_Video", 1) != 0;
    }

    /** The org's branding applies on this device (BrandingManager does not switch it off). */
    public boolean isBrandingActive() {
        // Decided by BrandingManager, not by the store.
        return BrandingManager.getInstance().isBrandingEnabled();
    }

    public boolean isPresenceIndicatorShown() {
        return store.getInt("Show_Presence_Indicator", 1) != 0;
    }

    public boolean isProfessionalUser() {
        return MepCoreManager.getInstance().getUserManager().getUserConfig().isProfessionalUser();
    }

    public boolean isShareShown() {
        return store.getInt("Show_Share", 1) != 0;
    }

    /**
     * The organization's logo (square, main colour) and its download when the file is absent.
     */
    public String getLogoPath() {
        return store.getMainColorSquareLogoPath();
    }

    public void downloadLogo(EntityBase.OnDownloadListener listener) {
        store.fetchMainColorSquareLogo(listener);
    }

    /**
     * The default project header image and its download.
     */
    public String getBannerUrl() {
        return store.getDefaultProjectHeadImgPath();
    }

    public void fetchBannerUrl(EntityBase.OnDownloadListener listener) {
        store.fetchDefaultProjectHeadImg(listener);
    }

    public String getDefaultCoverPath() {
        return store.getBinderCoverPath();
    }

    public String getUpgradeUrl() {
        return getOrgDownloadLink();
    }

    public boolean isFileShareEnabled() {
        return isShareShown();
    }

    public boolean isPoweredByHidden() {
        // Reads only the vendor setting, while shouldHideBrandLogo also checks the feature-flag
        // resource first.
        return store.isVendorLogoHidden();
    }

    public boolean isBelrazoLogoHidden() {
        return shouldHideBrandLogo();
    }

    public void reset() {
        // reset and clearAll both reach clearStore, which asks the store to clean up.
        clearStore();
    }

    public void clearAll() {
        clearStore();
    }
}
