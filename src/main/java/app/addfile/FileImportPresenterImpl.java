/*
 * Decides which add-file entries to show for a page and delivers the list to either an attached
 * view or an entries listener. Each entry id must pass seven checks in isEntrySupported (page,
 * organization, ACL, feature toggle, accept-all, binder settings, feature gate), and the per-id
 * visibility the user saved is read from the "apps" preferences. attachView starts a build and,
 * when a binder id is given, fetches that binder. The list is rebuilt whenever the organization
 * options reload, the binder reports onUpToDate, or the saved ids preference changes. setData must
 * be called for preference changes to be observed, and detachView stops observing.
 */
package app.addfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import com.belrazo.util.Log;

import app.model.BoardUserGroup;

import java.util.ArrayList;
import java.util.List;

import app.addfile.AddFileHelper.AcceptAll;
import app.addfile.AddFileHelper.AclPolicy;
import app.addfile.AddFileHelper.AddFileOptions;
import app.addfile.AddFileHelper.ChatEntryFilter;
import app.addfile.AddFileHelper.FeatureGate;
import app.addfile.AddFileHelper.FeatureToggle;
import app.addfile.AddFileHelper.IdStore;
import app.addfile.AddFileHelper.TypeFilter;

import app.binder.BinderCallbackLogs;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.BinderService.BinderEventListener;
import app.binder.BinderService.ItemState;

import app.feed.model.SortKey;

import app.collab.MepCoreManager;

import static app.addfile.AddFileHelper.isRestricted;

public class FileImportPresenterImpl
        implements FileImportPresenter, OnSharedPreferenceChangeListener, BinderEventListener {
    private static final String TAG = "FileImportPresenter";

    /**
     * When empty, no binder is fetched and the binder-settings check in isEntrySupported never
     * applies.
     */
    private final String binderId;
    /**
     * Non-null only between attachView and detachView; isEntrySupported consults its binder
     * settings only while it is set.
     */
    private BinderService binderLoader;
    private EntriesListener callback;
    private FileImportView view;
    private final SharedPreferences prefs;
    private final TypeFilter pageConfig;
    private final AclPolicy aclConfig;
    /**
     * Starts with a null organization, so any build before reloadConfig filters against these
     * default options.
     */
    private AddFileOptions orgConfig = new AddFileOptions(null);
    /**
     * Record the file add entries which are supported and visible.
     */
    private final List<SortKey> entries = new ArrayList<>();

    /**
     * Record all the file add entries which are supported.
     */
    private final List<SortKey> supportedEntries = new ArrayList<>(20);

    public FileImportPresenterImpl(
            @NonNull Context context,
            String binderId,
            String page
    ) {
        Log.d(TAG, "FileImportPresenterImpl: currentBinderId={}, uploadFrom={}", binderId, page);
        this.binderId = binderId;
        this.pageConfig = new TypeFilter(page);
        // The same "apps" file that RepositoriesPresenterImpl.saveEntries writes, which is what
        // lets the change listener pick up user edits.
        this.prefs = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        this.aclConfig = new AclPolicy(page);
    }

    private void reloadConfig() {
        // Reads the current organization at call time, then rebuilds so the new options take
        // effect immediately.
        orgConfig = new AddFileOptions(MepCoreManager.getInstance().getUserManager().getCurrentOrg());
        rebuildEntries();
    }

    private void rebuildEntries() {
        // Saved visibility per entry id, used below to decide which supported entries are shown.
        SparseBooleanArray ids = IdStore.loadIds(prefs);
        // Both lists are reused instances, so callers holding them from getEntries see the new
        // contents after each rebuild.
        entries.clear();
        supportedEntries.clear();
        // Entry 10 always goes on top.
        if (isEntrySupported(10)) {
            // Added only to the shown list, not to supportedEntries, so the repositories screen
            // never offers it for toggling.
            entries.add(new SortKey(10, false));
        }
        for (int i = 0, n = IdStore.codes.size(); i < n; i++) {
            int id = IdStore.codes.keyAt(i);
            if (isEntrySupported(id)) {
                // A supported entry the user has hidden still goes into supportedEntries, so it
                // can be switched back on later.
                boolean visible = IdStore.isIdAllowed(id, ids);
                SortKey wrapper = new SortKey(id, visible);
                supportedEntries.add(wrapper);
                if (visible) {
                    if (!isRestricted(id)) {
                        // This is to disable some unavailable file add entries.
                        wrapper.setEnabled(false);
                    }
                    // A disabled wrapper is still shown; only its enabled flag differs.
                    entries.add(wrapper);
                }
            }
        }
        // Entry 500 always goes at the bottom.
        if (isEntrySupported(500)) {
            // Appends the shared SortKey.HIGH_PRIORITY constant rather than a new key built from
            // the id.
            entries.add(SortKey.HIGH_PRIORITY);
        }
        // An attached view takes precedence; the listener is told only when no view is set.
        if (view != null) {
            view.setListItems(entries);
        } else if (callback != null) {
            callback.onEntriesLoaded(entries);
        }
    }

    /**
     * Checks run in a fixed order and the first one that rejects the id logs its source and stops
     * the rest.
     */
    private boolean isEntrySupported(int id) {
        if (!pageConfig.isEnabled(id)) {
            Log.d(TAG, "entry(id={}) is not supported by PageConfig", id);
            return false;
        }

        if (!orgConfig.isOptionEnabled(id)) {
            Log.d(TAG, "entry(id={}) is not supported by OrgConfig", id);
            return false;
        }

        if (!aclConfig.isAllowed(id)) {
            Log.d(TAG, "entry(id={}) is not supported by ACLConfig", id);
            return false;
        }

        if (!FeatureToggle.isFeatureEnabled(id)) {
            Log.d(TAG, "entry(id={}) is not supported by ProductConfig", id);
            return false;
        }

        if (!AcceptAll.isAccepted(id)) {
            Log.d(TAG, "entry(id={}) is not supported by DeviceConfig", id);
            return false;
        }

        if (binderLoader != null
                && !ChatEntryFilter.isVisible(binderLoader.getBinderSettings(), id)
        ) {
            Log.d(TAG, "entry(id={}) is not supported by BinderConfig", id);
            return false;
        }

        if (!FeatureGate.isAvailable(id)) {
            Log.d(TAG, "entry(id={}) is not supported by OthersConfig", id);
            return false;
        }

        return true;
    }

    @Override
    public void attachView(FileImportView singletonList) {
        // The view must be stored before the build below, because rebuildEntries pushes results to
        // the view when one is set.
        view = singletonList;
        // Passing null clears any earlier listener, so results from this point go only to the
        // view.
        attachView((EntriesListener) null);
    }

    @Override
    public void attachView(EntriesListener listener) {
        Log.d(TAG, "preloadEntries: ");
        callback = listener;
        entries.clear();
        // With no binder id the list is built at once; otherwise the rebuild waits for onUpToDate
        // after the fetch.
        if (TextUtils.isEmpty(binderId)) {
            rebuildEntries();
        } else {
            if (binderLoader != null) {
                // Disconnects an interactor left from an earlier attach before replacing it.
                binderLoader.disconnect();
            }
            binderLoader = new BinderInteractor();
            // Passes this presenter to setBinderCallbacks on a new interactor, then fetches the
            // binder.
            binderLoader.setBinderCallbacks(this);
            binderLoader.fetchBinderById(binderId, null);
        }
        // Runs in both branches, so even the no-binder path builds twice: once with default
        // organization options, then with the current organization.
        reloadConfig();
    }

    @Override
    public void detachView() {
        if (binderLoader != null) {
            binderLoader.disconnect();
            binderLoader = null;
        }
        callback = null;
        // Pairs with the registration in setData.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void destroy() {
        view = null;
    }

    @NonNull
    @Override
    public List<SortKey> getEntries() {
        // Returns all supported entries, including hidden ones, rather than the shown list.
        return supportedEntries;
    }

    @Override
    public void setData(String uid) {
        // The uid is not used; this call only starts listening for saved-visibility changes.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        // Only the "ids-v2" key triggers a rebuild; other keys in the file are ignored.
        if ("ids-v2".equals(key)) {
            rebuildEntries();
        }
    }

    @Override
    public void onBinderLoaded() {
        // Like most binder callbacks here, this only forwards to BinderCallbackLogs and leaves the
        // entry list unchanged.
        BinderCallbackLogs.onBinderSessionsUpdated(this);
    }

    @Override
    public void onBinderUpdated() {
        BinderCallbackLogs.onBinderThumbnailUpdated(this);
    }

    @Override
    public void onPermissionChanged(int newPermission) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, newPermission);
    }

    @Override
    public void onBinderDeleted() {
        BinderCallbackLogs.onBinderDeleted(this);
    }

    @Override
    public void onLoadFailed(int errCode, String errMsg) {
        BinderCallbackLogs.onBinderUpToDateFailed(this, errCode, errMsg);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogs.onBinderUpToDate(this);
    }

    @Override
    public void onSyncStarted() {
        BinderCallbackLogs.onBinderUpdated(this);
    }

    @Override
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }

    @Override
    public void onUpToDate(boolean upToDate) {
        // The one binder callback that rebuilds, so binder-settings filtering takes effect once
        // the fetched binder is up to date.
        rebuildEntries();
    }

    @Override
    public void onUpToDateFailed(int errCode, String errMsg) {
        BinderCallbackLogs.onBinderLoadFailed(this, errCode, errMsg);
    }

    @Override
    public void onItemsAdded(List items) {
        BinderCallbackLogs.onBinderMembersDeleted(this, items);
    }

    @Override
    public void onItemUpdated(ItemState item) {
        BinderCallbackLogs.onUserEnterBinder(this, item);
    }

    @Override
    public void onItemsRemoved(List items) {
        BinderCallbackLogs.onBinderMembersUpdated(this, items);
    }

    @Override
    public void onMemberTyping(BoardUserGroup memberGroup, long time) {
        BinderCallbackLogs.onBinderMemberTyping(this, memberGroup, time);
    }

    @Override
    public void onMembersCreated(List success) {
        BinderCallbackLogs.onBinderMembersCreated(this, success);
    }

    @Override
    public void onError2(int errCode, String errMsg) {
        BinderCallbackLogs.onBinderLoadError(this, errCode, errMsg);
    }
}
