/*
 * Maps an integer item type to the page view that renders it, returning null for any code not
 * listed, so callers must check the result. Codes 0, 10, 50 and 90 give an image container, 20 and
 * 60 a web container, 30, 40 and 70 a media page, and 80 a page container view.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.meetsdk.screenshare.PageContainerView;

public class DefaultPageViewFactory extends PageViewFactory{

    @Override
    public PageView createPageView(@NonNull Context context, int itemType) {
        switch (itemType) {
            case 0:
            case 10:
            // Unlike PageViewFactoryBase, code 50 gives an image container here rather than a PDF
            // container, and code 1 falls through to null.
            case 50:
            case 90: {
                return new com.belrazo.binder.ui.page.image.ImagePageContainer(context);
            }
            case 20:
            case 60: {
                return new WebPageContainer(context);
            }
            case 30:
            case 40:
            case 70:
                return new com.belrazo.binder.ui.page.media.MediaPage(context);
            case 80: {
                return new PageContainerView(context);
            }
            default: {
                return null;
            }
        }
    }
}
