/*
 * Controller for the global search screen. On construction it registers itself in KeyedCache under
 * a null id and the key "GlobalSearchController", and clear() takes it out again. Each
 * createFragment call builds a new GlobalSearchFragment.
 */
package app.chat;

import androidx.fragment.app.Fragment;

import app.core.KeyedCache;
import app.events3.ValueCallback;

import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.util.Log;

import app.controller.FragmentFactory;

/**
 * Global search controller.
 */
public class GlobalSearchController extends ControllerBase implements FragmentFactory
{
    private static final String TAG = "f";
    private ValueCallback<String[]> keywordsCallback;

    public GlobalSearchController()
    {
        // With a null id only one such entry can exist, so a second controller takes the place of
        // the first in the cache.
        KeyedCache.getInstance().put(null, "GlobalSearchController", this);
    }

    @Override public void clear()
    {
        // Clears the base callbacks first, then this class's own callback, then the cache entry.
        super.clear();

        setKeywordsCallback(null);

        KeyedCache.getInstance().remove(null, "GlobalSearchController");
    }

    @Override public Fragment createFragment()
    {
        Log.i(TAG, "createGlobalSearchFragment() called");
        Fragment fragment = GlobalSearchFragment.newInstance();
        Log.i(TAG, "createGlobalSearchFragment() returned: " + fragment);

        return fragment;
    }

    public void setKeywordsCallback(ValueCallback<String[]> keywordsCallback)
    {
        this.keywordsCallback = keywordsCallback;
    }
}
