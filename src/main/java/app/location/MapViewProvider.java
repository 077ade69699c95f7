/*
 * Hands out one shared GoogleMapProvider, created on the first getDataSource call through a static
 * holder class.
 */
package app.location;

import app.core2.DataSourceHolder;
import pin.presenter.PinPresenter;

public class MapViewProvider implements DataSourceHolder {

    @Override
    public PinPresenter getDataSource() {
        return ProviderHolder.instance;
    }


    private static class ProviderHolder {
        public static final PinPresenter instance = new GoogleMapProvider();
    }
}
