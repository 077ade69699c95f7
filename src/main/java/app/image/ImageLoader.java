/*
 * Loads images into Android views through Glide, from URLs, drawable resources or page thumbnail
 * files. The general path runs from displayImage through displayImageScaled and
 * displayImageWithScale to loadImage, each one filling in defaults for the next, while the avatar
 * and page methods build their own requests. Page thumbnails and group avatars first get a local
 * file through a download listener, and only then start Glide. A key stored in the view tag under
 * R.id.glide_image_view_tag lets a late callback be dropped once the view shows other content.
 */
package app.image;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import app.core2.ApplicationDelegate;
import app.core2.ItemCacheKey;
import app.feed.model.DecoratedFeed;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.ui.common.ImageSizes;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.AvatarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class ImageLoader {

    private static final String TAG = "N0";

    /**
     * Every request that sets a transition shares this factory; with cross-fade enabled, the
     * placeholder fades out while the image fades in.
     */
    private static DrawableCrossFadeFactory loaderOptions = new DrawableCrossFadeFactory.Builder()
            .setCrossFadeEnabled(true)
            .build();

    /**
     * Each call builds a new ObjectKey, but ObjectKey compares by the value it wraps, so all
     * returned keys are equal and work as one shared cache signature.
     */
    public static Key createCacheKey() {
        return new ObjectKey("image_v2");
    }

    public static void displayImage(String url, int defImgRes, int errImgRes,
                                    int width, int height, ImageView imgeView) {
        // Uses the memory cache, resizes to width by height and scales with CENTER_INSIDE.
        displayImageScaled(url, defImgRes, errImgRes, width, height, imgeView, false, true);
    }

    public static void displayImageScaled(String url, int defImgRes, int errImgRes,
                                    int width, int height, ImageView imageView, boolean memoryCache, boolean override) {
        displayImageWithScale(url, defImgRes, errImgRes, width, height, imageView, memoryCache,override, ScaleType.CENTER_INSIDE);
    }

    public static void displayImageWithScale(String url, int defImgRes, int errImgRes,
                                             int width, int height, ImageView imageView, boolean memoryCache, boolean override, ScaleType scaleType) {
        loadImage(url, defImgRes, errImgRes, width, height, imageView, memoryCache, override, null, scaleType);
    }

    public static void loadImage(String url, int defImgRes, int errImgRes,
                                 int width, int height, ImageView imageView, boolean memoryCache, boolean override, Transformation transformation, ScaleType scaleType) {
        // Returns before any Glide work, leaving only a log entry.
        if (imageView == null) {
            Log.e(TAG, "target is null");
            return;
        }

        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        // Despite its name, memoryCache true skips the memory cache, and false lets Glide use it.
        options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(memoryCache);
        // A resource id of zero or less means no placeholder or error image is set.
        if(defImgRes > 0) {
            options.placeholder(defImgRes);
        }
        if(errImgRes > 0) {
            options.error(errImgRes);
        }

        // Without override, Glide sizes the load from the view itself; with it, width and height
        // are used as given.
        if (override) { //means resize is needed
            options.override(width, height);
        }

        // Only three scale types map to a Glide scaling, and FIT_XY is handled by fitCenter; any
        // other type leaves scaling unset.
        if(scaleType == ScaleType.CENTER_INSIDE)
            options.centerInside();
        else if(scaleType == ScaleType.CENTER_CROP)
            options.centerCrop();
        else if(scaleType == ScaleType.FIT_XY) {
            options.fitCenter();
        }

        // Without a transformation or a scaling set above, dontTransform is applied, so the
        // options carry no transformation.
        if(transformation != null)
            options.transform(transformation);
        else if (!options.isTransformationSet())
            options.dontTransform();

        // The application context ties the request to no activity lifecycle, so leaving a screen
        // does not cancel it; into still cancels an earlier request on the same view.
        Glide.with(ApplicationDelegate.getContext())
                .load(url)
                .apply(options)
                .transition(DrawableTransitionOptions.with(loaderOptions))
                .into(imageView);
    }

    public static void loadAvatar(AvatarView avatarView, int defImgRes, String url) {

        // An empty or null url makes the request load the default resource itself, and every such
        // request carries the constant signature from createCacheKey.
        RequestBuilder<Drawable> request = Glide.with(ApplicationDelegate.getContext())
                .load(!TextUtils.isEmpty(url) ? url : defImgRes)
                .signature(createCacheKey());

        RequestOptions options = RequestOptions.placeholderOf(defImgRes)
                                              .placeholder(defImgRes);

        // Corners are rounded by 4 dp, converted to pixels for the current display.
        request.apply(options).apply(RequestOptions.bitmapTransform(new RoundedCorners(UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 4.0F)))).into(avatarView);
    }

    public static void loadAvatarWithDefault(AvatarView avatarView, Key avatar, int defImgRes) {
        loadAvatarTransformed(avatarView, avatar, defImgRes, null);
    }

    /**
     * With a transformation, the resource is transformed; without one, dontTransform keeps it as
     * decoded. Either way the avatar key is the signature, so a new key forces a fresh load
     * instead of reusing a cached copy.
     */
    public static void loadAvatarTransformed(AvatarView avatarView, Key avatar, int defImgRes, Transformation transformation) {
        if(transformation != null)
            Glide.with(ApplicationDelegate.getContext()).load(defImgRes).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                    .transform(transformation)
                    .signature(avatar)
            ).transition(DrawableTransitionOptions.with(loaderOptions)).into(avatarView);
        else
            Glide.with(ApplicationDelegate.getContext()).load(defImgRes).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                    .signature(avatar)
                    .dontTransform()
            ).transition(DrawableTransitionOptions.with(loaderOptions)).into(avatarView);
    }

    public static void loadAvatarForUser(AvatarView avatarView, Key avatar, String url) {

        // With no url, the avatar Key object itself becomes the model and also serves as the
        // signature below; skipping the memory cache makes every call decode again.
        RequestBuilder<Drawable> request = Glide.with(ApplicationDelegate.getContext())
                .load(!TextUtils.isEmpty(url) ? url : avatar)
                .skipMemoryCache(true);

        RequestOptions options = RequestOptions.signatureOf(avatar);

        request.apply(options).apply(RequestOptions.bitmapTransform(new RoundedCorners(UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 4.0F)))).into(avatarView);
    }

    public static void loadUserAvatar(ImageView imageView, String url) {
        loadUserAvatarOptional(imageView, url, false);
    }

    public static void loadUserAvatarOptional(ImageView imageView, String url, boolean memoryCache) {
        int imgRes = R.drawable.user_default_avatar;
        // Width and height come from ImageSizes.sizes[0] and [1], and the default avatar serves as
        // both placeholder and error image.
        displayImageScaled(url, imgRes,imgRes, ImageSizes.sizes[0], ImageSizes.sizes[1], imageView, memoryCache, true);
    }

    public static void loadAvatarPicture(final DecoratedFeed tender, final BoardUserGroup userGroup, final MXAvatarImageView avatarView) {
        if (tender == null || userGroup == null) {
            return;
        }

        // The key is built as objectId/id/pictureSequence from the feed and the group, so a new
        // picture sequence gives a new key.
        final String key = String.format("%s/%s/%s",
                tender.getFeed().getObjectId(), tender.getFeed().getId(),
                userGroup.getPictureSequence());

        // Work continues only when the view tag already holds this same key. This method reads the
        // tag but never sets it, so a view whose tag was not set to this key gets nothing.
        if (!TextUtils.isEmpty((String) avatarView.getTag(R.id.glide_image_view_tag))
                && !TextUtils.isEmpty(key)
                && TextUtils.equals((String) avatarView.getTag(R.id.glide_image_view_tag), key)) {
            // An inherited and shared group shows the default inbox icon unless it has a picture
            // and is not disabled, and in that case no download starts.
            if (userGroup.isInheritedAndShared() // focus on inherited and shared
                    && !(userGroup.hasPicture() && !userGroup.isDisabled())) {// doesn't have picture or disabled, show placeholder
                // set default bitmap
                if (TextUtils.equals(key, (String) avatarView.getTag(R.id.glide_image_view_tag))) {
                    avatarView.setAvatarPictureResource(R.drawable.ic_inbox_default);
                }
                return;
            }

            AvatarUtils.downloadAvatar(userGroup, new EntityBase.OnDownloadListener() {

                @Override
                public void onProgress(String path, long downloadedSize, long totalSize) {
                }

                @Override
                public void onComplete2(String path, String localPath) {
                    if (avatarView == null) return;
                    // The download can finish after the view was rebound, so the avatar, with the
                    // group's initials, is shown only while the tag still equals the key.
                    if (TextUtils.equals(key, (String) avatarView.getTag(R.id.glide_image_view_tag))) {
                        avatarView.showAvatar(localPath, UserNames.getUserInitials(userGroup));
                    }
                }

                @Override
                public void onError10(String path, int errorCode, String errorMsg) {
                    // Errors are only logged, and the view keeps whatever it already showed.
                    Log.e("OnDownloadListener","downloadAvatar2x errorCode={}, message={}", errorCode, errorMsg);
                }

            });
        }
    }

    public static void loadAvatarResource(AvatarView avatarView, int defImgRes, String imageUrl) {

        RequestBuilder<Drawable> request = Glide.with(ApplicationDelegate.getContext()).load(imageUrl);
        // dontAnimate turns off the transition, so the image replaces the placeholder at once.
        request.dontAnimate();

        request.apply(RequestOptions.placeholderOf(defImgRes)).into(avatarView);

    }

    public static void loadPageThumbnail(final BinderPage page, final ImageView view) {
        // Passing -1 for both sides selects the page-based placeholder in loadPageThumbnailSized.
        loadPageThumbnailSized(page, view, -1, -1);
    }

    public static void loadPageThumbnailSized(final BinderPage page, final ImageView view, int w, int h) {
        if (page == null || view == null) {
            return;
        }

        // cache key kept in the image view tag
        final String cacheKey = String.format("%s/%s/%s",
            page.getObjectId(), page.getId(),
            page.getThumbnail());

        // A view already tagged with this key is loading or showing this thumbnail, so the call
        // does nothing. A changed thumbnail value gives a new key and a reload.
        if (!TextUtils.isEmpty((String) view.getTag(R.id.glide_image_view_tag))
                && !TextUtils.isEmpty(cacheKey)
                && TextUtils.equals((String) view.getTag(R.id.glide_image_view_tag), cacheKey)) {
            return;
        }

        // The tag is set before the asynchronous lookup so the callbacks can tell whether the view
        // still belongs to this page.
        view.setTag(R.id.glide_image_view_tag, cacheKey);

        // When w and h are both zero or more, a placeholder of that size is built; a negative
        // value on either side falls back to a placeholder built from the page.
        final Drawable defaultDrawable;

        // load placeholder
        if (w >= 0 && h >= 0) {
            defaultDrawable = PageHelper.createPlaceholder(w, h);
        } else {
            defaultDrawable = PageHelper.createPageDrawable(page);
        }

        view.setImageDrawable(defaultDrawable);
        // On API 29 and later in a dark theme, force dark is turned off for this view so the
        // system does not invert the thumbnail's colours.
        if (Build.VERSION.SDK_INT >= 29 &&
                AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
            view.setForceDarkAllowed(false);
        }

        // load page disk cache file to download
        page.ensureThumbnailPath(new EntityBase.OnDownloadListener() {

            @Override
            public void onProgress(String path, long downloadedSize, long totalSize) {
            }

            @Override
            public void onComplete2(String path, String localPath) {
                // No local path means no image will replace the placeholder, so its paint is set
                // to white; the cast treats the placeholder as a ShapeDrawable.
                if (TextUtils.isEmpty(localPath) && defaultDrawable != null) {
                    ((ShapeDrawable)defaultDrawable).getPaint().setColor(Color.WHITE);
                }

                if (view == null) {
                    return;
                }

                // The load is skipped if the tag changed during the lookup, so a reused list cell
                // never shows another page's thumbnail.
                if (TextUtils.equals(cacheKey, (String)view.getTag(R.id.glide_image_view_tag))) {
                    RequestBuilder<Drawable> request = Glide.with(ApplicationDelegate.getContext())
                        .asDrawable()
                        .load(localPath);

                    RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC);

                    // The signature pairs the page's cache key with the placeholder instance.
                    // Drawables compare by identity, so each new placeholder gives a different
                    // signature from earlier calls.
                    request.apply(
                            RequestOptions.signatureOf(new ObjectKey(java.util.Arrays.asList(ItemCacheKey.of(page), defaultDrawable)))
                                    .centerInside())
                            .transition(DrawableTransitionOptions.with(loaderOptions))
                            .into(view);
                }
            }

            @Override
            public void onError10(String path, int errorCode, String errorMsg) {
                Log.e("OnDownloadListener","loadPageThumbnail failed with errorCode = {}, errorMessage = {}",
                        errorCode, errorMsg);
                // Clearing the tag, only while it still holds this key, lets the next call for the
                // same page try again instead of returning early.
                if (TextUtils.equals(cacheKey, (String) view.getTag(R.id.glide_image_view_tag))) {
                    view.setTag(R.id.glide_image_view_tag, null);
                }
            }
        });
    }

    public static void loadPageImage(BinderPage page, ImageView view, int defImgRes) {
        loadPageImageWithPlaceholder(page, view, -1, -1, defImgRes);
    }

    public static void loadPageImageWithPlaceholder(final BinderPage page, final ImageView view, int imgWidth, int imgHeight, int defImgRes) {
        if (page == null || view == null) {
            return;
        }

        // The default resource shows at once, before the thumbnail path is known.
        view.setImageResource(defImgRes);

        final RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC);
        // CenterCrop runs first, then corners are rounded by the dimen_6 size in pixels, so the
        // rounding applies to the cropped shape.
        options.transforms(new CenterCrop(),new RoundedCorners(ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_6)));

        // Applied only when both sizes are positive; otherwise Glide sizes the load from the view.
        if (imgWidth > 0 && imgHeight > 0) {
            options.override(imgWidth, imgHeight);
        }
        if (defImgRes> 0) {
            options.error(defImgRes);
        }

        // The page's cache key is the signature, so cache entries follow that key and not the file
        // path alone.
        options.signature(ItemCacheKey.of(page));

        // load page disk cache file to download
        page.ensureThumbnailPath(new EntityBase.OnDownloadListener() {

            @Override
            public void onProgress(String path, long downloadedSize, long totalSize) {
            }

            @Override
            public void onComplete2(String path, String localPath) {
                // Unlike loadPageThumbnailSized, there is no tag check here, so the load always
                // goes into this view once the path arrives.
                if (view != null) {

                    Glide.with(ApplicationDelegate.getContext())
                            .asDrawable()
                            .load(localPath)
                            .apply(options)
                            .transition(DrawableTransitionOptions.with(loaderOptions))
                            .into(view);
                }
            }

            @Override
            public void onError10(String path, int errorCode, String errorMsg) {
                // The error is only logged, and the default resource stays in place.
                Log.e("OnDownloadListener","loadPageThumbnail failed with errorCode = {}, errorMessage = {}",
                        errorCode, errorMsg);
            }

        });
    }

    public static void loadDefaultAvatarSecondary(ImageView imageView, String url) {
        int imgRes = R.drawable.user_default_avatar2;
        // Works like loadUserAvatarOptional with the memory cache on, but uses the secondary
        // default avatar.
        displayImageScaled(url, imgRes,imgRes, ImageSizes.sizes[0], ImageSizes.sizes[1], imageView, false, true);
    }

    public static void loadImageWithError(String url, final ImageView imageView, int radiusInPx){
        Context context = imageView.getContext();

        // Glide.with throws for a destroyed activity, so the load is skipped in that case.
        if( context instanceof Activity && ((Activity)context).isDestroyed())
            return;

        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        // Crops to fill first, then rounds the corners by radiusInPx; no placeholder or error
        // image is set.
        options.transforms(new CenterCrop(),new RoundedCorners(radiusInPx));

        // Glide.with(imageView) ties the request to the lifecycle of the view's host, unlike the
        // application-context calls above.
        Glide.with(imageView)
                .load( url)
                .apply(options)
                .into(imageView);
    }
}
