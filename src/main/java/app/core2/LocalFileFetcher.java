/*
 * Glide data fetcher that serves a binder page's thumbnail from a local file. loadData asks the
 * page to ensure its thumbnail path and, when the listener reports a non-empty path, opens that
 * file and hands the stream to Glide. An empty path, a missing file or a download error becomes
 * onLoadFailed. The opened stream is kept in a field so that cleanup can close it once Glide is
 * done.
 */
package app.core2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.model.BinderPage;
import app.model.EntityBase;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalFileFetcher implements DataFetcher<InputStream> {

	private final BinderPage source;
	private InputStream stream;

	public LocalFileFetcher(BinderPage source) {
		this.source = source;
	}

	@Override
	public void cleanup() {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancel() {

	}

	@Override
	public Class<InputStream> getDataClass() {
		return InputStream.class;
	}

	@Override
	public DataSource getDataSource() {
		return DataSource.LOCAL;
	}

	@Override
	public void loadData(@NonNull Priority priority, @NonNull DataFetcher.DataCallback<? super InputStream> callback) {
		if (source != null) {
			source.ensureThumbnailPath(new EntityBase.OnDownloadListener() {
				@Override
				public void onComplete(String id, String str) {
					if (!TextUtils.isEmpty(str)) {
						try {
							// Kept in the field, not a local, because Glide reads the stream after
							// this callback returns and closes it through cleanup.
							stream = new FileInputStream(str);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							if (callback != null) {
								callback.onLoadFailed(e);
							}
							// Stops here so a failed open never reaches onDataReady.
							return;
						}
						if (callback != null) {
							callback.onDataReady(stream);
						}
					} else if (callback != null) {
						callback.onLoadFailed(new GlideException("Thumbnail path is empty"));
					}
				}

				@Override
				public void onProgress(String id, long completedCount, long totalCount) {

				}

				// Download errors fail the load with the listener's message; progress updates are
				// ignored.
				@Override
				public void onError(String id, int errorCode, String message) {
					if (callback != null) {
						callback.onLoadFailed(new GlideException(message));
					}
				}
			});
		}
	}
}
