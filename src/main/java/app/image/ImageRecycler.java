package app.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Groups views under a caller-chosen key so they can all be released together. Both maps are
 * created lazily.
 */
public class ImageRecycler {

	private final static String TAG = "p0";

	/**
	 * Keys are held weakly by the WeakHashMap, and the views only through WeakReference, so
	 * registering a view does not keep it alive.
	 */
	private static Map<Object, List<WeakReference<ImageView>>> imageViewsByKey;
	private static Map<Object, List<WeakReference<View>>> viewsByKey;

	public static void addRecyclableView(Object key, View view) {
		if (view == null)
			return;

		List<WeakReference<View>> l;
		if (viewsByKey == null) {
			// Created on the first registration; until then recycleViews returns early.
			viewsByKey = new WeakHashMap<Object, List<WeakReference<View>>>();
		}
		l = viewsByKey.get(key);
		if (l == null) {

			l = new ArrayList<WeakReference<View>>();
			viewsByKey.put(key, l);
		}
		l.add(new WeakReference<View>(view));
	}


	/**
	 * Recycle a {@link Bitmap}. By calling
	 * this method will make the bitmap recycled immediately from native side,
	 * won't wait for garbage collection.
	 * 
	 * @param bitmap
	 *            to be recycled.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public static void clearImageView(ImageView imageView) {
		if (imageView == null)
			return;
		imageView.setImageDrawable(null);
	}

	/**
	 * Clear all image views with specified key.
	 * 
	 * @param key
	 *            used to specify recycle target.
	 */
	public static void recycleImageViews(Object key) {
		if (imageViewsByKey == null)
			return;
		List<WeakReference<ImageView>> l = imageViewsByKey.get(key);
		if (l == null)
			return;
		Log.d(TAG, "recycle() with key: " + key);
		// ref.get() may already be null after garbage collection; clearImageView ignores null.
		for (WeakReference<ImageView> ref : l) {
			clearImageView(ref.get());
		}
		// The list is cleared and its key removed, so a second call with the same key does
		// nothing.
		l.clear();
		imageViewsByKey.remove(key);
	}

	public static void recycleViews(Object key) {
		if (viewsByKey == null)
			return;
		List<WeakReference<View>> l = viewsByKey.get(key);
		if (l == null)
			return;
		for (WeakReference<View> ref : l) {
			releaseView(ref.get());

		}
		l.clear();
		viewsByKey.remove(key);
	}

	/**
	 * Drops the drawables a view (and its children) hold so their bitmaps can be collected; the
	 * same as AndroidUtils.releaseView, kept here so the image code does not pull in the UI utils.
	 */
	private static void releaseView(android.view.View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof android.widget.ImageView)
			((android.widget.ImageView) view).setImageDrawable(null);
		// AdapterView throws UnsupportedOperationException from removeAllViews.
		if (view instanceof android.view.ViewGroup && !(view instanceof android.widget.AdapterView)) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				releaseView(group.getChildAt(i));
			group.removeAllViews();
		}
	}
}
