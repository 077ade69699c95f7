package app.util2;

import android.text.TextUtils;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.Tag;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's tags (key and value), shared by the screens that read or write them:
 * loaded when the user comes online (MEPClientDelegate), dropped on sign-out. A caller that
 * needs them (to decide whether a tag must be created or updated) asks with {@link #fetch} and
 * is answered once they are loaded.
 */
public final class FlowLibraryViewModel {

    private static final String TAG = "FlowLibraryViewModel";

    private static final FlowLibraryViewModel INSTANCE = new FlowLibraryViewModel();

    private final List<UserFilter> pending = new ArrayList<>();
    private boolean loaded;
    private boolean loading;

    private FlowLibraryViewModel() {
    }

    public static FlowLibraryViewModel getInstance() {
        return INSTANCE;
    }

    /** Loads (again) the user's tags; waiting callers are answered once they are in. */
    public void load() {
        loading = true;
        MyProfileInteractorImpl.getInstance().syncTags(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                loading = false;
                loaded = true;
                List<UserFilter> waiting = new ArrayList<>(pending);
                pending.clear();
                for (UserFilter filter : waiting) {
                    filter.onResult(collect(filter));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                loading = false;
                Log.w(TAG, "load: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /** Forgets the tags and the waiting callers (sign-out). */
    public void clear() {
        loaded = false;
        loading = false;
        pending.clear();
    }

    /** Hands the tags the filter accepts to it, now or once they are loaded. */
    public void fetch(UserFilter filter) {
        if (filter == null) {
            return;
        }
        if (loaded) {
            filter.onResult(collect(filter));
            return;
        }
        pending.add(filter);
        if (!loading) {
            load();
        }
    }

    private static Map<String, String> collect(UserFilter filter) {
        Map<String, String> values = new LinkedHashMap<>();
        MyProfile profile = MyProfileInteractorImpl.getInstance();
        for (Tag tag : profile.getTags()) {
            String key = tag.getKey();
            if (key != null && filter.accepts(key)) {
                values.put(key, tag.getValue());
            }
        }
        return values;
    }

    /** Receives the tags whose key starts with the given prefix (null: all tags). */
    public abstract static class UserFilter {

        private final String keyPrefix;

        public UserFilter(String keyPrefix) {
            this.keyPrefix = keyPrefix;
        }

        boolean accepts(String key) {
            return TextUtils.isEmpty(keyPrefix) || key.startsWith(keyPrefix);
        }

        /** Tag key to value. */
        public abstract void onResult(Map<String, String> tags);
    }
}
