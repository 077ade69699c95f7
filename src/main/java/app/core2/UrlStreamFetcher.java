/*
 * Glide data fetcher over an ApiErrorReporter source that reports its data as local. loadData
 * registers a listener through reportApiError and turns each onFailure into onLoadFailed carrying
 * the error text. cleanup closes the stream field when it is set.
 */
package app.core2;

import androidx.annotation.NonNull;

import api.util.ApiErrorReporter;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;

import java.io.IOException;
import java.io.InputStream;

public class UrlStreamFetcher implements DataFetcher<InputStream> {

    private final ApiErrorReporter source;
    private InputStream stream;

    public UrlStreamFetcher(ApiErrorReporter source) {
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
            source.reportApiError(new ApiErrorReporter.ErrorListener() {
                @Override
                public void onFailure(String code, int type, String error) {
                    if (callback != null) {
                        callback.onLoadFailed(new GlideException(error));
                    }
                }
            });
        }
    }
}
