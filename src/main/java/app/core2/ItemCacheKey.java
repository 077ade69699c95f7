/*
 * Glide cache key for a binder page's thumbnail, built once from the page's object id, id and
 * thumbnail joined by slashes, e.g. "o1/p2/t3"; updateDiskCacheKey feeds those string bytes into
 * the digest.
 */
package app.core2;

import app.model.BinderPage;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public class ItemCacheKey implements Key {
	private final String key;

	private ItemCacheKey(BinderPage page) {
		this.key = String.format("%s/%s/%s", page.getObjectId(), page.getId(), page.getThumbnail());
	}

	public static ItemCacheKey of(BinderPage page) {
		return new ItemCacheKey(page);
	}


	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		messageDigest.update(key.getBytes());
	}
}
