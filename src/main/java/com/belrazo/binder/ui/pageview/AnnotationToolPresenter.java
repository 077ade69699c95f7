/*
 * Keeps a view's active annotation tools in step with the "annotation_tools" SharedPreferences
 * file. setData builds and initializes the tool store and registers this object as a change
 * listener on that file. attachView then loads the stored tools and pushes them to the view, and
 * each later change to the "ids" key rebuilds the list and pushes it again. Calls must run in
 * order: setData, then attachView. Afterwards detachView releases the store, and destroy drops the
 * view and unregisters the listener.
 */
package com.belrazo.binder.ui.pageview;

import annotation.tools.AnnotationTool;
import annotation.tools.AnnotationToolStore;
import annotation.tools.SharedPrefsToolStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnnotationToolPresenter implements AnnotationToolProvider, SharedPreferences.OnSharedPreferenceChangeListener {
    private final static String TAG = AnnotationToolPresenter.class.getSimpleName();
    private AnnotationToolStore toolStore;
    private AnnotationToolView view;
    private Context context;

    @Override
    public List<AnnotationTool> getTools() {
        // Reads the store again on every call, so it needs setData to have run and detachView not
        // to have nulled the store yet.
        return toolStore.load();
    }

    @Override
    public void detachView() {
        if (toolStore != null) {
            toolStore.release();
            // Nulling the store makes a second detachView do nothing, so release runs once per
            // store.
            toolStore = null;
        }
    }

    @Override
    public void destroy() {
        view = null;
        // Uses the context saved by setData, so destroy must not run before setData.
        SharedPreferences preferences = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        String ATTR_TOOL_IDS = "ids";
        // Only the "ids" key is acted on; changes to any other key in the file are just logged.
        if (ATTR_TOOL_IDS.equals(key)) {
            List<AnnotationTool> tools = new ArrayList<AnnotationTool>();
            // A missing key reads as "", which yields an empty list, so the view is still told to
            // clear its active tools.
            String toolIds = sharedPreferences.getString(key, "");
            if (!TextUtils.isEmpty(toolIds)) {
                final String DELIMITER = ";";
                // Example: "3;7" splits into "3" and "7", giving tools 3 and 7, both flagged true.
                // Trailing empty pieces are dropped ("3;7;" still gives two), but a piece that
                // isn't a number makes Integer.parseInt throw NumberFormatException.
                String[] idsArray = toolIds.split(DELIMITER);
                if (idsArray != null && idsArray.length > 0) {
                    for (String sId : idsArray) {
                        tools.add(new AnnotationTool(Integer.parseInt(sId), true));
                    }
                }
            }

            // Changes that arrive between setData and attachView find no view and are dropped;
            // attachView then loads the stored list itself.
            if (view != null) {
                view.setActiveTools(tools);
            }
        }
    }

    @Override
    public void setData(Context args) {
        this.context = args;
        // The store must exist before attachView, which loads from it straight away.
        toolStore = new SharedPrefsToolStore();
        toolStore.initialize(context);

        SharedPreferences sharedPreferences = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void attachView(final AnnotationToolView view) {
        this.view = view;
        // attachView requires setData to have run first.
        List<AnnotationTool> tools = toolStore.load();
        this.view.setActiveTools(tools);
    }
}
