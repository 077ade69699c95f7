/*
 * Prepares picked, captured or attached media on a background thread and reports the result as a
 * new Message. doInBackground reads one request Message whose arg1 selects an action, then returns
 * a Message with the same arg1, a what code and the prepared ImageInfo, list of ImageInfo or
 * VideoInfo in obj. Image actions pass an ImageInfo through processImage, which resolves a path or
 * content uri, optionally copies the bytes into the cache dir, decodes and rotates the bitmap and
 * writes output and preview files. Video actions read the duration with MediaMetadataRetriever,
 * grab one frame and save a scaled background JPEG and a thumbnail from it. Inputs arrive either
 * as the request's obj or inside its data Bundle under the key "data".
 */
package app.media3;

import map.place.Place2;

import app.core2.ApplicationDelegate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import files.FileNames;

import app.util2.UriFileUtils;

import app.image.BitmapFiles;
import app.image.BitmapUtil;
import app.image.FileUtils2;
import app.image.FilePathUtil;
import app.image.ImageRecycler;
import app.image.InputValidator;
import app.image.MediaCapture;
import app.image.MediaUtil;

import flow.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the first Message in params is handled. An arg1 value with no matching case returns a
 * Message with arg1 copied and what left at the default of a freshly obtained Message. The context
 * is used for content resolver lookups and uri reads, and case 2 also checks it for a finishing
 * Activity.
 */
public class ImageProcessor extends AsyncTask<Message, Integer, Message> {
    private final Context context;
    /**
     * Set from params[0] on each run and read again by case 2 through this.request to get its data
     * Bundle.
     */
    private Message request;

    public ImageProcessor(Context context) {
        this.context = context;
    }

    @Override
    protected Message doInBackground(Message... params) {
        // A null array, an empty array or a null first element all yield null rather than a result
        // Message.
        if (params == null) {
            return null;
        }
        if (params.length == 0) {
            return null;
        }
        this.request = params[0];
        if (request == null) {
            return null;
        }
        // arg1 is echoed back and each case sets what before any early return, so even an
        // incomplete result carries the action code and a what of 1012 or 1013.
        Message result = Message.obtain();
        result.arg1 = request.arg1;

        switch (request.arg1) {
            // Processes the caller's ImageInfo in place, with thumbnail generation and without the
            // original-size copy, and returns that same object.
            case 1: {
                result.what = 1012;
                if (request.obj == null) {
                    return result;
                }
                ImageInfo info = (ImageInfo)request.obj;
                processImageSimple(info, false, true);
                result.obj = info;
                break;
            }
            // Expects a VideoInfo whose path names an existing local file, and writes the
            // background and thumbnail files into that file's parent directory.
            case 3: { // create record
                result.what = 1013;
                if (request.obj == null) {
                    return result;
                }
                VideoInfo info = (VideoInfo) request.obj;
                if (TextUtils.isEmpty(info.path)) {
                    return result;
                }
                File file = new File(info.path);
                if (!file.exists()) {
                    Log.e("ImageProcessor", "file not found");
                    return result;
                }
                File parentFile = file.getParentFile();
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    try {
                        mmr.setDataSource(info.path);

                        // A missing duration makes parseLong throw NumberFormatException, which is
                        // printed, and info.length keeps whatever value it already held.
                        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try {
                            info.length = Long.parseLong(durationStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // The frame search starts three seconds past the reported duration and
                        // steps back one second per miss. For example, length 10000 ms gives 13.0
                        // s and a first request at 13,000,000 microseconds, then 12,000,000 and so
                        // on, until a frame is returned or seconds reaches 0 or below.
                        float seconds = (float) (info.length / 1000.0f + 3);
                        Log.d("ImageProcessor", "doInBackground seconds =" + seconds);

                        Bitmap bitmap = mmr.getFrameAtTime((int) (seconds * 1000.0f * 1000.0f));
                        while (bitmap == null) {
                            seconds--;
                            bitmap = mmr.getFrameAtTime((int) (seconds * 1000.0f * 1000.0f));
                            if (seconds <= 0 || bitmap != null) {
                                break;
                            }
                        }
                        // If no timed request produced a frame, the retriever's default frame is
                        // used as the last resort.
                        if (bitmap == null) {
                            bitmap = mmr.getFrameAtTime();
                        }

                        if (bitmap != null) {
                            // Both output names share one millisecond timestamp, so a background
                            // and its thumbnail can be paired by their prefix.
                            String timeFile = String.valueOf(System.currentTimeMillis());
                            File backgoundFile = new File(parentFile, timeFile + "background.jpg");
                            // The bound of 1024 by 1024 is applied to the width and height the
                            // caller put into info, not to the decoded frame's size.
                            int[] size = computeScaledSize(info.width, info.height, 1024, 1024);
                            info.backgroundPath = BitmapUtil.scaleAndSaveJpeg(bitmap, backgoundFile, size[0], size[1], 85);
                            int THUMBNAIL_HEIGHT = 336, THUMBNAIL_WIDTH = 380;
                            File thumbnailFile = new File(file.getParentFile(), timeFile + "thumbnail.jpg");
                            info.thumbnailPath = BitmapUtil.saveThumbnailToFile(bitmap, thumbnailFile, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, 90);

                            // Width and height are replaced with the bounds of the saved
                            // background, so afterwards they describe the scaled JPEG rather than
                            // the source video.
                            BitmapFactory.Options opts = BitmapUtil.readImageBounds(info.backgroundPath);
                            info.width = opts.outWidth;
                            info.height = opts.outHeight;
                        }
                    } catch (Exception e) {
                        Log.e("ImageProcessor", "ACTION_CREATE_RECORD - ", e);
                    }
                } finally {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            mmr.release();
                        } else {
                            mmr.release();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                result.obj = info;
                break;
            }
            // Reads the "original_size" flag, which defaults to true, and a serialized list of
            // Intents under "data", then builds one ImageInfo for each Intent that carries a
            // usable uri.
            case 2: { // pick photos
                result.what = 1012;
                Bundle data = this.request.getData();
                if (data == null) {
                    return result;
                }
                boolean originalSize = data.getBoolean("original_size", true);
                List<Intent> arrayList = (List<Intent>) data.getSerializable("data");
                ArrayList<ImageInfo> images = new ArrayList<>();
                if (context != null) {
                    for (Intent intent : arrayList) {
                        Uri uri = intent.getData();
                        if (uri == null) {
                            continue;
                        }
                        String uriPath = uri.toString();
                        if (TextUtils.isEmpty(uriPath)) {
                            continue;
                        }

                        ImageInfo info = new ImageInfo();
                        // A uri string that begins with '/' is treated as a plain file path and
                        // uri stays null, so processImage takes its path branch. Any other uri is
                        // kept and a path is resolved from it, which may come back null.
                        if (uriPath.charAt(0) == '/') {
                            info.path = uriPath;
                        } else {
                            info.uri = uri;
                            info.path = FilePathUtil.getFilePath(context, uri);
                        }
                        Log.i("ImageProcessor", "ACTION_PICK_PHOTOS - path = " + info.path);
                        // An entry is skipped only when it has neither a path nor a uri.
                        if (info.path == null && info.uri == null) {
                            Log.e("ImageProcessor", "ACTION_PICK_PHOTOS - file path is invalid");
                            continue;
                        }
                        info.originalSize = originalSize;
                        images.add(info);

                        // When the Activity is finishing the loop stops. The entry just added
                        // stays in the list unprocessed, and the remaining Intents are dropped.
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            if (activity.isFinishing()) {
                                Log.i("ImageProcessor", "context is destroy");
                                break;
                            }
                        }
                        processImage(info, false, true, originalSize);
                    }
                    // The list is attached only when a context exists. Without a context, obj
                    // stays null.
                    result.obj = images;
                }
                break;
            }
            // Only the first uri from the Intent is used. Its size, name and extension come from
            // VideoInfo.fromUri before the retriever reads the content.
            case 4:
            case 5: { // take video / pick video
                result.what = 1012;
                Bundle data = request.getData();
                if (data == null) {
                    return result;
                }
                Intent i = data.getParcelable("data");
                List<Uri> uris = FileUtils2.getIntentUris(i);
                if (uris.size() < 1) {
                    return result;
                }
                Uri uri = uris.get(0);
                VideoInfo info = VideoInfo.fromUri(context, uri);
                info.uri = uri;
                Log.d("ImageProcessor", "Process video, uri={}", uri);

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    // Unlike case 3, the retriever reads through the context and uri, so no local
                    // file path is required.
                    mmr.setDataSource(context, uri);
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        info.length = Long.parseLong(durationStr);
                    } catch (NumberFormatException e) {
                        Log.e("ImageProcessor", "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", e);
                    }

                    // The frame is taken at the default time, and width and height are recorded
                    // from that frame before scaling, so they keep the source frame size.
                    Bitmap bitmap = mmr.getFrameAtTime();
                    if (bitmap != null) {
                        info.width = bitmap.getWidth();
                        info.height = bitmap.getHeight();
                        String timeFile = String.valueOf(System.currentTimeMillis());
                        // Outputs go under ApplicationDelegate.getPicturesDir() rather than beside
                        // the source.
                        File backgoundFile = new File(ApplicationDelegate.getPicturesDir(), timeFile + "background.jpg");
                        int[] size = computeScaledSize(info.width, info.height, 1024, 1024);
                        info.backgroundPath = BitmapUtil.scaleAndSaveJpeg(bitmap, backgoundFile, size[0], size[1], 85);
                        int THUMBNAIL_HEIGHT = 336, THUMBNAIL_WIDTH = 380;
                        File thumbnailFile = new File(ApplicationDelegate.getPicturesDir(), timeFile + "thumbnail.jpg");
                        info.thumbnailPath = BitmapUtil.saveThumbnailToFile(bitmap, thumbnailFile, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, 90);
                    }
                } catch(Exception e) {
                    Log.e("ImageProcessor", "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", e);
                } finally {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            mmr.release();
                        } else {
                            mmr.release();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("ImageProcessor", "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO, info: {}", info);
                result.obj = info;
                break;
            }
            // Replaces the source of the caller's ImageInfo with the Intent's uri and clears path,
            // so processImage resolves the path from the uri. Because originalSize is passed as
            // true, uri content is copied into the cache dir.
            case 6: {
                result.what = 1012;
                if (request.obj == null) {
                    return result;
                }
                Bundle data = request.getData();
                if (data == null) {
                    return result;
                }
                ImageInfo info = (ImageInfo) request.obj;
                Intent i = data.getParcelable("data");
                if (context != null) {
                    info.uri = i.getData();
                    info.path = null;
                    processImage(info, false, true, true);
                    result.obj = info;
                }
                break;
            }
            // The path comes from extractFilePath and no uri is set. Thumbnails are not generated,
            // so outputPath keeps whatever value the caller set.
            case 7: { // insert picture
                result.what = 1012;
                if (request.obj == null) {
                    return result;
                }
                Bundle data = request.getData();
                if (data == null) {
                    return result;
                }
                ImageInfo info = (ImageInfo) request.obj;
                Intent i = data.getParcelable("data");
                if (context != null) {
                    Uri uri = i.getData();
                    String filePath = extractFilePath(uri);
                    if (TextUtils.isEmpty(filePath)) {
                        Log.e("ImageProcessor", "ACTION_INSERT_PICTURE - file path is invalid");
                        return result;
                    }
                    info.path = filePath;
                    processImageSimple(info, false, false);
                    result.obj = info;
                }
                break;
            }
            // The image path comes from the Place2 object's original path, and the place metadata
            // is attached to the image through extras.
            case 8: { // geo location
                result.what = 1012;
                if (request.obj == null) {
                    return result;
                }
                Bundle data = request.getData();
                if (data == null) {
                    return result;
                }
                ImageInfo info = (ImageInfo) request.obj;
                Intent i = data.getParcelable("data");
                if (context != null) {
                    Place2 place = (Place2) i.getSerializableExtra("place");
                    String filePath = place.getOriginalPath();
                    if (TextUtils.isEmpty(filePath)) {
                        Log.e("ImageProcessor", "ACTION_GEO_LOCATION - file path is invalid");
                        return result;
                    }
                    info.path = filePath;

                    // The resulting JSON has the form
                    // {"title":...,"address":...,"location":{"lat":"...","lng":"..."}}, with
                    // latitude and longitude stored as strings.
                    JSONObject locObj = new JSONObject();
                    JSONObject metaObj = new JSONObject();
                    try {
                        locObj.put("lat", String.valueOf(place.getLatitude()));
                        locObj.put("lng", String.valueOf(place.getLongitude()));

                        metaObj.put("title", place.getTitle());
                        metaObj.put("address", place.getAddress());
                        metaObj.put("location", locObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Map<String, String> extras = new HashMap<>();
                    extras.put("geo_location", metaObj.toString());
                    info.extras = extras;

                    processImageSimple(info, false, true);
                    result.obj = info;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Passes originalSize false, so a content-uri image is copied into the cache only when it is a
     * GIF, and the output is otherwise re-encoded as JPEG.
     */
    private void processImageSimple(ImageInfo info, boolean deleteTempFile, boolean generateThumb) {
        processImage(info, deleteTempFile, generateThumb, false);
    }

    /**
     * Fills info in place in this order: resolve path and fileName, decode bounds, optionally copy
     * to the cache, then decode fully, rotate and write output and preview when generateThumb is
     * set. Finally it derives the cache key and dimensions from outputPath. It returns early when
     * info is null or has neither a path nor a uri.
     */
    private void processImage(ImageInfo info, boolean deleteTempFile, boolean generateThumb, boolean originalSize) {
        Log.d("ImageProcessor", "processBitmap(), delete = {}, generateThumbnail = {}, useOriginalSize = {}", deleteTempFile, generateThumb, originalSize);
        if (info == null) {
            return;
        }
        if (TextUtils.isEmpty(info.path) && info.uri == null) {
            return;
        }
        // usePath is fixed before the path is resolved. An ImageInfo that has a uri keeps reading
        // from the uri even after info.path is filled in below.
        boolean usePath = !TextUtils.isEmpty(info.path) && info.uri == null;
        Log.d("ImageProcessor", "processBitmap: usePath = {}", usePath);

        Bitmap bitmap = null;
        ContentResolver contentResolver = context.getContentResolver();
        if (TextUtils.isEmpty(info.path)) {
            info.path = FilePathUtil.getFilePath(context, info.uri);
        }
        // fileName is the last segment of the path when one is known, and otherwise the name that
        // Attachment reports for the uri.
        if (!TextUtils.isEmpty(info.path)) {
            info.fileName = InputValidator.getLastPathSegment(info.path);
        } else if (info.uri != null) {
            info.fileName = Attachment.fromUri(context, info.uri).getName();
        }
        String filePrefix;
        // The prefix for generated files comes from the full path in path mode and from the file
        // name in uri mode.
        if (usePath) {
            filePrefix = FileNames.toFilePrefix(info.path);
        } else {
            filePrefix = FileNames.toFilePrefix(info.fileName);
            // Opens and closes the stream without reading from it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream inputStream = null;
                try {
                    inputStream = contentResolver.openInputStream(info.uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // GIF detection goes by file name only. GIFs are handled like original-size images: the
        // file bytes are kept instead of being re-encoded.
        boolean isGif = AndroidUtils.isGifMimeType(info.fileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode BitmapFactory fills outWidth and outHeight and returns no pixel
        // data, so bitmap holds no image after this pass.
        options.inJustDecodeBounds = true;
        if (usePath) {
            bitmap = BitmapFactory.decodeFile(info.path, options);
        } else {
            InputStream inputStream = null;
            try {
                inputStream = contentResolver.openInputStream(info.uri);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                // The uri content is copied to cacheDir/localName and info.path then points at
                // that copy. If toLocalFileName rejects the name, path keeps its resolved value.
                if (originalSize || isGif) {
                    String localName = toLocalFileName(info.fileName);
                    if (localName != null) {
                        info.path = ApplicationDelegate.getContext().getCacheDir() + "/" + localName;
                        copyUriToFile(context, info.uri, info.path);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (generateThumb) {
            // The same options object is reused for the full decode, which now returns a
            // full-resolution bitmap.
            options.inJustDecodeBounds = false;

            int degree = 0;
            if (usePath) {
                bitmap = BitmapFactory.decodeFile(info.path, options);
                // In path mode the rotation in degrees comes from the file. In uri mode it is read
                // only on N and later, and it stays 0 on older versions.
                degree = AndroidUtils.readImageOrientation(info.path);
            } else {
                InputStream inputStream = null;
                try {
                    inputStream = contentResolver.openInputStream(info.uri);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    degree = AndroidUtils.readImageOrientationFromUri(context, info.uri);
                } else {
                    degree = 0;
                }
            }
            // Rotation is applied only when decoding succeeded and the angle is nonzero.
            if (bitmap != null && degree != 0) {
                bitmap = AndroidUtils.rotateBitmap(degree, bitmap);
            }
            // For original-size or GIF input, the existing file is reused as the output unless a
            // rotation was applied. In that case a rotated JPEG is written to a new file named
            // from the prefix. All other input is re-encoded as JPEG.
            if (originalSize || isGif) {
                if (degree != 0 && bitmap != null) {
                    info.outputPath = BitmapFiles.saveJpeg(bitmap, MediaCapture.createImageFile(filePrefix));
                } else {
                    info.outputPath = info.path;
                }
            } else {
                info.outputPath = BitmapFiles.saveBitmapToFile(bitmap, false, Bitmap.CompressFormat.JPEG, MediaCapture.createImageFile(filePrefix));
            }
            // The preview is saved from the same, possibly rotated, bitmap under the prefix
            // followed by "_Preview".
            info.previewPath = BitmapFiles.saveScaledBitmap(bitmap, 0, MediaCapture.createImageFile(String.format("%s_Preview", filePrefix)));
        }

        info.scaled = isGif;
        // The cache key is the last segment of outputPath. When generateThumb is false, that is
        // whatever outputPath the caller set.
        info.cacheKey = InputValidator.getLastPathSegment(info.outputPath);
        info.cacheName = FileNames.toCacheName(info.cacheKey);

        // Width and height come from the output file. If no size can be read, the previous values
        // are kept.
        Pair<Integer, Integer> dim = BitmapUtil.getImageSize(info.outputPath);
        if (dim != null) {
            info.width = dim.first;
            info.height = dim.second;
        }

        // This deletes info.path, which after a cache copy is the cached file rather than the
        // source.
        if (deleteTempFile) {
            try {
                FileUtilsCompat.forceDelete(new File(info.path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The bitmap is handed to ImageRecycler after all files are written. It may be null if
        // every decode failed.
        ImageRecycler.recycleBitmap(bitmap);
    }

    /**
     * 计算等比例缩放后的图片尺寸
     */
    public static int[] computeScaledSize(int width, int height, int maxWidth, int maxHeight) {
        // An image that already fits is returned unchanged. Otherwise both sides are scaled by the
        // smaller ratio, for example 2048x1536 within 1024x1024 gives min(0.5, 0.667) = 0.5 and a
        // result of 1024x768. A width or height of zero takes the unchanged branch, so no division
        // happens.
        int[] size = new int[2];
        if (width <= maxWidth && height <= maxHeight) {
            size[0] = width;
            size[1] = height;
        } else {
            float ratio = Math.min(maxWidth / (float) width, maxHeight / (float) height);
            size[0] = (int) (width * ratio);
            size[1] = (int) (height * ratio);
        }
        return size;
    }

    /**
     * Copies the content behind srcUri byte for byte into destFile, overwriting any existing file.
     */
    public static void copyUriToFile(Context context, Uri srcUri, String destFile) {
        File file = new File(destFile);
        // The FileOutputStream is opened together with the input, so the destination is created or
        // truncated even when the input stream is null. In that case an empty file is left.
        // try-with-resources closes both streams on every path.
        try (InputStream in = context.getContentResolver().openInputStream(srcUri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return;
            }
            // Copies in chunks of 1024 bytes until read returns -1, writing only the len bytes
            // actually read.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            Log.e("ImageProcessor", "copyFileFromUriToPath exception for {}", e.getMessage());
        }
    }

    /**
     * Keeps only the last name segment so the cache path cannot gain directories. For example
     * "a/b/photo.jpg" becomes "photo.jpg". An empty name, "." or ".." returns null, and a null
     * input becomes the literal "null" through String.valueOf.
     */
    private static String toLocalFileName(String fileName) {
        String name = new File(String.valueOf(fileName)).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    private String extractFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        Log.i("ImageProcessor", "extractFilePathFromUri(), scheme = " + scheme);
        String path = null;
        if (scheme != null) {
            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                path = MediaUtil.getFilePath(context, uri);
            } else {
                path = uri.getPath();
            }
        } else {
            path = uri.getPath();
        }
        Log.i("ImageProcessor", "extractFilePathFromUri(), path = " + path);
        return path;
    }

    /**
     * Mutable holder that processImage reads and fills in place. path and uri are the inputs, and
     * the remaining fields are results.
     */
    public static class ImageInfo {
        public String path;
        public Uri uri;
        /**
         * The file the caller should use. It is either the untouched or cached source or a newly
         * written JPEG.
         */
        public String outputPath;
        public String previewPath;
        /**
         * Pixel size of outputPath when it can be read. Otherwise these keep their earlier values.
         */
        public int width;
        public int height;
        public String fileName;
        public Map<String, String> extras;
        // if original size need copy to cache dir exists
        public boolean originalSize;

        /**
         * Set equal to the GIF check in processImage.
         */
        public boolean scaled;
        /**
         * The last path segment of outputPath, and cacheName is derived from it by FileNames.
         */
        public String cacheKey;
        public String cacheName;
    }

    /**
     * Describes one video and the images derived from it. The path and uri are the source, and
     * backgroundPath and thumbnailPath are the JPEGs written by doInBackground.
     */
    public static class VideoInfo {
        public String path;
        public Uri uri;
        public String backgroundPath;
        public String thumbnailPath;
        public int width;
        public int height;
        public long startTime;
        /**
         * Duration in milliseconds as reported by METADATA_KEY_DURATION.
         */
        public long length;
        public String name;
        /**
         * Size in bytes from the content provider's OpenableColumns.SIZE column. It stays 0 when
         * that cannot be read.
         */
        public long size;
        private String extension;

        public VideoInfo() {
        }

        /**
         * Builds a VideoInfo for the uri and fills size, name and extension from the content
         * resolver. With a null context or uri, only the uri field is set.
         */
        public static VideoInfo fromUri(Context context, Uri uri) {
            VideoInfo videoInfo = new VideoInfo(uri);
            if (context == null || uri == null) {
                return videoInfo;
            }

            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                // Only the first row is read. Any exception from the query or from parsing the
                // size is printed, and size stays 0.
                cursor = cr.query(uri, null, null, null, null, null);
                int index;
                if (cursor != null && cursor.moveToFirst()) {
                    if (!cursor.isNull(index = cursor.getColumnIndex(OpenableColumns.SIZE))) {
                        long fileSize = Long.valueOf(cursor.getString(index));
                        videoInfo.setSize(fileSize);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Name and extension are set even when the size query failed.
            String fileName = UriFileUtils.getFileName(context, uri);
            videoInfo.setName(fileName);
            videoInfo.setExtension(UriFileUtils.getMimeExtension(context, uri));
            return videoInfo;
        }

        /**
         * Used only by fromUri, so each instance it builds starts with its uri set.
         */
        private VideoInfo(Uri uri) {
            this.uri = uri;
        }

        public String getExtension() {
            return extension;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSize(long size) {
            this.size = size;
        }

        @Override
        public String toString() {
            // The string lists every field except extension.
            return "VideoInfo{" +
                    "path='" + path + '\'' +
                    ", uri=" + uri +
                    ", backgroupPath='" + backgroundPath + '\'' +
                    ", thumbnailPath='" + thumbnailPath + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", startTime=" + startTime +
                    ", length=" + length +
                    ", name='" + name + '\'' +
                    ", size=" + size +
                    '}';
        }
    }

}
