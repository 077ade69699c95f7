/*
 * Static helpers for BinderPage and File2 entities; most of them classify a page by its numeric
 * page type to decide support, annotation, copying, previewing, rendering, rotation, titles and
 * labels. renderPage creates or decodes a page bitmap and hands it to drawOverlays, which parses
 * each element's SVG through drawElement and draws it on one Canvas. loadImageInto tags an
 * ImageView with a binder/page/revision key and asks the page to download its original image;
 * Glide loads the result only if the view still carries that key. Location helpers read an address
 * from a geo_location JSON tag, and some predicates also depend on MEPClientInternal security
 * flags or session permissions.
 */
package app.image;

import app.core2.ApplicationDelegate;
import app.core2.ItemCacheKey;
import app.annotation.SvgElement;
import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.files.PageElementsSource;
import app.media3.ImageProcessor;
import app.meet.client.MEPClientInternal;
import app.model.BinderElement;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import svg.Queries;
import app.util.StringUtils;
import app.ui.callback.FileActions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.common.UiSizes;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class PageHelper {

    /**
     * Shared by the log calls in this class, including the anonymous callbacks in drawElement
     * through getLogTag.
     */
    private static final String logTag = "I";

    /**
     * 复制地址
     */
    public static void copyLocation(BinderPage page){
        if (page == null) {
            return;
        }

        // getLocationAddress yields null for any page that is not type 90 or lacks a parsable
        // geo_location tag. In that case nothing is copied and no toast is shown.
        String address = getLocationAddress(page);
        if (address == null) {
            return;
        }

        ToastUtil.copyText(ApplicationDelegate.getContext(), address);
        UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    /**
     * Decode the page image and draw the overlays on it
     * It's time consuming, DON'T call it in UI thread.
     *
     * @param ctx helper to access {@link PageElementsSource}
     * @param page the page to be shown
     * @param drawOverlays draw overlays(annotation, hand writing, etc) or not
     * @return the bitmap to be draw with overlays or null if error occurs.
     */
    public static Bitmap renderPage(PageElementsSource ctx, BinderPage page, boolean drawOverlays) {
        if (ctx == null || page == null) {
            return null;
        }

        Bitmap bitmap;
        // Type 0 pages get a blank white ARGB_8888 bitmap at the page's own width and height.
        // Catching Throwable also covers a zero or negative size, which makes createBitmap throw,
        // and an OutOfMemoryError for a very large page.
        if (page.getPageType() == 0) {
            // White board has no file
            try {
                int width = (int)page.getWidth();
                int height = (int)page.getHeight();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                drawOverlays(bitmap, ctx, page, drawOverlays);
                return bitmap;
            } catch (Throwable t) {
                Log.e(logTag, "Error when draw image.{}", t);
                return null;
            }
        }

        // Check file path
        String filePath = page.getFilePath();
        // For types 10 and 50, hasContent repeats the file path test. For types 20, 30, 40 and 70
        // it needs non-empty HTML, so such a page with a path but no HTML still returns null.
        if (TextUtils.isEmpty(filePath) || !hasContent(page)) {
            return null;
        }

        try {
            int width = (int)page.getWidth();
            int height = (int)page.getHeight();
            // drawOverlays wraps the bitmap in a Canvas, which needs a mutable bitmap. It returns
            // at once on a null bitmap, so a decode that yields null is returned as null.
            bitmap = BitmapUtil.decodeFileSampledMutable(filePath, width, height, true);
            drawOverlays(bitmap, ctx, page, drawOverlays);
        } catch (Throwable t) {
            Log.e(logTag, "Error when draw image.{}", t);
            return null;
        }
        return bitmap;
    }

    /**
     * display page image
     *
     * @param page   Page
     * @param imageView ImageView
     */
    public static void showPageImage(BinderPage page,
                                     ImageView imageView) {
        // The placeholder takes the page's scaled size from createPageDrawable and stays in the
        // view until the downloaded image is loaded.
        Drawable placeholder = createPageDrawable(page);
        loadImageInto(page, imageView, placeholder);
    }

    public static void loadImageInto(BinderPage page,
                                     ImageView imageView,
                                     Drawable placeholder) {
        if (page == null || imageView == null) {
            return;
        }
        // For binder b1, page p7 at revision 3 the key is "b1/p7/3". A new revision gives a new
        // key and so forces a reload.
        final String key = String.format("%s/%s/%s", page.getBinderId(), page.getId(), page.getRevision());
        String tag = (String) imageView.getTag(R.id.glide_image_view_tag);
        // A view already tagged with the same key is left alone, so rebinding the same page
        // revision does not restart the download or flash the placeholder.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(key) && TextUtils.equals(tag, key)){
            return;
        }
        // The tag is written before the placeholder and the download so that both callbacks can
        // compare against it later.
        imageView.setTag(R.id.glide_image_view_tag, key);
        imageView.setImageDrawable(placeholder);
        page.downloadOriginalImage(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgress(String id, long completedBytes , long totalBytes) {

            }

            @Override
            public void onComplete(String id, String url) {
                // If the view was rebound to another key in the meantime, the result is dropped
                // rather than shown in the wrong view.
                if (imageView != null && TextUtils.equals(key, (String) imageView.getTag(R.id.glide_image_view_tag))) {
                    // The ItemCacheKey signature makes Glide's cache entries differ per page, and
                    // DiskCacheStrategy.NONE keeps this image out of Glide's disk cache.
                    RequestOptions options = RequestOptions.signatureOf(ItemCacheKey.of(page))
                            .centerCrop().placeholder(placeholder);
                    options = options.diskCacheStrategy(DiskCacheStrategy.NONE);
                    // Loading through the application context ties the request to the
                    // application's lifecycle rather than to an activity's.
                    Glide.with(ApplicationDelegate.getContext())
                            .asDrawable().load(url)
                            .apply(options.centerCrop())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView);
                }
            }

            @Override
            public void onError(String id, int errorCode, String message) {
                Log.e("OnDownloadListener", "downloadOriginalImage errorCode={}, message={}", errorCode, message);
                // The tag is cleared only while it still holds this key. This lets a later call
                // for the same page retry instead of being skipped by the key check.
                if (TextUtils.equals(key, (String) imageView.getTag(R.id.glide_image_view_tag))) {
                    imageView.setTag(R.id.glide_image_view_tag, null);
                }
            }
        });
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * check if the page has a location address
     * @param page The page to be checked
     */
    public static boolean hasLocation(BinderPage page) {
        return !TextUtils.isEmpty(getLocationAddress(page));
    }

    /**
     * check if the orginal file of a midea can be downloaded
     * @param file The file/page to be checked
     */
    public static boolean canDownloadOriginal(EntityBase file) {
        // A File2 is judged by its first page. A null entity, another class, or a file without
        // pages gives false.
        BinderPage page = null;
        if (file instanceof BinderPage) {
            page = (BinderPage)file;
        } else if (file instanceof File2) {
            page = ((File2)file).getFirstPage();
        }

        if (page == null) return false;

        // Only source type 10 is gated, by the session's image-download permission; every other
        // source type may be downloaded.
        if (page.getSourceType() == 10) {
            return SessionManager.getInstance().getPermissions().isImageDownloadEnabled();
        }

        return true;
    }

    /**
     * check if the page has subpages
     * @param page The page to be checked
     */
    public static boolean hasSubPages(BinderPage page) {
        // Security flag 4 must be set. After that, the page needs a parent file with more than one
        // page, so a page without a file gives false.
        if (!MEPClientInternal.hasSecurityFlagD(4)){
            return false;
        }
        File2 file = page.getFile();
        return file != null && file.getPageCount() > 1;
    }

    /**
     * check if the page can be annotated
     * @param page The page to be checked
     */

    public static boolean isAnnotatable(BinderPage page) {
        if (page == null) {
            return false;
        }

        // Security flag 1 must be set before any type check. Types 0, 20, 30, 40, 60, 70, 80 and
        // 90 and invalid pages are then refused; for example, valid pages of types 10 and 50 pass.
        if (!MEPClientInternal.hasSecurityFlagD(1)) {
            return false;
        }
        int pageType = page.getPageType();
        return pageType != 70 &&
                pageType != 0 &&
                pageType != 40 &&
                pageType != 60 &&
                pageType != 20 &&
                pageType != 30 &&
                pageType != 80 &&
                pageType != 90 &&
                !page.isInvalid();
    }
    /**
     * check if the page type is supported
     * @param page BinderPage The page to be checked
     * @return `true` is supported else `false`
     */
    public static boolean isSupportedType(BinderPage page) {

        if (page == null) {
            return false;
        }

        int pageType = page.getPageType();
        // Exactly six types are accepted: 0, 10, 20, 30, 50 and 70. Null and every other type give
        // false.
        return pageType == 10 ||
                pageType == 30 ||
                pageType == 70 ||
                pageType == 20 ||
                pageType == 50 ||
                pageType == 0;
    }

    public static boolean allSupported(List<BinderPage> pages) {
        // A null or empty list gives false rather than true, so BinderItemChecks.allItemsSupported
        // rejects a file with no pages.
        if (pages == null || pages.size() == 0) {
            return false;
        }
        Iterator<BinderPage> iterator = pages.iterator();
        while (iterator.hasNext()) {
            BinderPage page = iterator.next();
            // Stops at the first page that isSupportedType rejects, including a null entry.
            if (!PageHelper.isSupportedType(page)) {
                return false;
            }
        }
        return true;
    }

    /**
     * check if the page can be copied
     * @param page The page to be checked
     * @return `true` if it can be copied
     */
    public static boolean isCopyable(BinderPage page) {
        int pageType = page.getPageType();
        // Type 0 is copyable even before loading. Every other type must be loaded, valid and
        // outside the nine excluded types.
        if(pageType == 0){
            return true;
        }

        if (page.isLoaded()) {
            return !(pageType == 60 ||
                    pageType == 20 ||
                    pageType == 70 ||
                    pageType == 30 ||
                    pageType == 40 ||
                    pageType == 90 ||
                    pageType == 999 ||
                    pageType == 1 ||
                    pageType == 80) &&
                    !page.isInvalid();
        } else {
            return false;
        }
    }

    public static Drawable createPlaceholder(int width, int height){
        // Either dimension being zero gives null; negative sizes are not checked here.
        if (width == 0 || height == 0) {
            return null;
        }
        Drawable placeholder;
        //设置背景
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);

        // Black is used only on API 29 or later in dark theme; older versions always get white.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())){
            drawable.getPaint().setColor(Color.BLACK);
        }else{
            drawable.getPaint().setColor(Color.WHITE);
        }
        placeholder = drawable;
        return  placeholder;
    }

    public static Drawable createPageDrawable(BinderPage page){
        if(page == null) return null;
        //创建Drawable
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        //设置宽高
        drawable.setPadding(new Rect());
        int width = (int)page.getWidth();
        int height = (int)page.getHeight();
        // Zero or negative page dimensions fall back to the screen size from UiSizes.screenSize,
        // where index 0 is the width and index 1 the height.
        if (width <= 0) {
            width = UiSizes.screenSize[0];
        }
        if (height <= 0) {
            height =UiSizes.screenSize[1];
        }
        // If the screen size is also not positive, the intrinsic size is left unset.
        if (height > 0 && width > 0) {
            // A page strictly smaller than the screen in both directions keeps its own size.
            // Otherwise it is scaled to fit one screen dimension.
            if (height < UiSizes.screenSize[1] && width < UiSizes.screenSize[0]) {
                drawable.setIntrinsicWidth(width);
                drawable.setIntrinsicHeight(height);
            } else {
                // Example with a 1080 by 1920 screen and a 2000 by 3000 page: the fit-width height
                // is 3000 × 1080 / 2000 = 1620, and the fit-height width is 2000 × 1920 / 3000 =
                // 1280.
                int hightWithFullDeviceWidth = height * UiSizes.screenSize[0] / width;
                int WidthWithFullDeviceHight = width * UiSizes.screenSize[1] / height;
                // The ratios are compared by cross-multiplying, so a page that is only a little
                // taller than the screen ratio still takes the fit-height branch.
                if ((long) height * UiSizes.screenSize[0] > (long) UiSizes.screenSize[1] * width) {
                    // On that screen, a 1000 by 4000 page is relatively taller (4000 × 1080 > 1920
                    // × 1000). It therefore fills the screen height, at 1000 × 1920 / 4000 = 480
                    // by 1920.
                    drawable.setIntrinsicWidth(WidthWithFullDeviceHight);
                    drawable.setIntrinsicHeight(UiSizes.screenSize[1]);
                } else {
                    // The 2000 by 3000 page fails that test, because 3,240,000 is not above
                    // 3,840,000. It fills the screen width at 1080 by 1620.
                    drawable.setIntrinsicWidth(UiSizes.screenSize[0]);
                    drawable.setIntrinsicHeight(hightWithFullDeviceWidth);
                }
            }
        }
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())){
            drawable.getPaint().setColor(Color.BLACK);
        }else{
            drawable.getPaint().setColor(Color.WHITE);
        }
        return drawable;
    }

    private static void drawOverlays(Bitmap bitmap, PageElementsSource ctx, BinderPage page, boolean drawOverlays) {
        if (bitmap == null) {
            return;
        }
        if (page == null || ctx == null) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);
        // Elements are drawn only for types 0, 10 and 50, and only when the caller asked for
        // overlays. A null element list draws nothing.
        if (isRenderable(page) && drawOverlays) {
            List<BinderElement> elements = ctx.getPageElements(page);
            if (elements != null) {
                for (BinderElement element : elements) {
                    drawElement(canvas, element);
                }
            }
        }
        //旋转
        long rotation = page.getRotation() % 360;
        if (rotation != 0) {
            canvas.rotate(rotation);
        }
    }

    private static void drawElement(Canvas canvas, BinderElement element) {
        if (element == null) return;

        // Only IllegalArgumentException is caught here. Other exceptions propagate to renderPage,
        // whose Throwable catch returns null.
        try {
            for (SvgElement svgElement : Queries.parse(element.getSvgTag()).getElements()) {
                // Only requestText does work: it forwards to the element's fetchResourcePath and
                // passes the result or error back. The other actions do nothing, and isValid
                // accepts any host.
                svgElement.setFileActions(new FileActions() {
                    @Override
                    public void requestText(String eqns, String subType, final ResultCallback2<String> callback) {
                        element.fetchResourcePath(subType, new ResultCallback2<String>() {
                            @Override
                            public void onResult(String result) {
                                callback.onResult(result);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(getLogTag(), "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, message);
                                callback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void requestAction(String action, int size, ResultCallback2<Void> callback) {

                    }

                    @Override
                    public void submitBatch(String submitId, String sequence, int type, List<String> actions, List<String> texts, ResultCallback2<Void> callback) {

                    }

                    @Override
                    public void submitBatchRetry(String submitId, String sequence, int type, List<String> actions, List<String> texts, ResultCallback2<Void> callback) {

                    }

                    @Override
                    public boolean isValid(String hostName) {
                        return true;
                    }

                    @Override
                    public void sendMessage(String action, int size, String sendId, String sequence, ResultCallback2<Void> callback) {

                    }

                });
                // The file actions and the element id are set before processChildren and drawShape
                // are called on the parsed element.
                svgElement.setElementId(element.getId());
                svgElement .processChildren(new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // A failure to load child resources is only logged, and drawShape is
                        // called next either way.
                        Log.e(getLogTag(), "loadResources errorCode={}, message={}", errorCode, message);
                    }
                });
                svgElement.drawShape(canvas);
            }
        } catch (IllegalArgumentException e) {
            // svg.Queries reports SVG it cannot read as IllegalArgumentException.
            e.printStackTrace();
        }
    }

    /**
     * get the label(description) of page type
     * @param page The page to be checked
     */
    public static String getTypeLabel(BinderPage page) {
        if (page == null) {
            return "";
        }
        String type = "";
        int pageType = page.getPageType();
        // Eight types have a label. Null and other types give an empty string, which getPageTitle
        // uses as its last fallback.
        if (pageType == 60) {
            type = ApplicationDelegate.getString(R.string.Web_Page);
        } else if (pageType == 0) {
            type = ApplicationDelegate.getString(R.string.Whiteboard);
        } else if (pageType == 20) {
            type = ApplicationDelegate.getString(R.string.Note);
        } else if (pageType == 10) {
            type = ApplicationDelegate.getString(R.string.Image_File);
        } else if (pageType == 30) {
            type = ApplicationDelegate.getString(R.string.Video_File);
        } else if (pageType == 50) {
            type = ApplicationDelegate.getString(R.string.PDF_File);
        } else if (pageType == 70) {
            type = ApplicationDelegate.getString(R.string.Clip_File);
        } else if (pageType == 90) {
            type = ApplicationDelegate.getString(R.string.Location);
        }
        return type;
    }

    /**
     * Get the address of page which has location
     * @param page The page to be checked
     * @return Address description or null if the page does not have location.
     */
    public static String getLocationAddress(BinderPage page) {
        // Only type 90 pages can yield an address. The value comes from the geo_location page tag,
        // parsed as JSON and read under the key address.
        if (page == null || page.getPageType() != 90) {
            // The page does not has location
            return null;
        }

        Map<String, String> extraData = page.getPageTags();
        if (extraData == null) {
            Log.e(logTag, "page.getPageTags() null ");
            return null;
        }
        String geoLocationStr = extraData.get("geo_location");
        if (TextUtils.isEmpty(geoLocationStr)) {
            Log.e(logTag, "getLocation() geoLocation null ");
            return null;
        }
        // When JsonUtils.toMap returns null, a log line is written and null is returned. A map
        // without an address entry also gives null.
        Map<String, Object> geoLocation = JsonUtils.toMap(geoLocationStr);
        if (geoLocation == null) {
            Log.e(logTag, "getLocation() map null ");
            return null;
        }

        return (String) geoLocation.get("address");
    }

    public static String getLocationText(ImageProcessor.ImageInfo imageInfo ,Context context) {
        // Unlike getLocationAddress, this reads the tag from the image info's extras and never
        // returns null or empty. A missing address becomes the Location string wrapped in square
        // brackets.
        String geoLocationStr = imageInfo.extras.get("geo_location");
        String address = null;
        Map<String, Object> geoLocation;
        if (geoLocationStr != null && (geoLocation = JsonUtils.toMap(geoLocationStr))
                != null) {
            address = (String) geoLocation.get("address");
        }

        if (TextUtils.isEmpty(address)) {
            address = context.getString(R.string.Location);
            address = "[" + address + "]";
        }
        return address;
    }

    public static String getPageTitle(EntityBase entity) {
        if(entity == null) return null;
        String title = null;

        if(entity instanceof BinderPage) {
            BinderPage page = (BinderPage)entity;
            // A page that belongs to a file takes the file's name over its own. An empty result
            // then falls back to the page type label.
            File2 file2 = page.getFile();
            if (file2 != null) {
                // For uploaded or downloaded file
                title = file2.getName();
            } else {
                title = page.getName();
            }

            if (TextUtils.isEmpty(title)) {
                title = PageHelper.getTypeLabel(page);
            }
        } else if (entity instanceof File2) {
            // A file without a name takes the label of its first page. getTypeLabel gives an empty
            // string when there is no first page.
            File2 file2 = (File2)entity;
            title = file2.getName();
            if (TextUtils.isEmpty(title)) {
                title = PageHelper.getTypeLabel(file2.getFirstPage());
            }
        }
        // Entities that are neither pages nor files give null.
        return title;
    }

    public static String getTypeName(BinderPage page) {
        if (page != null) {
            int pageType = page.getPageType();
            // Unlike getTypeLabel, type 40 is named here. Null and unlisted types give UNKNOWN.
            if (pageType == 60) {
                return "URL";
            } else if (pageType == 0) {
                return "WHITEBOARD";
            } else if (pageType == 20) {
                return "WEB";
            } else if (pageType == 10) {
                return "IMAGE";
            } else if (pageType == 30) {
                return "VIDEO";
            } else if (pageType == 50) {
                return "PDF";
            } else if (pageType == 70) {
                return "NOTE";
            } else if (pageType == 90) {
                return "GEO";
            } else if (pageType == 40) {
                return "AUDIO";
            }
        }
        return "UNKNOWN";
    }

    /**
     * 获取当前页面是否存在annotation等元素
     */
    public static boolean hasElements(PageElementsSource ctx, BinderPage page) {
        if (ctx == null || page == null) {
            return false;
        }

        // True when the source reports at least one element of any kind for the page.
        List<BinderElement> elements = ctx.getPageElements(page);
        return elements.size() > 0;
    }

    /**
     * 获取是否有任何page有annotation等元素
     */
    public static boolean anyHasElements(PageElementsSource ctx, List<BinderPage> pages) {
        if (ctx == null) {
            return false;
        }

        // Check pages
        if (pages == null) {
            return false;
        }

        /**
         * any page has elements(annotation, hand writing, etc) on it?
         */
        for (int i = 0; i < pages.size(); ++i) {
            // Stops at the first page that has elements; an empty list gives false.
            BinderPage mediaPage = pages.get(i);
            if (hasElements(ctx, mediaPage)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPreviewable(BinderPage page) {
        if(page == null) {
            return false;
        }
        int type = page.getPageType();
        String fileName = page.getOriginalFileName();
        // Type 20 pages are excluded only when the original file name ends with .eml or .html,
        // matched case-sensitively. A null name leaves them previewable, as are types 0, 10, 50
        // and any unlisted type.
        return !(type == 70 ||
                type == 40 ||
                type == 60 ||
                type == 30 ||
                type == 90 ||
                type == 80 ||
                (type == 20 && fileName != null &&
                (fileName.endsWith(".eml") ||
                    fileName.endsWith(".html"))));
    }

    public static boolean isUrl(BinderPage page){
        if(page == null) {
            return false;
        }
        int type = page.getPageType();
        return (type == 60);
    }
    /**
     * 判断是否可以以Bitmap进行渲染, 当前只支持图片、PDF以及白板
     */
    public static boolean isRenderable(BinderPage page) {
        if(page == null) {
            return false;
        }
        int type = page.getPageType();
        // Exactly types 0, 10 and 50, the same set that drawOverlays requires before drawing
        // elements.
        return type == 0 ||
                type == 10 ||
                type == 50;
    }

    /**
     * 是否是非多媒体类型
     */
    public static boolean isNonMedia(BinderPage page){
        if(page == null) {
            return false;
        }
        int type = page.getPageType();
        // Excludes the same types as isPreviewable, except that type 20 is always excluded
        // whatever its file name.
        return !(type == 70 ||
                type == 40 ||
                type == 60 ||
                type == 20 ||
                type == 30 ||
                type == 90 ||
                type == 80);
    }

    /**
     * 判断是否有内容
     */
    public static boolean hasContent(BinderPage page) {
        if(page == null) {
            return false;
        }

        int type = page.getPageType();
        // Types 10 and 50 need a file path, and types 20, 30, 40 and 70 need non-empty HTML. Every
        // other type, type 0 included, counts as having content.
        switch (type) {
            case 10:
                return !StringUtils.isEmpty(page.getFilePath());
            case 20:
            case 30:
            case 40:
            case 70:
                String html = page.getHtml();
                return html != null && !html.isEmpty();
            case 50:
                return !StringUtils.isEmpty(page.getFilePath());
            default:
                return true;
        }
    }

    /**
     * check if the binderitem is webpage or not
     *
     * @return true if the binderitem is webpage
     */
    public static boolean isWebPage(EntityBase item) {
        // webpage without original file
        if (item instanceof BinderPage) {
            BinderPage page = (BinderPage) item;
            File2 file2 = page.getFile();
            // A page without a parent file counts as having no original, so a type 20 page without
            // a file is a web page. A file is judged by its first page's type and its own
            // hasOriginal, and a file without pages gives false.
            boolean hasOriginal = file2 != null ? file2.hasOriginal() : false;
            return page.getPageType() == 20 && !hasOriginal;
        } else if (item instanceof File2) {
            File2 file2 = (File2) item;
            boolean hasOriginal = file2.hasOriginal();
            BinderPage page = file2.getFirstPage();
            if (page != null) {
                return page.getPageType() == 20 && !hasOriginal;
            }
        }
        return false;
    }

    public static boolean isWhiteboard(EntityBase item) {
        // Only the page type decides. A file is judged by its first page, and null or any other
        // class gives false.
        if (item instanceof BinderPage) {
            BinderPage page = (BinderPage) item;
            File2 file2 = page.getFile();
            return page.getPageType() == 0;
        } else if (item instanceof File2) {
            File2 file2 = (File2) item;
            BinderPage page = file2.getFirstPage();
            if (page != null) {
                return page.getPageType() == 0;
            }
        }
        return false;
    }

    /** A location page (one with an address); null gives false. */
    public static boolean isLocation(BinderPage page) {
        return hasLocation(page);
    }

    /** Image and PDF pages can be turned; other pages (web, note, video, audio, map...) cannot. */
    public static boolean isRotatable(BinderPage page) {
        // Invalid pages are refused before the type check.
        if (page == null || page.isInvalid()) {
            return false;
        }
        int pageType = page.getPageType();
        return pageType == 10 || pageType == 50;
    }

    // The Files tab calls these under its own names.

    /** A note written in the app (a web page without an original file). */
    public static boolean isNote(EntityBase item) {
        // isNote gives the same result as isWebPage in every case, and so does supportsAutoSave,
        // so changing isWebPage changes all three checks together.
        return isWebPage(item);
    }

    /** Notes keep the auto-save setting (its menu applies to them). */
    public static boolean supportsAutoSave(EntityBase item) {
        return isWebPage(item);
    }

    /** A web link page, whose address can be copied. */
    public static boolean hasWebAddress(BinderPage page) {
        // Delegates to isUrl, which accepts only type 60 and gives false for null.
        return isUrl(page);
    }
}
