/*
 * Resources instance built from the assets, display metrics and configuration of the given
 * resources.
 */
package app.mvp;

import android.content.res.Resources;

public class WrappedResources extends Resources {

    public WrappedResources(Resources res) {
        super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
    }
}
