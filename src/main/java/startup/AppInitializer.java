package startup;

import android.content.Context;

import com.belrazo.mepwl.embedding.MXWindowInitializer;

/**
 * Runs the app's androidx.startup initializers from the Application: the activity-embedding
 * (split screen) rules of MXWindowInitializer.
 */
public class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        androidx.startup.AppInitializer.getInstance(context).initializeComponent(MXWindowInitializer.class);
    }
}
