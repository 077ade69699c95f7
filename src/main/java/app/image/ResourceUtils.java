package app.image;

import android.text.TextUtils;

import app.model.Resource;

/** Checks on a feed's resource (its file). */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** The resource exists and can be fetched (it has a URL or a content path). */
    public static boolean isAvailable(Resource resource) {
        return resource != null
                && (!TextUtils.isEmpty(resource.getUrl()) || !TextUtils.isEmpty(resource.getContentPath()));
    }
}
