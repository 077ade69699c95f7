/*
 * View contract for PDF pages: the page actions, plus showing a background file at a given
 * rotation.
 */
package pdf;

import com.belrazo.binder.ui.page.PageActionListener;

public interface PdfPageView extends PageActionListener {
    void showBackground(String backgroundPath, int rotation);
}
