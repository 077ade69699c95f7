package app.media2;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import n0.g_2;
import n0.p_2;

import o0.q_2;
import o0.s_2;

public class DownloadDependencies {

    private static File downloadDirectory;

    @SuppressLint("UnsafeOptInUsageError")
    private static o0.a_2 downloadCache;

    @SuppressLint("UnsafeOptInUsageError")
    private static m0.b_2 databaseProvider;

    private static g_2.a_2 httpDataSourceFactory;

    private static g_2.a_2 dataSourceFactory;

    /**
     * Builds a factory that reads through downloadCache and falls back to dataSourceFactory; the
     * null and 2 arguments are passed as they stand.
     */
    private static o0.c_2.c_3 newManagerBuilder(g_2.a_2 dataSourceFactory, o0.a_2 downloadCache) {
        return new o0.c_2.c_3()
            .d(downloadCache)
            .g(dataSourceFactory)
            .e(null)
            .f(2);
    }

    /**
     * Made once per process and then reused; the application context is used so a short-lived
     * Activity is never held in a static field.
     */
    public static synchronized g_2.a_2 getDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            context = context.getApplicationContext();
            final g_2.a_2 httpDataSourceFactory = getHttpDataSourceFactory(context);
            dataSourceFactory = newManagerBuilder(
                new p_2.a_2(context, httpDataSourceFactory),
                getDownloadCache(context)
            );
        }

        return dataSourceFactory;
    }

    /**
     * Made on first use and shared by every caller, including the download cache.
     */
    private static synchronized m0.b_2 getDatabaseProvider(final Context context) {
        if (databaseProvider == null) {
            databaseProvider = new m0.c_2(context);
        }

        return databaseProvider;
    }

    /**
     * Content is kept in a "downloads" folder under the download directory, and the cache is built
     * once and shared.
     */
    private static synchronized o0.a_2 getDownloadCache(final Context context) {
        if (downloadCache == null) {
            final File downloadContentDirectory = new File(
                getDownloadDirectory(context),
                "downloads"
            );

            downloadCache = new s_2(
                downloadContentDirectory,
                new q_2(),
                getDatabaseProvider(context)
            );
        }

        return downloadCache;
    }

    /**
     * Prefers external app storage and falls back to internal files when external storage is
     * unavailable and returns null.
     */
    private static synchronized File getDownloadDirectory(final Context context) {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }

        return downloadDirectory;
    }

    /**
     * The first call also installs a process-wide default CookieHandler that accepts only cookies
     * from the original server.
     */
    public static synchronized g_2.a_2 getHttpDataSourceFactory(final Context context) {
        if (httpDataSourceFactory == null) {
            final CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(manager);
            httpDataSourceFactory = new n0.q_2.b_2();
        }

        return httpDataSourceFactory;
    }
}
