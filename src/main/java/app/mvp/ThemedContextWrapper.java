/*
 * Context wrapper, used by MxActivity.attachBaseContext, that runs analytics setup on each base
 * context it wraps. It serves resources through a WrappedResources instance that is created on
 * first use and then cached.
 */
package app.mvp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import app.terms.AnalyticsInit;

public class ThemedContextWrapper extends ContextWrapper {
    private Resources resources;
    private AppCompatActivity delegate;

    public ThemedContextWrapper(Context base, AppCompatActivity delegate) {
        super(base);
        AnalyticsInit.initialize(base);
        this.delegate = delegate;
    }

    public static ContextWrapper wrap(Context base, AppCompatActivity delegate) {
        return AnalyticsInit.install(new ThemedContextWrapper(base, delegate));
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        // Configuration contexts go through wrap again; without this they would skip the analytics
        // setup and these resources.
        return wrap(super.createConfigurationContext(overrideConfiguration), delegate);
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            resources = new WrappedResources(super.getResources());
        }
        return resources;
    }
}
