package app.binder;

import app.model.EntityBase.OnDownloadListener;

/**
 * Branding assets and settings for the current org.
 */
public interface BrandingInteractor {
    /**
     * Drops cached properties so the next read reloads them.
     */
    void cleanup();

    /**
     * Get binder cover image file path.
     */
    String getBinderCoverPath();

    /**
     * Get main white square logo image file path.
     */
    String getMainWhiteSquareLogoPath();

    /**
     * Get main white rectangle logo image file path.
     */
    String getMainWhiteRectangleLogoPath();

    /**
     * Get default project head image file path.
     */
    String getDefaultProjectHeadImgPath();

    /**
     * Get the 'Powered by' logo image file path.
     */
    String getPoweredByLogoPath();

    /**
     * Get main color square logo image file path.
     */
    String getMainColorSquareLogoPath();

    /**
     * Record watermark image path.
     */
    String getRecordWaterMarkPath();

    /**
     * Returns defValue when the key is absent.
     */
    String getString(String name, String defValue);

    /**
     * Returns defValue when the key is absent or not numeric.
     */
    int getInt(String name, int defValue);

    /**
     * Check if the vendor logo is hidden.
     */
    boolean isVendorLogoHidden();

    /**
     * Fetch main color rectangle logo image
     */
    void fetchMainColorRectangleLogo(OnDownloadListener listener);

    /**
     * Fetch main white square logo image
     */
    void fetchMainWhiteSquareLogo(OnDownloadListener listener);

    /**
     * Fetch main white rectangle logo image
     */
    void fetchMainWhiteRectangleLogo(OnDownloadListener listener);

    /**
     * Fetch default project head image.
     */
    void fetchDefaultProjectHeadImg(OnDownloadListener listener);

    /**
     * Fetch the 'Powered by' logo image.
     */
    void fetchPoweredByLogo(OnDownloadListener listener);

    /**
     * Fetch main color square logo image
     */
    void fetchMainColorSquareLogo(OnDownloadListener listener);

    /** The org's square logo, used as the user's org avatar: getMainColorSquareLogoPath. */
    default String getAvatarPath() {
        return getMainColorSquareLogoPath();
    }

    default void downloadAvatar(OnDownloadListener listener) {
        fetchMainColorSquareLogo(listener);
    }
}
