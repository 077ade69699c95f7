/*
 * Presenter contract for PDF pages, binding the generic page callback to PdfPageView.
 */
package pdf;

import com.belrazo.binder.ui.page.PageCallback;

public interface PdfPagePresenter extends PageCallback<PdfPageView> {
}
