/*
 * Builds, once per process and on first use, the media3 pieces for reading downloaded media: a
 * cookie-aware HTTP source factory, a disk cache, and a data source factory that reads through
 * that cache. Every getter is static synchronized on the class and keeps its result in a static
 * field, so concurrent first calls share one instance and nested calls reenter the same lock.
 * getDataSourceFactory is the entry point and pulls in the HTTP factory, the cache, its directory
 * and its database provider.
 */
package app.media2;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;

import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

public class DownloadDependencies {

    private static File downloadDirectory;

    @SuppressLint("UnsafeOptInUsageError")
    private static androidx.media3.datasource.cache.Cache downloadCache;

    @SuppressLint("UnsafeOptInUsageError")
    private static androidx.media3.database.DatabaseProvider databaseProvider;

    private static DataSource.Factory httpDataSourceFactory;

    private static DataSource.Factory dataSourceFactory;

    /**
     * A null write sink makes this factory read from the cache or upstream without writing into
     * the cache; the flags value is passed through as given.
     */
    private static androidx.media3.datasource.cache.CacheDataSource.Factory newManagerBuilder(DataSource.Factory dataSourceFactory, androidx.media3.datasource.cache.Cache downloadCache) {
        return new androidx.media3.datasource.cache.CacheDataSource.Factory()
            .setCache(downloadCache)
            .setUpstreamDataSourceFactory(dataSourceFactory)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(2);
    }

    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            // Only this entry point switches to the application context, so every object built
            // below receives it instead of the caller's context.
            context = context.getApplicationContext();
            final DataSource.Factory httpDataSourceFactory = getHttpDataSourceFactory(context);
            dataSourceFactory = newManagerBuilder(
                new DefaultDataSource.Factory(context, httpDataSourceFactory),
                getDownloadCache(context)
            );
        }

        return dataSourceFactory;
    }

    private static synchronized androidx.media3.database.DatabaseProvider getDatabaseProvider(final Context context) {
        if (databaseProvider == null) {
            databaseProvider = new androidx.media3.database.StandaloneDatabaseProvider(context);
        }

        return databaseProvider;
    }

    private static synchronized androidx.media3.datasource.cache.Cache getDownloadCache(final Context context) {
        // NoOpCacheEvictor never removes entries, so the folder shrinks only when content is
        // removed explicitly. A single instance is kept because media3 allows only one SimpleCache
        // per folder.
        if (downloadCache == null) {
            final File downloadContentDirectory = new File(
                getDownloadDirectory(context),
                "downloads"
            );

            downloadCache = new SimpleCache(
                downloadContentDirectory,
                new NoOpCacheEvictor(),
                getDatabaseProvider(context)
            );
        }

        return downloadCache;
    }

    private static synchronized File getDownloadDirectory(final Context context) {
        if (downloadDirectory == null) {
            // Falls back to internal file storage when no external files directory is available.
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }

        return downloadDirectory;
    }

    public static synchronized DataSource.Factory getHttpDataSourceFactory(final Context context) {
        // The first call replaces the process-wide default CookieHandler with one that accepts
        // cookies only from the original server, which affects every user of that default.
        if (httpDataSourceFactory == null) {
            final CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(manager);
            httpDataSourceFactory = new androidx.media3.datasource.DefaultHttpDataSource.Factory();
        }

        return httpDataSourceFactory;
    }
}
