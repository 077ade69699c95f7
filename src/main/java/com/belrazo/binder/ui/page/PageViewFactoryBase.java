/*
 * Abstract factory that maps item type codes to page views, returning null for unknown codes.
 * Compared with DefaultPageViewFactory, it adds code 1 as an UnknownFileView and sends code 50 to
 * a PDF container; the other listed codes match. It declares no abstract methods of its own.
 */
package com.belrazo.binder.ui.page;

import pdf.PdfPageContainer;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPage;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.meetsdk.screenshare.PageContainerView;

public abstract class PageViewFactoryBase extends PageViewFactory{

    @Override
    public PageView createPageView(@NonNull Context context, int itemType) {
        switch (itemType) {
            case 0:
            case 10: {
                return new ImagePageContainer(context);
            }
            case 1: {
                return new UnknownFileView(context);
            }
            case 20:
            case 60: {
                return new WebPageContainer(context);
            }
            case 30:
            case 40:
            case 70:
                return new MediaPage(context);
            case 50: {
                return new PdfPageContainer(context, true);
            }
            case 80: {
                return new PageContainerView(context);
            }
            default: {
                return null;
            }
        }
    }
}
