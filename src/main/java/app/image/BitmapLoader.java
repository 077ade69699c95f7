package app.image;

import app.update.TracerManager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import app.image.BitmapUtil;

import lombok.Cleanup;

/**
 * The loader for loading all sort of bitmap
 */

public class BitmapLoader {

	private final static String TAG = "q0";

	/**
	 * 将bitmap转换成png格式bytes数组。
	 */
	public static byte[] toPngBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Returns a power of two, and 1 when the source already fits. Example for 4000x3000 into
	 * 500x500: the first loop stops at 4, since 500 is not greater than 500. The pixel count is
	 * 12,000,000 / 16 = 750,000 against a limit of 500*2*500 = 500,000. The second loop doubles
	 * to 8 (187,500), which is at or below 0.85 * 500,000 = 425,000, so it halves to 4.
	 */
	public static int calculateInSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		final int halfHeight = srcHeight / 2;
		final int halfWidth = srcWidth / 2;

		int inSampleSize = 1;
		if (srcHeight > dstHeight || srcWidth > dstWidth) {
			while ((halfHeight / inSampleSize) > dstHeight
					&& (halfWidth / inSampleSize) > dstWidth) {
				inSampleSize *= 2;
			}

			// The product of source width and height is computed in int before it is widened to
			// long.
			long totalPixels = srcWidth * srcHeight / ((long) inSampleSize * inSampleSize);
			long minEfficientPixels = dstWidth * 2L * dstHeight;
			while (totalPixels > minEfficientPixels) {
				inSampleSize *= 2;
				totalPixels /= 4;
			}
			// Backs off one step when the last doubling went well below the limit, trading memory
			// for sharpness.
			if (totalPixels <= minEfficientPixels * 0.85) {
				inSampleSize /= 2;
			}
		}
		return inSampleSize;
	}


	public static String scaleAndSaveJpeg(Bitmap bitmap,
										  File file, int width, int height, int quality) {

		// Scales to exactly width x height without keeping the aspect ratio. The scaled copy is
		// recycled after saving, but the input bitmap is not.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
				false);
		// Bitmap will be recycled by
		// compressBitmapToFile.
		return compressBitmapToFile(scaledBitmap, file, quality, true);
	}

	public static File createTimestampedJpegFile() {
		// Millisecond precision keeps names from calls made close together apart, but does not
		// guarantee they differ.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS")
				.format(new Date());
		return createJpegFile(timeStamp);
	}

	/**
	 * Creates a File object with the jpeg extension from the given non-empty
	 * name.
	 *
	 * @param name Non-empty file name string.
	 * @return The newly created File object which not be saved on the
	 *         filesystem yet.
	 */
	public static File createJpegFile(String name) {
		// An empty name would give a file named only ".jpg".
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("base name must be non-empty.");
		}
		String imageName = name + ".jpg";
		return new File(getCacheDirectory(), imageName);
	}

	/**
	 * 使用当前时间戳拼接成文件名。<br>
	 * 格式：yyyyMMdd_HHmmssSSS.png
	 *
	 * @return the file object
 	 */
	public static File createTimestampedPngFile() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS")
				.format(new Date());
		return createPngFile(timeStamp);
	}

	/**
	 * Creates a File object with the png extension from the given non-empty
	 * name.
	 *
	 * @param name Non-empty file name string.
	 * @return The newly created File object which not be saved on the
		 *         filesystem yet.
	 */
	public static File createPngFile(String name) {
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("base name must be non-empty.");
		}
		String imageName = name + ".png";
		return new File(getCacheDirectory(), imageName);
	}

    /**
     * Save Thumbnail to file with specified parameters.
     */
	public static String saveThumbnailToFile(Bitmap bitmap, File thumbnailFile,
											 int thumbnailWidth, int thumbnailHeight, int quality) {
		// Crops to the requested aspect ratio and then scales. The result is recycled after
		// saving.
		final Bitmap thumbnailReal = ThumbnailUtils.extractThumbnail(bitmap,
				thumbnailWidth, thumbnailHeight);
		return compressBitmapToFile(thumbnailReal, thumbnailFile, quality, true);
	}

	/**
	 * Store Bitmap in the filesystem with random path.
	 *
	 * @param folder Filesystem folder path.
	 * @return path of the created image. null if error occurred.
	 */
	public static String saveThumbnailWithRandomName(String folder,
													 Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		// A null or empty folder makes combinePath return null, and the method returns null.
		String name = combinePath(folder, UUID.randomUUID() + ".jpg");
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		File pictureFile = new File(name);
		// Fixed size of 320x280 at JPEG quality 85.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 320, 280);
		String savedPath = compressBitmapToFile(thumbnail, pictureFile, 85, false);
		ImageRecycler.recycleBitmap(thumbnail);
		// never recycle the bitmap which passed from outside.
		return savedPath == null ? null : name;
	}

	/**
	 * Draws straight onto bg, so bg must be mutable and is changed in place. It is also the return
	 * value, not a copy.
	 */
	public static Bitmap overlayCentered(Bitmap bg, Bitmap fg) {
		if (bg == null) {
			return null;
		}
		int bgWidth = bg.getWidth();
		int bgHeight = bg.getHeight();

		Canvas canvas = new Canvas(bg);
		canvas.drawBitmap(bg, 0, 0, null);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		// 125 out of 255, about half opacity.
		paint.setAlpha(125);// 50% transparent
		canvas.drawRect(0, 0, bgWidth, bgHeight, paint);
		if (fg != null && !fg.isRecycled()) {
			// Centred. A foreground larger than bg gives negative offsets and is cropped evenly on
			// both sides.
			canvas.drawBitmap(fg, (bgWidth - fg.getWidth()) / 2.0F,
					(bgHeight - fg.getHeight()) / 2.0F, null);
		}
		canvas.save();
		canvas.restore();

		return bg;
	}

	public static Bitmap decodeFileSampled(String path, int width, int height) {
		return decodeFileSampledMutable(path, width, height, false);
	}

	/** Get sampled {@link Bitmap} from local file */
	public static Bitmap decodeFileSampledMutable(String path, int width,
												  int height, boolean isMutable) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the sample size can be chosen before any
		// pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateInSampleSize(options.outWidth,
				options.outHeight, width, height);
		options.inJustDecodeBounds = false;
		options.inMutable = isMutable;

		// An out-of-memory error is caught only on the full decode and turned into null.
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decodeSampledBitmapFromFile()", e);
			return null;
		}

	}

	public static Bitmap decodeStreamSampled(InputStream in, int width,
											 int height, boolean isMutable) {

		BufferedInputStream bis = new BufferedInputStream(in);
		// Lets reset() rewind to the start after the bounds pass. This may buffer the whole stream
		// in memory.
		bis.mark(Integer.MAX_VALUE);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(bis, null, options);

		options.inSampleSize = calculateInSampleSize(options.outWidth,
				options.outHeight, width, height);
		options.inJustDecodeBounds = false;
		options.inMutable = isMutable;

		try {
			bis.reset();
			return BitmapFactory.decodeStream(bis, null, options);

		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decodeSampledBitmapFromFile()", e);
		} catch (IOException e) {
			Log.e(TAG, "decodeSampledBitmapFromFile()", e);
		}
		return null;
	}

	/** Get sampled {@link Bitmap} from resources */
	public static Bitmap decodeResourceSampled(Resources resources, int id,
											   int width, int height) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, id, options);
		options.inSampleSize = calculateInSampleSize(options.outWidth,
				options.outHeight, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, id, options);
	}

	public static BitmapFactory.Options readImageBounds(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);
		return options;
	}

	private static String combinePath(String parent, String child) {
		if (!TextUtils.isEmpty(parent) && !TextUtils.isEmpty(child)) {
			return BitmapUtil.joinPath(parent, child);
		}
		return null;
	}

    /** A dimension of the app's resources, in pixels (the context MEPClient.initialize set). */
    private static int dimen(int id) {
        return TracerManager.getContext().getResources().getDimensionPixelSize(id);
    }

    /**
     * 计算chat页面 auto fit scale factor
     *
     * @return 缩放比例因子
     */
	public static float computeChatPageFitScale(int width, int height) {
        int maxWidth;
        int maxHeight;
        int minWidth;
        int minHeight;

		if (width > height) {
			maxWidth = dimen(R.dimen.chat_page_max_width_h);
			maxHeight = dimen(R.dimen.chat_page_max_height_h);
			minWidth = dimen(R.dimen.chat_page_min_width_h);
			minHeight = dimen(R.dimen.chat_page_min_height_h);
		} else if (width < height) {
			maxWidth = dimen(R.dimen.chat_page_max_width_v);
			maxHeight = dimen(R.dimen.chat_page_max_height_v);
			minWidth = dimen(R.dimen.chat_page_min_width_v);
			minHeight = dimen(R.dimen.chat_page_min_height_v);
		} else {
			maxWidth = dimen(R.dimen.chat_page_max_width_s);
			maxHeight = dimen(R.dimen.chat_page_max_height_s);
			minWidth = dimen(R.dimen.chat_page_min_width_s);
			minHeight = dimen(R.dimen.chat_page_min_height_s);
		}

        return computeFitScale(maxWidth, maxHeight, minWidth,
                minHeight, width, height);
    }

    /**
     * 计算fit scale factor
     * <p/>
     * 小于min尺寸时放大到min尺寸，超过max尺寸时缩小到max尺寸，否则不缩放。
     *
     * @return 缩放比例因子
     */
    public static float computeFitScale(int maxWidth, int maxHeight,
                                        int minWidth, int minHeight, int width, int height) {
        float scale = 1.0f;
        if (height < minHeight || width < minWidth) {
            scale = Math.max((float) minWidth / width, (float) minHeight
                    / height);
        } else if (height > maxHeight || width > maxWidth) {
            scale = Math.min((float) maxWidth / width, (float) maxHeight
                    / height);
        }
        return scale;
    }

	public static float computeReplyPageScale(int width, int height) {
        int maxWidth;
        int maxHeight;
		if (width > height) {
			maxWidth = dimen(R.dimen.chat_reply_page_max_width_h);
			maxHeight = dimen(R.dimen.chat_reply_page_max_height_h);
		} else if (width < height) {
			maxWidth = dimen(R.dimen.chat_reply_page_max_width_v);
			maxHeight = dimen(R.dimen.chat_reply_page_max_height_v);
		} else {
			maxWidth = dimen(R.dimen.chat_reply_page_max_width_s);
			maxHeight = dimen(R.dimen.chat_reply_page_max_height_s);
		}

		// Unlike computeFitScale, this can scale up as well as down to reach the limits.
		return Math.min((float) maxWidth / width, (float) maxHeight / height);
	}

	public static float computeChatPageScale(int width, int height) {
        int maxWidth;
        int maxHeight;

		if (width > height) {
			maxWidth = dimen(R.dimen.chat_page_max_width_h);
			maxHeight = dimen(R.dimen.chat_page_max_height_h);
		} else if (width < height) {
			maxWidth = dimen(R.dimen.chat_page_max_width_v);
			maxHeight = dimen(R.dimen.chat_page_max_height_v);
		} else {
			maxWidth = dimen(R.dimen.chat_page_max_width_s);
			maxHeight = dimen(R.dimen.chat_page_max_height_s);
		}

		return Math.min((float) maxWidth / width, (float) maxHeight / height);
	}

	/**
	 * Gets image size
	 *
	 * @param path
	 *            the image path
	 * @return image size: pair.first is width, and pair.second is height
	 */
	public static Pair<Integer, Integer> getImageSize(String path) {
		// An empty path gives (0, 0). An unreadable file gives the -1 values from the bounds pass.
		if (TextUtils.isEmpty(path)) {
			return Pair.create(0, 0);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			return Pair.create(options.outWidth, options.outHeight);
		}
	}

	private static File getCacheDirectory() {
		return TracerManager.getContext()
				.getCacheDir();
	}

	/**
	 * Compresses and saves the provided Bitmap to JPEG file. Recycle the bitmap
	 * if needed.
	 *
	 * @param bitmap
	 *            The bitmap need to be termporarily cached.
	 * @param file
	 *            The File object which not be saved on the filesystem yet.
	 * @param recycle
	 *            indicate if we need to recycle this bitmap after save or not.
	 * @return The saved file path or <code>null</code> in case some errors
	 *         occurred.
	 */
	private static String compressBitmapToFile(Bitmap bitmap, File file,
											   int quality, boolean recycle) {
		String filePath = null;
		if (bitmap != null && !bitmap.isRecycled() && file != null) {
			if (!file.exists()) {
				// Any failure to create the file is only logged; opening the stream then raises
				// the exception that is caught below.
				file.getParentFile().mkdirs();
				try {
					file.createNewFile();
				} catch (IOException e) {
					Log.w(TAG, "", e);
				}
			}

			try {
				@Cleanup OutputStream os = new FileOutputStream(file);
				boolean retStatus = bitmap.compress(Bitmap.CompressFormat.JPEG,
						quality, os);
				if (retStatus) {
					filePath = file.getAbsolutePath();
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "", e);
			} catch (IOException e) {
				Log.w(TAG, "", e);
			} finally {
				if (recycle) {
					bitmap.recycle();
				}
			}
		}
		return filePath;
	}

	/**
	 * Compresses and saves the provided Bitmap to PNG file.
	 *
	 * @param bitmap
	 *            The bitmap need to be saved.
	 * @param file
	 *            The File object which not be saved on the filesystem yet.
	 * @return The saved file path or <code>null</code> in case some errors
	 *         occurred.
	 */
	public static String saveBitmapAsPng(Bitmap bitmap, File file, int quality) {
		// Unlike compressBitmapToFile, this never recycles the bitmap.
		String filePath = null;
		if (bitmap == null || bitmap.isRecycled() || file == null) {
			return null;
		}

		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.w(TAG, "", e);
			}
		}

		try (OutputStream os = new FileOutputStream(file)) {
			boolean retStatus = bitmap.compress(Bitmap.CompressFormat.PNG,
					quality, os);
			if (retStatus) {
				filePath = file.getAbsolutePath();
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, "", e);
		} catch (IOException e) {
			Log.w(TAG, "", e);
		}

		return filePath;
	}

	/**
	 * 将Bitmap缩放到指定范围内，保持纵横比。
	 *
	 * @param bitmap 目标Bitmap
	 * @param maxWidth 最大宽度
	 * @param maxHeight 最大高度
	 * @return 已经缩放的新的Bitmap
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		// 获得图片的宽高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// 取得想要缩放的图片的尺寸
		int newWidth = maxWidth;
		int newHeight = maxHeight;

		// 得到图片的缩放比率
		float scale = Math.min(((float) newWidth) / width, ((float) newHeight) / height);
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// 得到新的图片
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
}
