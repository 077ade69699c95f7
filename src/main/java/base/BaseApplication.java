package base;

import android.app.Application;
import android.content.Context;

import app.core2.ApplicationDelegate;

/**
 * Base of the app's Application class. It makes the application known to ApplicationDelegate as
 * soon as its context exists, so code run from the subclass's onCreate (before the client SDK is
 * initialised) can already reach the app context; subclasses hook in there through onContextReady.
 */
public abstract class BaseApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ApplicationDelegate.getInstance().setApplication2(this);
        onContextReady(base);
    }

    /**
     * Called from attachBaseContext, before onCreate, once the application's context is usable.
     */
    public void onContextReady(Context ctx) {
    }
}
