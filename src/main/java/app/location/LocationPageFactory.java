/*
 * Builds a LocationMapView for file type 90 and leaves every other type to the base factory's
 * createPageView.
 */
package app.location;

import android.content.Context;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.PageViewFactoryBase;

public class LocationPageFactory extends PageViewFactoryBase {

    @Override
    public PageView createPageView(Context context, int fileType) {

        switch (fileType) {
            // location page type
            case 90:
                return new LocationMapView(context);
        }

        return super.createPageView(context, fileType);

    }

}
