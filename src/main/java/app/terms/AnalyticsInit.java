package app.terms;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The organization's terminology: replacement tables downloaded by the term replacement task
 * (InteractorFactory), keyed by the name of a string resource and mapping words of that string to
 * the organization's words ("Client" to "Customer"...). A context installed here shows its string
 * resources with the replacements made.
 */
public final class AnalyticsInit {
    private static final String TAG = "AnalyticsInit";

    private static final Map<String, Map<String, String>> TERMS = new ConcurrentHashMap<>();
    private static volatile Context appContext;

    private AnalyticsInit() {
    }

    public static void initialize(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static void clear() {
        TERMS.clear();
    }

    /**
     * The replacements for the string resource named key.
     */
    public static void put(String key, Map<String, String> replacements) {
        if (key != null && replacements != null) {
            TERMS.put(key, replacements);
        }
    }

    /**
     * A context whose string resources carry the replacements.
     */
    public static ContextWrapper install(ContextWrapper base) {
        return new TermContextWrapper(base);
    }

    static CharSequence replace(Resources res, int id, CharSequence text) {
        if (TERMS.isEmpty() || text == null) {
            return text;
        }
        String name;
        try {
            name = res.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return text;
        }
        Map<String, String> words = TERMS.get(name);
        if (words == null || words.isEmpty()) {
            return text;
        }
        String result = text.toString();
        for (Map.Entry<String, String> word : words.entrySet()) {
            if (!TextUtils.isEmpty(word.getKey()) && word.getValue() != null) {
                result = result.replace(word.getKey(), word.getValue());
            }
        }
        Log.v(TAG, "replace: {}", name);
        return result;
    }

    private static final class TermContextWrapper extends ContextWrapper {
        private Resources resources;

        TermContextWrapper(Context base) {
            super(base);
        }

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = new TermResources(super.getResources());
            }
            return resources;
        }
    }

    private static final class TermResources extends Resources {
        TermResources(Resources res) {
            super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        }

        @Override
        public CharSequence getText(int id) throws NotFoundException {
            return replace(this, id, super.getText(id));
        }

        @Override
        public CharSequence getText(int id, CharSequence def) {
            return replace(this, id, super.getText(id, def));
        }
    }
}
