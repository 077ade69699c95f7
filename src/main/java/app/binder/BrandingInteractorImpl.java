/*
 * Resolves organization branding for the UI. Image paths and the vendor-logo flag are read
 * synchronously from the ApiClient's string and boolean properties, keyed by the org id. Fetch
 * calls instead send a RETRIEVE_PROPERTY request for one branding property and report through the
 * listener, wrapped in an UploadCallback. The org id and the generic key/value properties both
 * come from the MyProfileInteractorImpl singleton; the properties are turned into JSON once and
 * cached until cleanup. Every fetch method goes through downloadMainLogo, and five of the seven
 * path getters go through getBrandingPath; the methods in each group differ only by property name.
 */
package app.binder;

import com.belrazo.util.Log;

import app.model.EntityBase.OnDownloadListener;
import app.update.UploadCallback;
import app.update.TracerManager;
import app.util.StringUtils;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import api.Remote.ApiClient;
import api.json.JsonRequest;

public class BrandingInteractorImpl implements BrandingInteractor {
    private static final String TAG = BrandingInteractorImpl.class.getSimpleName();

    private final ApiClient client;
    /**
     * JSON form of the profile, filled lazily by getProperties and dropped by cleanup; it is null
     * until the first read that finds a profile.
     */
    private JSONObject cachedProps;

    public BrandingInteractorImpl() {
        this.client = TracerManager.getTracer();
    }

    /**
     * Takes the org id from the profile's getAvatarUrl and gives null when no profile instance
     * exists; getBrandingPath, downloadMainLogo and isVendorLogoHidden treat that like an empty
     * id.
     */
    private String getOrgId() {
        MyProfile util = MyProfileInteractorImpl.getInstance();

        return util != null ? util.getAvatarUrl() : null;
    }

    /**
     * With no client, a fresh empty JSONObject is returned each time, so lookups fall back to
     * their defaults. With a client, the first call that finds a profile caches its JSON. If no
     * profile exists yet, the cache stays null and null is returned, and a later call tries again.
     */
    private JSONObject getProperties() {
        if (client != null) {
            if (cachedProps == null) {
                MyProfile util = MyProfileInteractorImpl.getInstance();
                if (util != null) cachedProps = util.toJson();
            }

            return cachedProps;
        }

        return new JSONObject();
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup: ");
        // Only the cached JSON is dropped; the next getString or getInt rebuilds it from the
        // current profile.
        cachedProps = null;
    }

    @Override
    public String getString(String key, String defValue) {
        JSONObject props = getProperties();

        // getProperties can return null when no profile is available, and the default then
        // applies; for example, getInt("x", 5) with no profile gives 5.
        if (props != null) {
            return props.optString(key, defValue);
        }

        return defValue;
    }

    @Override
    public int getInt(String name, int defValue) {
        JSONObject props = getProperties();

        if (props != null) {
            return props.optInt(name, defValue);
        }

        return defValue;
    }

    @Override
    public boolean isVendorLogoHidden() {
        boolean hidden = false;

        // A null or empty org id skips the lookup, so the flag reads false.
        String orgId = getOrgId();
        if (!StringUtils.isEmpty(orgId)) {
            hidden = client.getBooleanProperty(orgId, "", "org_is_hide_belrazo_logo");
        }

        return hidden;
    }

    @Override
    public String getBinderCoverPath() {
        // Unlike getBrandingPath, this queries the client with whatever getOrgId returned, null
        // included.
        return client.getStringProperty(getOrgId(), "", "branding_binder_cover_path");
    }

    @Override
    public String getMainWhiteSquareLogoPath() {
        return getBrandingPath("branding_main_white_square_logo_path");
    }

    @Override
    public String getMainWhiteRectangleLogoPath() {
        return getBrandingPath("branding_main_white_rectangle_logo_path");
    }

    @Override
    public String getDefaultProjectHeadImgPath() {
        return getBrandingPath("branding_default_project_head_img_path");
    }

    @Override
    public String getPoweredByLogoPath() {
        return getBrandingPath("branding_white_powerby_logo_path");
    }

    @Override
    public String getMainColorSquareLogoPath() {
        return getBrandingPath("branding_main_color_square_logo_path");
    }

    @Override
    public String getRecordWaterMarkPath() {
        // Same direct lookup as getBinderCoverPath, with no org id check.
        return client.getStringProperty(getOrgId(), "", "branding_record_water_mark_path");
    }

    @Override
    public void fetchMainColorRectangleLogo(OnDownloadListener listener) {
        downloadMainLogo("branding_main_color_rectangle_logo_path", listener);
    }

    @Override
    public void fetchMainWhiteSquareLogo(OnDownloadListener listener) {
        downloadMainLogo("branding_main_white_square_logo_path", listener);
    }

    @Override
    public void fetchMainWhiteRectangleLogo(OnDownloadListener listener) {
        downloadMainLogo("branding_main_white_rectangle_logo_path", listener);
    }


    @Override
    public void fetchPoweredByLogo(OnDownloadListener listener) {
        downloadMainLogo("branding_white_powerby_logo_path", listener);
    }

    @Override
    public void fetchDefaultProjectHeadImg(OnDownloadListener listener) {
        downloadMainLogo("branding_default_project_head_img_path", listener);
    }

    @Override
    public void fetchMainColorSquareLogo(OnDownloadListener listener) {
        downloadMainLogo("branding_main_color_square_logo_path", listener);
    }

    public void downloadMainLogo(String path, OnDownloadListener listener) {
        String orgId = getOrgId();

        // A fresh random id is made per call, so two fetches of the same logo are separate
        // requests.
        String requestId = UUID.randomUUID().toString();

        // Without an org id no request goes out. A listener, when given, gets onError with an
        // empty string, -1 and an empty string; a null listener gets nothing, not even the log
        // line.
        if (!StringUtils.isNullOrEmpty(orgId)) {
            retrieveProperty(path, requestId, orgId, new UploadCallback(path, listener));
        } else {
            if (listener != null) {
                Log.w(TAG, "downloadMainLogo: org id is empty!!");
                listener.onError("", -1, "");
            }
        }
    }

    /**
     * Returns null when there is no org id; otherwise returns the client's string property for
     * that org under the given name.
     */
    public String getBrandingPath(String property) {
        String path = null;
        String orgId = getOrgId();
        if (!StringUtils.isNullOrEmpty(orgId)) {
            path = client.getStringProperty(orgId, "", property);
        }

        return path;
    }

    protected void retrieveProperty(String property, final String requestId, String id, final ApiClient.ResponseCallback callback) {
        // With no client the request is dropped and the callback is never called.
        if (client == null) {
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(requestId);
        req.setObjectId(id);
        // Only the one property named by the caller is requested, as a single-element list.
        req.putData("properties", Arrays.asList(property));

        // Progress reporting is turned on only when there is a callback to receive the responses.
        if (callback != null) {
            req.setReportProgress(true);
        }

        client.sendRequest(req, callback);
    }
}
